/*
 * Shows a status dialog that starts on a user summary page and pages through per-girl details. The
 * prev, next and top listeners call navigate with -1, 1 or 0. Moving off the summary swaps in the
 * girl layout once, and later moves refill that same view. Every refill rebinds the buttons,
 * because a newly inflated view carries no listeners.
 */
package jp.dranobex.rreplay.settings;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;
import jp.dranobex.rreplay.StorageType;
import jp.dranobex.rreplay.app.GameManager;
import jp.dranobex.rreplay.app.LoginHelper;
import jp.dranobex.rreplay.data2.GirlTable;

public final class StatusDialog implements LayoutRects
{
	public View view;
	public Dialog dialog;
	private MainActivity activity;
	/**
	 * -1 while the summary page is shown, else the position in the girl table.
	 */
	public int girlIndex;
	
	public StatusDialog( final MainActivity activity )
	{
		this.activity = activity;
		
		// Account data is reloaded first so the summary reflects current values.
		this.activity.accountManager.reload();

		bindStatus();
	
		dialog = this.activity.connectivityChecker.showDialog( view, 90 );
	}
	
	private void bindStatus()
	{
		// Resetting to -1 makes the next prev or next move inflate the girl layout again.
		girlIndex = -1;
		view = activity.getLayoutInflater().inflate( R.layout.status_top, null );
		
		bindButtons();

		final ImageView imageViewUser = (ImageView)view.findViewById( R.id.usersImg );
		
		if( imageViewUser != null )
		{
			InputStream stream;
			
			try
			{
				// The user image comes from an app-private file; if opening it throws, the error
				// is logged and the rest of the page is still filled.
				stream = activity.openFileInput( "user_img.png" );
				final Bitmap bitmap = BitmapFactory.decodeStream( stream );
				stream.close();
				imageViewUser.setImageBitmap( bitmap );
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			
			String lifeString = "";
			
			final GameManager gameManager = activity.accountManager;
			final int num = gameManager.updateActionNum();
			final int max = gameManager.actionMax;
			
			// Filled hearts for current stamina, outline hearts up to the maximum, e.g. 3 of 5
			// gives ♥♥♥♡♡.
			for( int i = 0; i < num; i++ )
			{
				lifeString += "♥";
			}
			
			for( int i = num; i < max; i++ )
			{
				lifeString += "♡";
			}
			
			final String weekZone = gameManager.getUserValue( "week_zone" );
			setTextById( R.id.statusTop, "現在のゲーム内日時：" + weekZone );
			setTextById( R.id.statusGameName, "" );
			activity.getSettings();
			setTextById( R.id.statusId, "ブシモID：" + LoginHelper.getLoginUserId() );
			setTextById( R.id.statusInvite, "" );
			setTextById( R.id.statusLife, "体力：" + lifeString );
			
			setTextById( R.id.statusLifeText, gameManager.recoveryText );
			
			setTextById( R.id.statusParam2, "センス：" + gameManager.getUserValue( "ability_point1" ) );
			setTextById( R.id.statusParam1, "優しさ：" + gameManager.getUserValue( "ability_point2" ) );
			setTextById( R.id.statusParam3, "忍耐力：" + gameManager.getUserValue( "ability_point3" ) );
			setTextById( R.id.statusLove, "愛のしるし所持数：" + gameManager.getUserValue( "love_num" ) );
		}
	}
	
	/**
	 * Skips ids absent from the current layout instead of failing.
	 */
	private void setTextById( final int id, final String string )
	{
		final TextView textView = (TextView)view.findViewById( id );
		
		if( textView != null )
			textView.setText( string );
	}
	
	private void bindButtons()
	{
		final ImageButton closeButton = (ImageButton)view.findViewById( R.id.closeBtn );
		closeButton.setOnClickListener( new CloseStatusListener( this ) );
		
		final Button prevButton = (Button)view.findViewById( R.id.buttonPrev );
		prevButton.setOnClickListener( new PrevGirlListener( this ) );
		
		final Button topButton = (Button)view.findViewById( R.id.buttonTop );
		topButton.setOnClickListener( new TopGirlListener( this ) );
		
		final Button nextButton = (Button)view.findViewById( R.id.buttonNext );
		nextButton.setOnClickListener( new NextGirlListener( this ) );
	}
	
	public final void navigate( final int offset )
	{
		// Offset 0 rebuilds the summary in a fresh view and puts it into the existing dialog.
		if( offset == 0 )
		{
			bindStatus();
			activity.connectivityChecker.setDialogContent( dialog, view, 90 );
		}
		else
		{
			final int listSize = activity.accountManager.getGirlCount();
			int newIndex = girlIndex + offset;
			
			// Indices wrap around: with 4 girls, next from 3 gives 0, and previous from the
			// summary gives -2, which becomes 3.
			if( newIndex < 0 )
				newIndex = listSize - 1;
			
			if( newIndex > listSize - 1 )
				newIndex = 0;
			
			// The old index is still current here, so only the first move off the summary inflates
			// and installs the girl layout.
			if( girlIndex == -1 )
			{
				view = activity.getLayoutInflater().inflate( R.layout.status_girl, null );
				activity.connectivityChecker.setDialogContent( dialog, view, 90 );
			}
			
			final GirlTable mainData = activity.accountManager.mainData;
			// The position is mapped to a girl id, which keys the face image and every value
			// below.
			final String girlId = mainData.keyAt( newIndex );
			
			final ImageView imageViewGirl = (ImageView)view.findViewById( R.id.imageViewGirl );
			
			InputStream stream;
			
			try
			{
				// If opening or closing the face image throws, the error is logged and the image
				// view keeps its content.
				stream = activity.obbChecker.openStream( "PNG/face_" + girlId + ".png", StorageType.OBB );
				final Bitmap bitmap = BitmapFactory.decodeStream( stream );
				stream.close();
				imageViewGirl.setImageBitmap( bitmap );
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
			
			setTextById( R.id.textGirlName, mainData.getValue( girlId, "Girl", "name" ) + "に関する情報" );
			setTextById( R.id.textImpression, "好感度：" + mainData.getValue( girlId, "App", "impression" ) );
			
			final String abilityName = mainData.getValue( girlId, "App", "ability_name" );
			setTextById( R.id.textNeedStatus, "攻略必要ステータス：" + abilityName );
			
			( (TextView)view.findViewById( R.id.textNowStatus ) )
			.setText( "現在の" + abilityName + "：" + mainData.getValue( girlId, "App", "ability" ) );
			
			setTextById( R.id.textNextDate, "次回デートスケジュール：" + mainData.getValue( girlId, "App", "next_date_time" ) );
			
			final String nowImpression = mainData.getValue( girlId, "App", "date_impression_now" );
			final String maxImpression = mainData.getValue( girlId, "App", "date_impression_max" );
			setTextById( R.id.textNextImpression, "次のデートに必要な好感度：" + nowImpression + "/" + maxImpression );
			final ProgressBar progressBarImpression = (ProgressBar)view.findViewById( R.id.progressBarImpression );
			// The max and now values must be integer strings for the progress bars.
			progressBarImpression.setMax( Integer.valueOf( maxImpression ) );
			progressBarImpression.setProgress( Integer.valueOf( nowImpression ) );
			
			final String nowAbility = mainData.getValue( girlId, "App", "date_ability_now" );
			final String maxAbility = mainData.getValue( girlId, "App", "date_ability_max" );
			setTextById( R.id.textNextStatus, "次のデートに必要な" + abilityName + "：" + nowAbility + "/" + maxAbility );
			final ProgressBar progressBarAbility = (ProgressBar)view.findViewById( R.id.progressBarAbility );
			progressBarAbility.setMax( Integer.valueOf( maxAbility ) );
			progressBarAbility.setProgress( Integer.valueOf( nowAbility ) );
			
			final String nowCount = mainData.getValue( girlId, "App", "date_count_now" );
			final String maxCount = mainData.getValue( girlId, "App", "date_count_max" );
			setTextById( R.id.textDateCount, "現在のデート回数：" + nowCount + "/" + maxCount );
			final ProgressBar progressBarDate = (ProgressBar)view.findViewById( R.id.progressBarDate );
			progressBarDate.setMax( Integer.valueOf( maxCount ) );
			progressBarDate.setProgress( Integer.valueOf( nowCount ) );
			
			// Rebinding is needed after a fresh girl layout, whose buttons have no listeners yet.
			bindButtons();
			
			// Stored last so the check above sees the previous page.
			girlIndex = newIndex;
		}
	}
}

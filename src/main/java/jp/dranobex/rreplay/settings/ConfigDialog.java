/*
 * Sets up the game options panel from the "rr_config" preferences: three volume sliders, a
 * three-way text speed choice and a backlog button. Each control first shows its saved value, then
 * gets a listener holding this object as owner.
 */
package jp.dranobex.rreplay.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;

public final class ConfigDialog implements LayoutRects
{
	public View view, backLogView;
	public Dialog dialog, backLogDialog;
	
	MainActivity activity;
	/**
	 * Replaced in the constructor by the game view's text log; the literal is only the field's
	 * initial value.
	 */
	public String backLogLabel = "バックログテキスト";
	
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	boolean backLogOpen = false;

	public ConfigDialog( final View view, final MainActivity activity )
	{
		this.activity = activity;
		this.view = view;
		
		prefs = this.activity.getSharedPreferences( "rr_config", Activity.MODE_PRIVATE );
		prefsEditor = prefs.edit();
		
		backLogLabel = this.activity.gameView.getTextLog();
		
		final ImageButton clsButton = (ImageButton)view.findViewById( R.id.closeBtn );
		clsButton.setOnClickListener( new CloseConfigListener( this ) );

		final SeekBar voiceSeekBar = (SeekBar)view.findViewById( R.id.voiceSeekBar );
		// Volumes default to 5 when never saved.
		voiceSeekBar.setProgress( prefs.getInt( "VOICE_VOLUME", 5 ) );
		
		voiceSeekBar.setOnSeekBarChangeListener( new OptionVoiceVolumeListener( this ) );
		
		final SeekBar bgmSeekBar = (SeekBar)view.findViewById( R.id.bgmSeekBar );
		bgmSeekBar.setProgress( prefs.getInt( "BGM_VOLUME", 5 ) );
		
		bgmSeekBar.setOnSeekBarChangeListener( new OptionBgmVolumeListener( this ) );
		
		final SeekBar seSeekBar = (SeekBar)view.findViewById( R.id.seSeekBar );
		seSeekBar.setProgress( prefs.getInt( "SE_VOLUME", 5 ) );
		
		seSeekBar.setOnSeekBarChangeListener( new OptionSeVolumeListener( this ) );
		
		final RadioGroup textSpeedGroup = (RadioGroup)view.findViewById( R.id.rgTextSpeed );
		// TEXT_SPEED indexes the three buttons left to right, so only 0, 1 or 2 are valid; the
		// default 1 selects the centre.
		final int textSpeed = prefs.getInt( "TEXT_SPEED", 1 );
		final RadioButton[] radioButtons = new RadioButton[] {
			(RadioButton)( textSpeedGroup.findViewById( R.id.rbLeft ) ),
			(RadioButton)( textSpeedGroup.findViewById( R.id.rbCenter ) ),
			(RadioButton)( textSpeedGroup.findViewById( R.id.rbRight ) ),
		};
		
		// All buttons are painted grey first so only the checked one shows the blue highlight.
		for( int i = 0; i < radioButtons.length; i++ )
			radioButtons[i].setBackgroundColor( Color.rgb( 140, 140, 140 ) );

		textSpeedGroup.check( radioButtons[textSpeed].getId() );
		radioButtons[textSpeed].setBackgroundColor( Color.rgb( 29, 57, 221 ) );
		textSpeedGroup.setOnCheckedChangeListener( new TextSpeedListener( this ) );
		
		final Button backLogBtn = (Button)view.findViewById( R.id.backLogBtn );
		backLogBtn.setOnClickListener( new BackLogOpenListener( this ) );
	}
}

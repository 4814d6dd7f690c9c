/*
 * Builds the alarm settings panel from the "rr_alarm" preferences and opens sub-dialogs for time,
 * weekday repeat and voice choice. The constructor labels each button from stored values and wires
 * it to a listener that gets this object as owner. Each show method builds its dialog only while
 * the matching field is null and keeps it there; the clear methods null the field again so the
 * next show builds a fresh dialog. The voice dialog also fills phrases and voiceFiles, which stay
 * on the owner.
 */
package jp.dranobex.rreplay.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlarmSettingsDialog implements LayoutRects
{
	public View view;
	public Dialog dialog;

	/**
	 * Private alarm preferences and a single editor, both created once in the constructor and kept
	 * for reuse.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	MainActivity activity;
	
	Dialog voiceDialog;
	View selectView;
	Dialog repeatDialog;
	TimePickerDialog timePickerDialog;

	/**
	 * Position in the voice list that is checked; kept across openings, and left unchanged when no
	 * title matches the saved item.
	 */
	int selectedVoice = 0;
	/**
	 * Phrase and file name per voice title, index-aligned with the titles array built in
	 * showVoiceDialog.
	 */
	String[] phrases;
	String[] voiceFiles;
	

	public AlarmSettingsDialog( final View view, final MainActivity activity )
	{
		this.view = view;
		this.activity = activity;
		
		prefs = this.activity.getSharedPreferences( "rr_alarm", Activity.MODE_PRIVATE );
		prefsEditor = prefs.edit();
		
		final ImageButton clsButton = (ImageButton)view.findViewById( R.id.closeBtn );
		clsButton.setOnClickListener( new AlarmCloseListener( this ) );

		final Button alarmOnOffButton = (Button)view.findViewById( R.id.alarmOnOff );
		alarmOnOffButton.setText( prefs.getBoolean( "ALARM", false ) ? "ON" : "OFF" );
		alarmOnOffButton.setOnClickListener( new AlarmToggleListener( this ) );
		
		final Button alarmTimeButton = (Button)view.findViewById( R.id.alarmTime );
		alarmTimeButton.setText( prefs.getString( "ALARM_TIME", "0:00" ) );
		alarmTimeButton.setOnClickListener( new AlarmTimeClickListener( this ) );
		
		final Button repeatButton = (Button)view.findViewById( R.id.repeat );
		updateRepeatLabel();
		repeatButton.setOnClickListener( new AlarmRepeatClickListener( this ) );

		final Button snoozeButton = (Button)view.findViewById( R.id.snooze );
		snoozeButton.setText( prefs.getBoolean( "SNOOZE", false ) ? "スヌーズあり" : "スヌーズなし" );
		snoozeButton.setOnClickListener( new SnoozeToggleListener( this ) );
		
		final Button selVoiceButton = (Button)view.findViewById( R.id.selectVoice );
		selVoiceButton.setOnClickListener( new AlarmVoiceClickListener( this ) );
		
		final TextView selText = (TextView)view.findViewById( R.id.selVoiceText );
		// ALARM_ITEM is comma-separated with the voice title first; the default's first field is
		// empty, so the label stays blank until a voice is saved.
		final String alarmItem = prefs.getString( "ALARM_ITEM", ",,RR01A001F.mp3" );
		if( !alarmItem.equals( "" ) )
			selText.setText( alarmItem.split( "," )[0] );
		
		final Button alarmExeButton = (Button)view.findViewById( R.id.alarmExe );
		alarmExeButton.setOnClickListener( new AlarmPanelCloseListener( this ) );
		
		alarmExeButton.setVisibility( View.INVISIBLE );
	}
	
	final void updateRepeatLabel()
	{
		final Button repeatButton = (Button)view.findViewById( R.id.repeat );
		final String repeatFlag = prefs.getString( "REPEAT", "" );
		
		// Any "true" in the comma-separated REPEAT flags counts as repeating; an unset key shows
		// no repeat.
		if( repeatFlag.indexOf( "true" ) >= 0 )
			repeatButton.setText( "繰り返しあり" );
		else
			repeatButton.setText( "繰り返しなし" );
	}
	
	// Opens the alarm time picker unless it is already shown
	static void showTimePicker( final AlarmSettingsDialog owner )
	{
		if( owner.timePickerDialog == null )
		{
			// ALARM_TIME must hold hour and minute separated by a colon, e.g. "7:30" opens the
			// picker at 7 and 30 in 24-hour mode.
			final String[] time = owner.prefs.getString( "ALARM_TIME", "00:00" ).split( ":" );
			final int hour = Integer.valueOf( time[0] );
			final int minute = Integer.valueOf( time[1] );
			
			owner.timePickerDialog = new TimePickerDialog( owner.activity, new AlarmTimeSetListener( owner ), hour, minute, true );
			owner.timePickerDialog.show();
			owner.timePickerDialog.setOnDismissListener( new AlarmTimeDismissListener( owner ) );
		}
	}
	
	// Opens the weekday repeat selection unless it is already shown
	static void showRepeatDialog( final AlarmSettingsDialog owner )
	{
		int i = 0;
		
		if( owner.repeatDialog == null )
		{
			final String[] days = { "月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日", "日曜日" };
			// REPEAT holds up to seven true/false flags from Monday to Sunday; unset means every
			// day, and missing trailing flags stay false.
			final String[] flags = owner.prefs.getString( "REPEAT", "true,true,true,true,true,true,true" ).split( "," );
			final boolean[] checked = new boolean[7];
			
			for( ; i < flags.length; i++ )
				checked[i] = Boolean.valueOf( flags[i] );
			
			final AlertDialog.Builder builder = new AlertDialog.Builder( owner.activity );
			builder.setTitle( "繰り返し" );
			// The same checked array goes to the dialog and both listeners, so all three work on
			// one set of flags.
			builder.setMultiChoiceItems( days, checked, new RepeatChoiceListener( owner, checked ) );
			builder.setPositiveButton( "OK", new RepeatConfirmListener( owner, checked ) );
			owner.repeatDialog = builder.show();
			owner.repeatDialog.setOnDismissListener( new AlarmRepeatDismissListener( owner ) );
		}
	}
	
	// Opens the alarm voice list unless it is already shown
	static void showVoiceDialog( final AlarmSettingsDialog owner )
	{
		if( owner.voiceDialog == null )
		{
			final JSONObject alarms = owner.activity.accountManager.getAlarmList();
			// Entries are read under keys "0" up to length minus 2, so a list of 4 keys yields 3
			// titles.
			final int count = alarms.length() - 1;
			final String[] titles = new String[count];
			owner.phrases = new String[count];
			owner.voiceFiles = new String[count];
			
			for( int i = 0; i < count; i++ )
			{
				try
				{
					final JSONObject alarm = alarms.getJSONObject( String.valueOf( i ) ).getJSONObject( "Alarm" );
					titles[i] = alarm.getString( "title" );
					owner.phrases[i] = alarm.getString( "phrase" );
					final JSONObject voice = alarm.getJSONObject( "file_voice" );
					owner.voiceFiles[i] = voice.getString( "file" );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
					return;
				}
			}
			
			owner.selectView = owner.activity.getLayoutInflater().inflate( R.layout.alarm_select, null );
			owner.voiceDialog = owner.activity.connectivityChecker.showDialog( owner.selectView, -1 );
			
			final ListView listView = (ListView)owner.selectView.findViewById( R.id.ListView );
			listView.setAdapter( new SingleChoiceAdapter( owner, owner.activity, titles ) );
			listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
			listView.setOnItemClickListener( new AlarmItemClickListener( owner ) );
			
			final String alarmItem = owner.prefs.getString( "ALARM_ITEM", "" );
			if( !alarmItem.equals( "" ) )
			{
				final String[] parts = alarmItem.split( "," );
				// The last title equal to the saved item's first field becomes the selection.
				for( int i = 0; i < titles.length; i++ )
				{
					if( titles[i].equals( parts[0] ) )
						owner.selectedVoice = i;
				}
			}
			
			( (TextView)owner.selectView.findViewById( R.id.selectMessage ) ).setText( owner.phrases[owner.selectedVoice] );
			// The message and the check mark both follow selectedVoice, which must index an
			// existing title.
			listView.setItemChecked( owner.selectedVoice, true );
			
			final Button okButton = (Button)owner.selectView.findViewById( R.id.selectOk );
			okButton.setOnClickListener( new AlarmSaveListener( owner, titles ) );
			owner.voiceDialog.setOnDismissListener( new AlarmSoundDismissListener( owner ) );
		}
	}
	
	static void clearTimePicker( final AlarmSettingsDialog owner )
	{
		// Nulling the field lets showTimePicker build a new picker next time.
		owner.timePickerDialog = null;
	}
	
	static void clearRepeatDialog( final AlarmSettingsDialog owner )
	{
		owner.repeatDialog = null;
	}
	
	static void clearVoiceDialog( final AlarmSettingsDialog owner )
	{
		owner.voiceDialog = null;
	}
}

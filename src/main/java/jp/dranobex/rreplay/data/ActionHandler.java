/*
 * Serves request actions against the stored user, user state and alarm tables, choosing the branch
 * by the "/action" setting and rendering a JSON reply. Each branch is a separate if, so only the
 * matching one renders, and every path ends by returning location. The users branch normalises and
 * checks the names sent, then persists name, shortened game name, init_seq and home girl and
 * echoes both records. notice_info computes stamina recovery times, and alarm_list marks which
 * alarms the user may use.
 */
package jp.dranobex.rreplay.data;

import java.util.Set;

public final class ActionHandler extends AppController
{
	public ActionHandler( DbHelper context, String action )
	{
		super( context, action );
	}

	@Override
	public final String handleRequest()
	{
		final String act = settings.getString( "/action" );
		
		if( act.equals( "login" ) )
		{
			// With no user loaded, the stored user data is reset and both the user and user state
			// rows are read back before the login reply.
			if( isBlank( user ) )
			{
				user = itemRepository.resetUserData();
				user = getUserTable().findOne( "" );
				userState = getUserStateTable().findOne( "" );
			}
			
			renderOk( user );
		}
		
		if( act.equals( "users" ) )
		{
			String uname = getParam( "name" );
			String gname = getParam( "game_name" );
			String ginit = getParam( "init_seq" );
	
			final JsonObject response = new JsonObject();
			
			// Names are normalised only when both are sent: the literal "(null)" counts as empty,
			// each empty name borrows the other, and if both are empty random names fill them.
			// Sending only one skips this block, so that value is stored untrimmed.
			if( !isBlank( uname ) && !isBlank( gname ) )
			{
				String message = "";
				
				final JsonObject replayData = ItemRepository.randomNames();
				uname = uname.trim();
				gname = gname.trim();
				
				if( uname.equals( "(null)" ) )
					uname = "";
				
				if( gname.equals( "(null)" ) )
					gname = "";
				
				if( isBlank( uname ) ) uname = gname;
				if( isBlank( gname ) ) gname = uname;

				if( isBlank( uname ) ) uname = replayData.getString( "user_name" );
				if( isBlank( gname ) ) gname = replayData.getString( "game_name" );
					
				// Either name over 10 characters sets the same error message.
				if( uname.length() > 10 )
				{
					message = "全角5文字以内で入力してください";
				}
				
				if( gname.length() > 10 )
				{
					message = "全角5文字以内で入力してください";
				}
				
				user.putNested( "User", "name", uname );
				user.putNested( "User", "game_name", gname );
				
				// On error the user object already holds the new names, but no table is updated
				// before the failure reply and return.
				if( !isBlank( message ) )
				{
					response.setValue( "message", message );
					renderResult( response, false );
					return location;
				}
				
				// A successful name set marks init_seq as "1" so it is persisted below.
				ginit = "1";
			}
			
			if( !isBlank( uname ) )
			{
				user.putNested( "User", "name", uname );
				getUserTable().updateWhere( user, "", "name" );
			}
			
			if( !isBlank( gname ) )
			{
				String gameName = gname;
				
				// The stored game name is cut to 5 characters, e.g. "abcdefg" becomes "abcde",
				// replacing the full value put into the user earlier.
				if( gname.length() > 5 )
					gameName = substringRange( gname, 0, 5 );
				
				user.putNested( "User", "game_name", gameName );
				getUserTable().updateWhere( user , "" , "game_name" );
			}
			
			if( !isBlank( ginit ) )
			{
				user.putNested( "User", "init_seq", ginit );
				getUserTable().updateWhere( user , "", "init_seq" );
			}
			
			final String home_girl_id = getParam( "home_girl_id" );
			
			if( !isBlank( home_girl_id ) )
			{
				userState.putNested( "UserState", "home_girl_id", home_girl_id );
				getUserStateTable().updateWhere( userState, "", "home_girl_id" );
			}
			
			response.setValue( "User", user.getObject( "User" ) );
			response.setValue( "UserState", userState.getObject( "UserState" ) );
			
			renderResult( response, true );			
		}
		
		if( act.equals( "notice_info" ) )
		{
			final JsonObject notice = new JsonObject();
			
			if( getParam( "life" ).length() > 0 )
			{
				notice.putNested( "Notice", "type", "life" );
				
				final int nc = userState.getNestedInt( "UserState", "action_num" );
				final int nb = userState.getNestedInt( "UserState", "action_max" );
				
				if( nc < nb )
				{
					notice.putNested( "Notice", "text", "体力が全回復しました" );
					// Recovery time is 2880 per missing point plus 60 past now, e.g. action_num 3
					// of max 5 gives now + 2*2880 + 60 = now + 5820.
					notice.putNested( "Notice", "dt_disp", formatTimestamp( ( nb - nc ) * 2880 + 60 + currentTime() ) );
				}
				else
				{
					notice.putNested( "Notice", "text", "" );
					notice.putNested( "Notice", "dt_disp", formatTimestamp( 0 ) );
				}
				
				// dt_next is always now plus 3600 in the units of currentTime().
				notice.putNested( "Notice", "dt_next", formatTimestamp( currentTime() + 60 * 60 ) );
				
				renderOk( notice );
			}
			else
			{
				notice.putNested( "Notice", "type", "" );
				notice.putNested( "Notice", "text", "" );
				notice.putNested( "Notice", "dt_disp", formatTimestamp( currentTime() ) );
				notice.putNested( "Notice", "dt_next", formatTimestamp( currentTime() + 60 * 60 ) );
				
				renderOk( notice );
			}
		}
		
		if( act.equals( "alarm_list" ) )
		{
			final JsonObject alarms = getAlarmTable().findAll( "joins;" 
					+ "user_options;user_options.category = 0 AND alarms.pattern = user_options.option_id AND alarms.girl_id = user_options.girl_id;" 
			);
			
			final JsonObject resources = new JsonObject();
			final JsonObject available = new JsonObject();
			
			for( final String key : (Set<String>)alarms.keySet() )
			{
				final JsonObject row = alarms.getObject( key );
				
				row.putNested( "Alarm", "file_voice", buildFileEntry( "VOICE/" + row.getNestedString( "Alarm", "file_voice" ), ".mp3" ) );
				row.putNested( "Alarm", "enabled", "0" );
				
				final int exchange = row.getNestedInt( "Alarm", "exchange" );
				final String option_id = row.getNestedString( "UserOption", "id" );
				
				// An alarm is usable when it needs no exchange or the join found a matching user
				// option. Usable rows go to the list, and their voice entry, tagged type V, goes
				// to the resource list, so both lists get the same rows.
				if( isEqual( exchange, 0 ) || option_id.length() > 0 )
				{
					row.putNested( "Alarm", "enabled", "1" );
					available.append( row );
				}
				
				if( row.getNestedString( "Alarm", "enabled" ).equals( "1" ) )
				{
					final JsonObject voice = row.getObject( "Alarm" ).getObject( "file_voice" );
					voice.setValue( "type", "V" );
					resources.append( voice );
				}
			}			
		
			// A non-blank resource parameter returns only the voice files instead of the alarm
			// rows.
			if( !isBlank( getParam( "resource" ) ) )
				renderOk( resources );
			else
				renderOk( available );
		}
		
		return location;
	}
}

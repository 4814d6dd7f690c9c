/*
 * Close button handler that hides the config panel view and then dismisses its dialog.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

final class CloseConfigListener implements View.OnClickListener
{
	final ConfigDialog owner;
	
	CloseConfigListener( final ConfigDialog config )
	{
		owner = config;
	}

	public final void onClick( final View view )
	{
		owner.view.setVisibility( View.INVISIBLE );
		owner.dialog.dismiss();
	}
}

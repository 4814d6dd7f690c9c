/*
 * Top button handler that rebuilds the status dialog's user summary page in the open dialog.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

final class TopGirlListener implements View.OnClickListener
{
	final StatusDialog owner;
	
	TopGirlListener( final StatusDialog owner )
	{
		this.owner = owner;
	}

	public final void onClick( final View view )
	{
		owner.navigate( 0 );
	}
}

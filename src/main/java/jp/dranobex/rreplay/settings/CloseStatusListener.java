/*
 * Close button handler that dismisses the status dialog owning it.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

final class CloseStatusListener implements View.OnClickListener
{
	final StatusDialog owner;
	
	CloseStatusListener( final StatusDialog owner )
	{
		this.owner = owner;
	}

	public final void onClick( final View view )
	{
		owner.dialog.dismiss();
	}
}

/*
 * Previous button handler that moves the status dialog to the preceding girl, wrapping to the
 * last.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

final class PrevGirlListener implements View.OnClickListener
{
	final StatusDialog owner;
	
	PrevGirlListener( final StatusDialog owner )
	{
		this.owner = owner;
	}
	
	public final void onClick( final View view )
	{
		owner.navigate( -1 );
	}
}

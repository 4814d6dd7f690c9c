/*
 * Next button handler that moves the status dialog to the following girl, wrapping to the first.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

final class NextGirlListener implements View.OnClickListener
{
	final StatusDialog owner;
	
	NextGirlListener( final StatusDialog owner )
	{
		this.owner = owner;
	}

	public final void onClick( final View view )
	{
		owner.navigate( 1 );
	}
}

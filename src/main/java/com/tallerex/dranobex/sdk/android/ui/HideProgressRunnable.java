package com.tallerex.dranobex.sdk.android.ui;

import android.view.View;

/**
 * Hides the progress bar on the handler thread. INVISIBLE keeps its layout space.
 */
final class HideProgressRunnable
  implements Runnable
{
  final UploadResultCallback owner;

  HideProgressRunnable(UploadResultCallback owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    if (this.owner.activity.webClient.progressBar != null)
      this.owner.activity.webClient.progressBar.setVisibility(View.INVISIBLE);
  }
}

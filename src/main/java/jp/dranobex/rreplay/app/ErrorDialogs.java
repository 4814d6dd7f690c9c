/*
 * Builds and shows the alert dialogs of a MainActivity. showError stores the message text, sets
 * errorShowing and passes a numeric id to the activity's showDialog. createDialog maps an id to
 * title and message resources and attaches a button listener from this package. Those listeners
 * read and reset errorShowing and finishOnDismiss and call back into activity, so these fields are
 * package-visible. Most error dialogs lock activity input while open, and the retry listener
 * unlocks it.
 */
package jp.dranobex.rreplay.app;

import android.app.AlertDialog;
import android.app.Dialog;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;

@SuppressWarnings("deprecation")
public final class ErrorDialogs
  implements LayoutRects
{
  MainActivity activity;
  /**
   * Holds the builder while the connection error dialog is open. A non-null value stops
   * showConnectionError from opening a second one, and ReloadOnClickListener sets it back to null.
   */
  AlertDialog.Builder connectionErrorDialog = null;
  /**
   * Set by showError and cleared by the Retry, Finish and ReturnToTitle listeners. While it is
   * true, later showError calls are ignored, including their text.
   */
  boolean errorShowing = false;
  /**
   * Reset to true by every createDialog call. When it is still true after OK is pressed, the Retry
   * and Finish listeners finish the activity.
   */
  boolean finishOnDismiss;
  /**
   * Text from the last accepted showError call. Case 1001004 shows it as the dialog message, and
   * case 1001011 checks only whether it is empty.
   */
  private String message;

  public ErrorDialogs(MainActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Locks activity input before building the dialog. The dialog is not cancelable, so OK is the
   * only way out. Its RetryOnClickListener unlocks input and finishes the activity when
   * finishOnDismiss is set.
   */
  private Dialog buildDialog(int titleId, int messageId)
  {
    this.activity.lockInput();
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle(titleId).setIcon(android.R.drawable.stat_sys_warning).setMessage(messageId).setCancelable(false).setPositiveButton(android.R.string.ok, new RetryOnClickListener(this));
    return builder.create();
  }

  /**
   * Returns null for any id not listed here. For example, createDialog(1001002) locks input and
   * returns the remote-server-disconnected dialog. Its OK button finishes the activity, because
   * finishOnDismiss stays true.
   */
  public final Dialog createDialog(int id)
  {
    this.finishOnDismiss = true;
    Dialog dialog;
    switch (id)
    {
    case 1000001:
      dialog = buildDialog(R.string.error_inapp_not_supported_title, R.string.error_inapp_not_supported);
      break;
    case 1001001:
      dialog = buildDialog(R.string.error_net_disconnected_title, R.string.error_net_disconnected);
      break;
    case 1001002:
      dialog = buildDialog(R.string.error_net_remoteserver_disconnected_title, R.string.error_net_remoteserver_disconnected);
      break;
    case 1001003:
      dialog = buildDialog(R.string.error_net_girls_disconnected_title, R.string.error_net_girls_disconnected);
      break;
    case 1001004:
    {
      // Maintenance notice: the message text comes from the server
      String text = this.message;
      AlertDialog.Builder maintenanceBuilder = new AlertDialog.Builder(this.activity);
      this.activity.lockInput();
      // Uses FinishOnClickListener, which clears errorShowing but does not call unlockInput,
      // unlike the retry listener used by buildDialog.
      maintenanceBuilder.setTitle(R.string.error_net_remoteserver_maintenance_title).setIcon(android.R.drawable.stat_sys_warning).setMessage(text).setCancelable(false).setPositiveButton(android.R.string.ok, new FinishOnClickListener(this));
      dialog = maintenanceBuilder.create();
      break;
    }
    case 1001005:
      dialog = buildDialog(R.string.error_net_different_version_title, R.string.error_net_different_version);
      break;
    case 1001006:
      dialog = buildDialog(R.string.error_net_remoteserver_error401_title, R.string.error_net_remoteserver_error401);
      break;
    case 1001007:
      dialog = buildDialog(R.string.error_net_remoteserver_error403_title, R.string.error_net_remoteserver_error403);
      break;
    case 1001008:
      dialog = buildDialog(R.string.error_net_remoteserver_error404_title, R.string.error_net_remoteserver_error404);
      break;
    case 1001009:
      dialog = buildDialog(R.string.error_net_remoteserver_error500_title, R.string.error_net_remoteserver_error500);
      break;
    case 1001010:
      dialog = buildDialog(R.string.error_net_remoteserver_error_title, R.string.error_net_remoteserver_error);
      break;
    case 1001011:
      // A non-empty message sets finishOnDismiss to false, so OK only unlocks input and the app
      // keeps running. An empty message keeps it true, and OK ends the activity.
      if (this.message.length() != 0)
        this.finishOnDismiss = false;
      dialog = buildDialog(R.string.error_net_disconnected_title, R.string.error_http_disconnected);
      break;
    case 1002001:
      dialog = buildDialog(R.string.error_bad_user_title, R.string.error_bad_user);
      break;
    case 1002002:
      dialog = buildDialog(R.string.error_user_login_failed_title, R.string.error_user_login_failed);
      break;
    case 1003001:
      dialog = buildDialog(R.string.error_payment_remoteserver_request_title, R.string.error_payment_remoteserver_request);
      break;
    case 1003002:
      dialog = buildDialog(R.string.error_payment_request_failed_shopview_title, R.string.error_payment_request_failed_shopview);
      break;
    case 2001001:
    {
      AlertDialog.Builder idleBuilder = new AlertDialog.Builder(this.activity);
      idleBuilder.setTitle(R.string.error_long_no_operate_title).setIcon(android.R.drawable.stat_sys_warning).setMessage(R.string.error_long_no_operate).setCancelable(false).setPositiveButton("タイトルに戻る", new ReturnToTitleListener(this));
      this.activity.lockInput();
      // This dialog also hides the main view. Its listener requests the boot phase instead of
      // finishing the activity.
      this.activity.screenController.setMainVisible(false);
      dialog = idleBuilder.create();
      break;
    }
    default:
      dialog = null;
      break;
    }
    return dialog;
  }

  /**
   * Shows at most one connection error dialog at a time, because the builder is kept until the
   * reload listener clears it. The positive button quits the app and the negative button reloads
   * the web content.
   */
  public final void showConnectionError()
  {
    if (this.connectionErrorDialog == null)
    {
      this.connectionErrorDialog = new AlertDialog.Builder(this.activity);
      this.connectionErrorDialog.setTitle("接続エラー");
      this.connectionErrorDialog.setMessage("接続できませんでした。");
      this.connectionErrorDialog.setPositiveButton("アプリを終了", new QuitOnClickListener(this));
      this.connectionErrorDialog.setNegativeButton("再読み込み", new ReloadOnClickListener(this));
      this.connectionErrorDialog.show();
    }
  }

  /**
   * The flag is set before showDialog, and text is stored for createDialog to read when it builds
   * the dialog for this id.
   */
  public final void showError(int id, String text)
  {
    if (!this.errorShowing)
    {
      this.errorShowing = true;
      this.message = text;
      this.activity.showDialog(id);
    }
  }

  /**
   * Builds a fresh confirmation dialog on each call and does not touch errorShowing or lock input.
   */
  public final void showQuitConfirm()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle("アプリを終了");
    builder.setMessage("アプリを終了しますか？");
    builder.setPositiveButton("Yes", new AppQuitListener(this));
    builder.setNegativeButton("No", new CancelOnClickListener(this));
    builder.show();
  }
}

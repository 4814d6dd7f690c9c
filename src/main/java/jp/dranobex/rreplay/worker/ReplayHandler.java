/*
 * Prepares replay resources one voice-list entry at a time on a Handler, so entries are handled
 * strictly in order. start loads the girls data, creates a new VoiceList and queues REQUEST_START.
 * Each REQUEST_NEXT prepares the entry at index and queues the next one. REQUEST_NEXT reads
 * voiceList, so start must run before requestNext. CREATE reports any pending exception through
 * GameManager.
 */
package jp.dranobex.rreplay.worker;

import android.os.Handler;
import android.os.Message;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.app.GameManager;
import jp.dranobex.rreplay.data2.VoiceList;

public final class ReplayHandler extends Handler implements LayoutRects {
    private boolean busy;
    private GameManager gameManager;
    private int retryCount = 0;
    private MainActivity activity;
    private VoiceList voiceList;
    private int index = 0;

    public ReplayHandler(MainActivity activity) {
        this.activity = activity;
        this.gameManager = this.activity.accountManager;
    }

    private void sendCommand(ReplayCommand replayCommand, long delay) {
        Message message = Message.obtain();
        message.obj = replayCommand;
        sendMessageDelayed(message, delay);
    }

    public final void create() {
        sendCommand(ReplayCommand.CREATE, 0);
    }

    /** Progress of the preparation, from 0 to 1. */
    public final float getProgress() {
        float size;
        // Adding 5 to both sides gives the bar a head start: with 10 entries and index 0 it
        // reports 5/15, about 0.33, and it reaches 1 when index equals the size. A missing or
        // empty list reports 0.
        return (this.voiceList == null || (size = (float) this.voiceList.size()) <= 0.0f) ? 0.0f : (this.index + 5.0f) / (size + 5.0f);
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final void requestNext() {
        sendCommand(ReplayCommand.REQUEST_NEXT, 0);
    }

    public final boolean start() {
        this.busy = true;
        this.index = 0;
        this.gameManager.loadGirls();
        this.voiceList = new VoiceList("");
        sendCommand(ReplayCommand.REQUEST_START, 0);
        this.busy = false;
        return false;
    }

    @Override
    public final void handleMessage(Message message) {
        long delay = 0;
        super.handleMessage(message);
        switch ((ReplayCommand) message.obj) {
            case CREATE:
                this.gameManager.reportPendingException();
                return;
            case REQUEST_START:
                this.busy = false;
                return;
            case REQUEST_NEXT:
                int size = this.voiceList.size();
                if (this.index < size) {
                    if (this.gameManager.prepareResource(this.voiceList, this.index)) {
                        this.index++;
                        this.retryCount = 0;
                    } else {
                        // retry after a second, give up after five failures in a row
                        delay = 1000;
                        this.retryCount++;
                        // The count reaches 6 on the sixth failure in a row, which shows the
                        // connection error and stops queuing. Any success resets the count to 0.
                        if (this.retryCount > 5) {
                            this.activity.errorDialogs.showConnectionError();
                            this.retryCount = 0;
                            // Returning here ends the chain; calling requestNext again resumes at
                            // the same index.
                            return;
                        }
                    }
                    sendCommand(ReplayCommand.REQUEST_NEXT, delay);
                    return;
                }
                // every entry has been prepared
                this.busy = false;
                return;
            default:
                return;
        }
    }
}

/*
 * Runs the game's phase state machine on a Handler. Callers queue PhaseMessage requests, and
 * handleMessage switches on the request kind to enter a new phase, pass a step to the current
 * phase, run a script action on the activity's game view, or check for idle time. A phase change
 * calls onExit on the old phase before the new one is built and given the message value through
 * onEnter. The paused flag makes steps and script resumes re-queue themselves instead of running,
 * and the loading, BGM and lock-screen waits poll by re-sending themselves until their condition
 * holds.
 */
package jp.dranobex.rreplay.worker;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.phase.BasePhase;
import jp.dranobex.rreplay.phase.BootPhase;
import jp.dranobex.rreplay.phase.HomePhase;
import jp.dranobex.rreplay.phase.OpMoviePhase;
import jp.dranobex.rreplay.phase.SplashPhase;
import jp.dranobex.rreplay.phase.TalkPhase;
import jp.dranobex.rreplay.phase.TitlePhase;
import jp.dranobex.rreplay.phase.TutorialPhase;

/**
 * Drives the phase state machine. Every request but the operate check (what=1) is a what=0 message
 * run in order on this handler's thread, and delays are in milliseconds.
 */
public final class PhaseHandler extends Handler implements LayoutRects {
    int count = 0;
    /**
     * Set by waitBgm as its argument times 100, so 25 becomes 2500, and compared against
     * getBgmPosition by the SCRIPT_BGM_WAIT poll.
     */
    private int bgmWaitPosition;
    protected MainActivity activity;
    /**
     * Only REQUEST_STEP and SCRIPT_RESUME check this flag; every other request still runs while
     * paused.
     */
    private boolean paused = false;
    /**
     * Null until the first REQUEST_PHASE is handled, and replaced only by a later REQUEST_PHASE.
     */
    private BasePhase currentPhase;

    public PhaseHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    private void requestScript(GamePhase phase, long delay) {
        sendRequest(GamePhase.REQUEST_SCRIPT, phase, "", delay);
    }

    public final void pause() {
        this.paused = true;
    }

    public final void waitOut(int delay) {
        sendRequest(GamePhase.REQUEST_SCRIPT, GamePhase.SCRIPT_WAIT_OUT, "", delay);
    }

    /**
     * All requests share what=0, so clearMessages drops every pending one at once; a delay of 0
     * still queues behind messages that are already due.
     */
    public final void sendRequest(GamePhase request, GamePhase phase, String value, long delay) {
        Message message = Message.obtain();
        message.obj = new PhaseMessage(this, request, phase, value);
        message.what = 0;
        sendMessageDelayed(message, delay);
    }

    public final void requestPhase(GamePhase phase, String value) {
        sendRequest(GamePhase.REQUEST_PHASE, phase, value, 0);
    }

    public final void requestStep(GamePhase phase, long delay) {
        sendRequest(GamePhase.REQUEST_STEP, phase, "", delay);
    }

    public final void resume() {
        this.paused = false;
    }

    public final void resumeScript(int delay) {
        sendRequest(GamePhase.REQUEST_SCRIPT, GamePhase.SCRIPT_RESUME, "", delay);
    }

    public final void resumeBgm() {
        requestScript(GamePhase.BGM_RESUME, 500);
    }

    /** Waits until the BGM has played past the given position (in tenths of a second). */
    public final void waitBgm(int position) {
        this.bgmWaitPosition = position * 100;
        requestScript(GamePhase.SCRIPT_BGM_WAIT, 200);
    }

    public final void scheduleOperateCheck() {
        // Re-armed every minute by the handler until the alert fires. The check goes as what=1,
        // so a new request replaces the pending one and only one check is ever queued.
        removeMessages(1);
        Message message = Message.obtain();
        message.obj = new PhaseMessage(this, GamePhase.REQUEST_OPERATE_CHECK, GamePhase.NONE, "");
        message.what = 1;
        sendMessageDelayed(message, 60000);
    }

    public final void clearMessages() {
        // Stops every polling loop as well, since each loop re-arms itself only when its message
        // runs.
        removeMessages(0);
        removeMessages(1);
    }

    public final BasePhase getCurrentPhase() {
        return this.currentPhase;
    }

    public final GamePhase getCurrentPhaseType() {
        // Returns PHASE_NONE while no phase is current.
        return this.currentPhase == null ? GamePhase.PHASE_NONE : this.currentPhase.getPhase();
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        PhaseMessage phaseMessage = (PhaseMessage) message.obj;
        switch (phaseMessage.request) {
            case REQUEST_URL:
                this.activity.handleUrl(phaseMessage.value);
                return;
            case REQUEST_PHASE:
                // The request is dropped rather than retried when the connectivity dialog is
                // showing or the phase is already current, so a repeated request does not restart
                // the phase.
                if (this.activity != null && !this.activity.connectivityChecker.isDialogShowing() && getCurrentPhaseType() != phaseMessage.phase) {
                    if (this.currentPhase != null) {
                        this.currentPhase.onExit();
                        this.currentPhase = null;
                    }
                    switch (phaseMessage.phase) {
                        case PHASE_BOOT:
                            this.currentPhase = new BootPhase(this.activity);
                            break;
                        case PHASE_SPLASH:
                            this.currentPhase = new SplashPhase(this.activity);
                            break;
                        case PHASE_OP_MOVIE:
                            this.currentPhase = new OpMoviePhase(this.activity);
                            break;
                        case PHASE_TITLE:
                            this.currentPhase = new TitlePhase(this.activity);
                            break;
                        case PHASE_TUTORIAL:
                            this.currentPhase = new TutorialPhase(this.activity);
                            break;
                        case PHASE_HOME:
                            this.currentPhase = new HomePhase(this.activity);
                            break;
                        case PHASE_TALK:
                            this.currentPhase = new TalkPhase(this.activity);
                            break;
                        default:
                            break;
                    }
                    this.currentPhase.onEnter(phaseMessage.value);
                    return;
                }
                return;
            case REQUEST_STEP:
                if (!this.paused) {
                    if (this.currentPhase != null) {
                        this.currentPhase.onRequest(phaseMessage.phase, phaseMessage.value);
                        return;
                    }
                    return;
                }
                // while paused, try the step again a second later
                sendRequest(GamePhase.REQUEST_STEP, phaseMessage.phase, phaseMessage.value, 1000L);
                return;
            case REQUEST_SCRIPT:
                switch (phaseMessage.phase) {
                    case SCRIPT_LOADING:
                        // While the input gate is busy, the load is tried again every 500 ms with
                        // the same frame value.
                        if (this.activity.inputGate.isBusy()) {
                            sendRequest(phaseMessage.request, GamePhase.SCRIPT_LOADING, phaseMessage.value, 500);
                            return;
                        }
                        // Queued before loading, but loadFrame runs on this thread, so the step
                        // runs at least 100 ms later and only after loadFrame returns.
                        requestStep(GamePhase.TALK_DOWNLOAD_TO_TELOP, 100);
                        this.activity.gameView.loadFrame(phaseMessage.value);
                        return;
                    case SCRIPT_RESUME:
                        if (!this.paused) {
                            this.activity.gameView.clearPendingAction();
                            this.activity.gameView.runScript();
                            return;
                        }
                        // While paused, the resume is tried again every second until resume()
                        // clears the flag.
                        resumeScript(1000);
                        return;
                    case SCRIPT_WAIT_OUT:
                        // Acts only when the game view has a pending action: it clears the action
                        // and queues an immediate SCRIPT_RESUME through the activity's phase
                        // manager.
                        if (this.activity.gameView.isPendingAction()) {
                            this.activity.gameView.clearPendingAction();
                            this.activity.gameView.activity.phaseManager.resumeScript(0);
                            return;
                        }
                        return;
                    case SCRIPT_BGM_WAIT:
                        int position = this.activity.uiController.getBgmPosition();
                        // A position of -1 also ends the wait; any other position below the target
                        // polls again after 200 ms.
                        if (position >= this.bgmWaitPosition || position == -1) {
                            this.activity.gameView.runScript();
                            return;
                        } else {
                            requestScript(GamePhase.SCRIPT_BGM_WAIT, 200);
                            return;
                        }
                    case BGM_RESUME:
                        // keep waiting while the lock screen is shown
                        if (((KeyguardManager) this.activity.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                            // resumeBgm queues this same check again after 500 ms.
                            resumeBgm();
                            return;
                        } else {
                            this.activity.uiController.resumeBgm();
                            return;
                        }
                    default:
                        return;
                }
            case REQUEST_OPERATE_CHECK:
                // alert after 30 minutes without any operation
                if (System.currentTimeMillis() - this.activity.getLastTouchTime() > 1800000L) {
                    this.activity.showAlert(2001001, "");
                    // Resetting the touch time means the next alert needs another full 30 minutes
                    // idle. No check is queued here, so the loop stays stopped until
                    // scheduleOperateCheck is called again.
                    this.activity.markTouched();
                    return;
                }
                scheduleOperateCheck();
                return;
            default:
                return;
        }
    }
}

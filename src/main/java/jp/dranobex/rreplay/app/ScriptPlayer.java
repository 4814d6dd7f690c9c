/*
 * Runs a compiled talk script as a stream of three-integer instructions and drives the game view,
 * the character and the audio from them. loadScript resets the per-script flags and loads the
 * ScriptCompiler data. runScript then executes instructions until one stops the loop, and several
 * of those stopping instructions queue a later pass through the phase manager's resumeScript.
 * onTouch handles touch input: it toggles auto mode, toggles the pressed state or opens the
 * settings dialog. chooseOption records the answer to a choice. The many small accessors let other
 * controllers read and clear these flags between script steps.
 */
package jp.dranobex.rreplay.app;

import android.graphics.RectF;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.character.CharacterController;
import jp.dranobex.rreplay.render.BackgroundType;

import org.apache.http.NameValuePair;

public final class ScriptPlayer implements LayoutRects {
    public MainActivity activity;
    /**
     * Toggled by tap action 2 and forced back to true by loadFrame; when it is false, opcode 2
     * skips the fade-out wait at the script's end.
     */
    private boolean autoMode = true;
    /**
     * Cleared when tap action 3 opens the settings dialog, so that dialog opens only once;
     * enableTap sets it again.
     */
    private boolean canTap = true;
    private String choice;
    /**
     * Index into the code array; every instruction takes three slots, so it always advances by 3.
     */
    private int count = 0;
    private String currentValue;
    private boolean deferred;
    private String frameId;
    /**
     * Set by opcode 37 and cleared by chooseOption; while it is set, tap action 1 cannot toggle
     * pressed.
     */
    private boolean messageShown;
    private List<NameValuePair> params;
    private HashMap<String, RectF> areas;
    public String scriptName;
    public ScriptCompiler scriptData;
    private int tutorialCount = 0;
    private boolean paramsLoaded = false;
    private boolean pressed = false;
    private boolean blocked = false;
    private boolean specialMode;
    private Map<String, RectF> namedAreas;
    private boolean waitingForAnim = false;
    private boolean endingMode = false;
    private int voiceNumber;
    private int num = 0;
    private boolean waitingForScene = false;
    private boolean pause = false;
    /**
     * Set by a tap that hits nothing while runScript is not waiting; consumeTouchMissed reads it
     * and clears it.
     */
    private boolean touchMissed = false;
    private boolean pendingAction;
    private boolean skipRequested = false;
    // 5 while the tutorial shows the first-girl choice, 0 otherwise
    private int state = 0;
    public TapLayer tapLayer = new TapLayer();

    /**
     * End-of-script state: 0 runs the script, 1 waits for the view to near its end, 2 waits for
     * the fade, and 3 or more counts passes before going home.
     */
    private int gotoStep = 0;

    public ScriptPlayer(MainActivity act) {
        this.activity = act;
        this.areas = new HashMap<>();
        this.namedAreas = new HashMap<>();
        this.scriptData = new ScriptCompiler(act);
        resetState();
    }

    /**
     * Called on every script load. It leaves autoMode, canTap, tutorialCount, params, specialMode and
     * skipRequested untouched, so they carry over from one script to the next.
     */
    private void resetState() {
        blocked = false;
        messageShown = false;
        pressed = false;
        waitingForScene = false;
        waitingForAnim = false;
        num = 0;
        count = 0;
        endingMode = false;
        gotoStep = 0;
    }


    /** Queue the next script step after delayMs. */
    private void scheduleStep(int delayMs) {
        activity.phaseManager.resumeScript(delayMs);
    }

    /**
     * Returns speaker and text for a line; a leading '*' is removed from the speaker, so "*Name"
     * gives "Name", and a missing line gives two empty strings.
     */
    private String[] speakerAndText(int index) {
        String[] result = {"", ""};
        NameValuePair entry = this.scriptData.getText(index);
        if (entry != null) {
            result[0] = entry.getName();
            if (entry.getName().indexOf("*") == 0) {
                result[0] = entry.getName().substring(1, entry.getName().length());
            } else {
                result[0] = entry.getName();
            }
            result[1] = entry.getValue();
        }
        return result;
    }

    public final void block() {
        this.blocked = true;
    }

    /**
     * Each pass first handles the end-of-script sequence, then any animation or scene wait, and
     * only after that executes instructions.
     */
    public final void runScript() {
        CharacterController character = this.activity.soundPlayer;
        if (gotoStep > 0) {
            // Step 1 queues the fade-out once the view is near its end and moves to step 2; step 2
            // waits for the fade, requests the home phase and stops voice, sound effects and BGM.
            if (gotoStep == 1 && this.activity.screenController.gameView.isNearEnd()) {
                this.activity.screenController.gameView.queueFadeOut(false);
                gotoStep++;
            } else {
                if (gotoStep == 2 && this.activity.screenController.gameView.isFadeDone()) {
                    this.activity.phaseManager.requestStep(GamePhase.TALK_SCRIPT_TO_HOME, 0L);
                    this.activity.uiController.stopVoice();
                    this.activity.uiController.stopSe();
                    this.activity.uiController.stopBgm();
                    gotoStep = 3;
                    return;
                }
                if (gotoStep > 2) {
                    // gotoStep > 2: count past 10 then transition to home
                    gotoStep++;
                    if (gotoStep > 10) {
                        this.activity.phaseManager.requestStep(GamePhase.TALK_SCRIPT_TO_HOME, 0L);
                    }
                    return;
                }
            }
            // Reached while step 1 or 2 is still waiting, and right after step 1 has queued its
            // fade-out, so the check runs again in 100 ms.
            scheduleStep(100);
            return;
        }
        if (this.waitingForAnim) {
            // The wait ends when the character's fade state is 0 or it is no longer fading;
            // otherwise the check runs again in 100 ms.
            if (this.activity.soundPlayer.getFadeState() == 0 || !this.activity.soundPlayer.isFading()) {
                this.waitingForAnim = false;
                this.touchMissed = false;
            } else {
                scheduleStep(100);
                return;
            }
        }
        if (this.waitingForScene) {
            if (!this.activity.screenController.gameView.isReady()) {
                scheduleStep(100);
                return;
            } else {
                this.waitingForScene = false;
                this.touchMissed = false;
            }
        }
        // handled stays true while the next opcode can be read right away
        boolean handled;
        do {
            handled = true;
            // count moves past all three slots before the switch, so a case that stops the loop
            // resumes at the next instruction on the following call.
            int op = this.scriptData.getCode(this.count);
            int arg1 = this.scriptData.getCode(this.count + 1);
            int arg2 = this.scriptData.getCode(this.count + 2);
            this.count += 3;
            switch (op) {
                case 1:
                    // Clears any pending action, the pressed state and the message, then fades in
                    // without stopping the loop.
                    clearPendingAction();
                    this.pressed = false;
                    this.activity.screenController.gameView.queueClearMessage();
                    this.activity.screenController.gameView.queueFadeIn(false);
                    break;
                case 2:
                    // Marks the end of the script. blocked stays set, so taps can no longer toggle
                    // modes. When isInitFailed, the tutorial count rises and the tutorial phase takes
                    // over instead of the exit sequence.
                    this.blocked = true;
                    this.pressed = false;
                    if (this.activity.isInitFailed()) {
                        this.tutorialCount++;
                        this.activity.phaseManager.requestStep(GamePhase.TUTORIAL_STEP, 100L);
                        return;
                    }
                    // With autoMode on and endingMode off, gotoStep starts at 1 and waits for the
                    // view to near its end; otherwise it starts at 2 and skips the fade-out.
                    this.activity.screenController.gameView.queueEndingText();
                    gotoStep = 1;
                    if (this.endingMode || !this.autoMode) {
                        gotoStep = 2;
                    }
                    scheduleStep(500);
                    handled = false;
                    break;
                case 3:
                // These opcodes do nothing and let the loop read the next instruction.
                case 162:
                    break;
                case 16:
                    // Stops the loop and hands the wait of arg1 to the phase manager, flagging a
                    // pending action that clearPendingAction clears later.
                    this.pendingAction = true;
                    this.activity.phaseManager.waitOut(arg1);
                    handled = false;
                    break;
                case 32:
                    // Loads the choice options read by chooseOption and drops any
                    // areas registered for the previous set.
                    this.params = this.scriptData.getOptions(arg1);
                    this.namedAreas.clear();
                    this.paramsLoaded = true;
                    this.pressed = false;
                    handled = false;
                    break;
                // Lip sync is 0.85, or 0.5 when any option is named "d"; the prompt needs at least
                // two entries in gameView's params, since it reads labels 0 and 1.
                case 37:
                    this.namedAreas.clear();
                    this.params = this.scriptData.getOptions(arg1);
                    character.setLipSync(0.85f);
                    for (int i = 0; i < this.params.size(); i++) {
                        if (this.params.get(i).getName().equals("d")) {
                            character.setLipSync(0.5f);
                            break;
                        }
                    }
                    ScriptPlayer view = this.activity.gameView;
                    String[] splitParams = new String[view.params.size()];
                    // Option keys a to e map to the labels eye, lips, head, belly and other; any
                    // other key leaves an empty label in the prompt.
                    for (int j = 0; j < view.params.size(); j++) {
                        String key = view.params.get(j).getName();
                        if (key.equals("a")) {
                            splitParams[j] = "目";
                        } else if (key.equals("b")) {
                            splitParams[j] = "唇";
                        } else if (key.equals("c")) {
                            splitParams[j] = "頭";
                        } else if (key.equals("d")) {
                            splitParams[j] = "お腹";
                        } else if (key.equals("e")) {
                            splitParams[j] = "その他";
                        } else {
                            splitParams[j] = "";
                        }
                    }
                    String msg = "～コミュニケーションタイム～##彼女が喜ぶと思う方に触れてみよう！##『" + splitParams[0] + "』か" + "『" + splitParams[1] + "』にタップしてね";
                    this.activity.screenController.gameView.queueMessage("", msg, 2);
                    // Until the answer clears messageShown, the choice's arrows show and tap
                    // action 1 no longer toggles pressed.
                    this.messageShown = true;
                    this.pressed = false;
                    handled = false;
                    break;
                case 113:
                    // An arg1 of 0 passes true to the fade; any other value passes false.
                    this.activity.screenController.gameView.queueFadeOut(arg1 == 0);
                    break;
                case 114:
                    this.activity.screenController.gameView.queueFadeIn(arg1 == 0);
                    break;
                case 129:
                    // Shows dialogue line arg1 and plays voice arg2; a speaker that findString
                    // locates turns on specialMode, which only clearSpecialMode turns off.
                    this.num = arg1;
                    this.touchMissed = false;
                    this.activity.uiController.stopVoice();
                    // A negative arg2 plays no voice.
                    if (arg2 >= 0) {
                        this.voiceNumber = arg2;
                        this.activity.uiController.playScriptVoice(this.voiceNumber);
                    }
                    String[] dialog = speakerAndText(this.num);
                    String speaker = dialog[0];
                    int textSpeed = this.activity.accountManager.getTextSpeed();
                    if (this.scriptData.findString(speaker) >= 0) {
                        this.specialMode = true;
                    }
                    this.activity.screenController.gameView.queueMessage(dialog[0], dialog[1], textSpeed);
                    // When input is locked, handled stays true, so the script moves on at once
                    // without waiting for the line to be read.
                    if (!this.activity.isInputLocked()) {
                        handled = false;
                    }
                    this.skipRequested = true;
                    break;
                case 130:
                    this.activity.screenController.gameView.queueMessage("", "", 0);
                    break;
                case 131:
                    this.activity.phaseManager.waitBgm(arg1);
                    handled = false;
                    break;
                case 144:
                    // Stops the motion, queues the background and polls every 100 ms until the
                    // view is ready; the next pass clears waitingForScene.
                    character.stopMotion();
                    String bgPath = this.scriptData.getString(arg1);
                    this.activity.screenController.gameView.queueBackground(bgPath, BackgroundType.BACKGROUND, true);
                    this.waitingForScene = true;
                    scheduleStep(100);
                    handled = false;
                    break;
                case 145:
                    String evtPath = this.scriptData.getString(arg1);
                    // While endingMode is set by opcode 213, event pictures are shown as ending
                    // credits instead of events.
                    if (this.endingMode) {
                        this.activity.screenController.gameView.queueBackground(evtPath, BackgroundType.ENDING_CREDIT, true);
                    } else {
                        this.activity.screenController.gameView.queueBackground(evtPath, BackgroundType.EVENT, true);
                    }
                    this.waitingForScene = true;
                    scheduleStep(100);
                    handled = false;
                    break;
                case 161:
                    // Starts a character fade with label arg1 and value arg2, then polls every 100
                    // ms until the fade ends.
                    character.startFade(this.scriptData.getLabel(arg1), arg2);
                    this.waitingForAnim = true;
                    scheduleStep(100);
                    handled = false;
                    break;
                case 163:
                    character.setSecondaryMotion(arg1);
                    break;
                case 164:
                    character.setPrimaryMotion(arg1);
                    break;
                case 165:
                    // Only arg1 == 2 selects 0.85; any other value selects 0.5.
                    if (arg1 == 2) {
                        character.setLipSync(0.85f);
                    } else {
                        character.setLipSync(0.5f);
                    }
                    break;
                case 175:
                    // Sets the fade direction and then waits just like opcode 161.
                    character.setFadeDirection(arg1);
                    this.waitingForAnim = true;
                    scheduleStep(100);
                    handled = false;
                    break;
                case 177:
                    // The string at arg1 plus ".mp3" is the file name; arg2 == 1 passes true to
                    // playSe.
                    String seFile = String.valueOf(this.scriptData.getString(arg1)) + ".mp3";
                    this.activity.uiController.playSe(seFile, arg2 == 1);
                    break;
                case 178:
                    this.activity.uiController.stopSe();
                    break;
                case 193:
                    // The string at arg1 is wrapped in "BGM/" and ".mp3", so "x" plays
                    // "BGM/x.mp3".
                    String bgm = "BGM/" + this.scriptData.getString(arg1) + ".mp3";
                    this.activity.isInitFailed();
                    this.activity.uiController.playBgm(bgm);
                    break;
                case 194:
                    this.activity.uiController.stopBgm();
                    break;
                case 209:
                    this.skipRequested = false;
                    break;
                case 210:
                    // Opcodes 210 to 213 act only when arg1 is exactly 1; any other value leaves
                    // their flag untouched.
                    if (arg1 == 1) {
                        this.activity.lockInput();
                    }
                    break;
                case 211:
                    if (arg1 == 1) {
                        this.blocked = true;
                    }
                    break;
                case 212:
                    if (arg1 == 1) {
                        this.pressed = false;
                    }
                    break;
                case 213:
                    if (arg1 == 1) {
                        this.endingMode = true;
                    }
                    break;
                default:
                    // Any unlisted opcode stops the loop without scheduling another pass.
                    handled = false;
                    break;
            }
        } while (handled);
    }

    /**
     * Needs params loaded by opcode 32 or 37 and a non-empty value at index. The last character
     * picks the choice: "q3A" gives "A", while "q3" gives "". The answer also hides a touch-part
     * choice.
     */
    public final void chooseOption(int index) {
        this.messageShown = false;
        this.currentValue = this.params.get(index).getValue();
        int len = this.currentValue.length();
        String lastChar = this.currentValue.substring(len - 1, len);
        if (lastChar.equals("A")) {
            this.choice = "A";
        } else if (lastChar.equals("B")) {
            this.choice = "B";
        } else {
            this.choice = "";
        }
    }

    public final void addNamedArea(String name, RectF rect) {
        this.namedAreas.put(name, rect);
    }

    public final void setSkipRequested(boolean requested) {
        this.skipRequested = requested;
    }

    /**
     * Returns false only when the tap matched no action and nothing was pressed; the pressed check
     * must come after the action checks so that any other tap can release it.
     */
    public final boolean onTouch(float x, float y) {
        boolean hit = true;
        int action = this.activity.screenController.gameView.hitTest(x, y);
        // Action 2 switches autoMode and plays sound effect 2 when turning it off or 0 when
        // turning it on; it is ignored after the dialog has opened or when blocked is set.
        if (action == 2 && !this.pressed) {
            if (this.canTap && !this.blocked) {
                if (this.autoMode) {
                    this.activity.uiController.playSe(2, false);
                    this.autoMode = false;
                } else {
                    this.activity.uiController.playSe(0, false);
                    this.autoMode = true;
                }
            }
        } else if (action == 3 && !this.pressed) {
            // Action 3 opens the settings dialog outside the tutorial phase and clears canTap so
            // that it cannot open again until enableTap.
            if (!this.activity.isPhase(GamePhase.PHASE_TUTORIAL) && !this.blocked && this.canTap) {
                this.canTap = false;
                this.activity.uiController.playSe(0, false);
                this.activity.connectivityChecker.showTalkSettingDialog();
            }
        } else if (action == 1 && !this.messageShown) {
            // Action 1 toggles pressed only in auto mode; in ending mode a press is undone at
            // once, so pressed stays false.
            if (this.autoMode && !this.blocked) {
                if (this.pressed) {
                    this.pressed = false;
                } else {
                    this.pressed = true;
                    if (this.endingMode) {
                        this.pressed = false;
                    }
                }
                this.activity.uiController.playSe(0, false);
            }
        } else if (this.pressed) {
            this.pressed = false;
            this.activity.uiController.playSe(0, false);
        } else {
            // A miss counts only when no animation or scene wait is running.
            if (!this.waitingForAnim && !this.waitingForScene) {
                this.touchMissed = true;
            }
            hit = false;
        }
        return hit;
    }

    /**
     * Returns the compiler's load result; the flags are reset even when loading fails.
     */
    public final boolean loadScript(String name) {
        this.scriptName = name;
        resetState();
        return this.scriptData.loadScript(name);
    }

    public final void clearDeferred() {
        this.deferred = false;
        this.pause = false;
    }

    /**
     * messageShown is read before loadScript resets it, so a script left while its touch-part
     * choice was showing does not defer the next. A deferred frame does not schedule its first
     * step here.
     */
    public final void loadFrame(String name) {
        this.activity.uiController.stopVoice();
        if (!this.messageShown) {
            this.deferred = true;
        }
        loadScript(name);
        this.activity.soundPlayer.setEnabled(false);
        this.activity.soundPlayer.stopMotion();
        this.activity.soundPlayer.reset();
        this.autoMode = true;
        blocked = false;
        clearPendingAction();
        this.activity.screenController.gameView.queueMessage("", "", 2);
        if (!this.deferred) {
            scheduleStep(0);
        }
        setState(0);
        this.activity.unlockInput();
    }

    /**
     * A second rect with the same id replaces the first; the method always returns true.
     */
    public final boolean addArea(String id, RectF rect) {
        areas.containsKey(id);
        areas.put(id, rect);
        return true;
    }

    public final RectF getArea(String id) {
        return areas.get(id);
    }

    public final void clearPaused() {
        this.pause = false;
    }

    /**
     * Opcodes 32 and 37 clear these areas, so a lookup returns null until addNamedArea registers
     * them again.
     */
    public final RectF findArea(String name) {
        return this.namedAreas.get(name);
    }

    /**
     * Each line is written as speaker, a space and the text, followed by a blank line; every "##"
     * is removed and the pieces are joined with no gap, so "Hi##there" gives "Hithere".
     */
    public final String getTextLog() {
        String log = "";
        for (int i = 0; i <= this.num; i++) {
            String[] entry = speakerAndText(i);
            log = String.valueOf(log) + entry[0] + " ";
            if (entry[1].indexOf("##") >= 0) {
                StringBuffer text = new StringBuffer(entry[1]);
                do {
                    int pos = text.indexOf("##");
                    log = String.valueOf(log) + text.substring(0, pos);
                    text.delete(0, pos + 2);
                } while (text.indexOf("##") >= 0);
                log = String.valueOf(log) + text + "\n\n";
            } else {
                log = String.valueOf(log) + entry[1] + "\n\n";
            }
        }
        return log;
    }

    public final String getChoice() {
        return this.choice == null ? "" : this.choice;
    }

    /**
     * The "mtn" value picks the motion by its number after one leading character, counted from 1:
     * "M3" gives index 2, and a missing value defaults to "M1", which gives 0.
     */
    public final void playMotion(String imageKey) {
        HashMap<String, String> item = this.activity.accountManager.getTapMap(imageKey);
        if (item != null) {
            String imgPath = item.get("file");
            String mtnId = item.get("mtn");
            if (mtnId == null || mtnId.length() == 0) {
                mtnId = "M1";
            }
            int motionId = Integer.decode(mtnId.substring(1)).intValue() - 1;
            this.activity.soundPlayer.setSecondaryMotion(motionId);
            this.activity.uiController.playVoice(imgPath);
        }
    }

    public final void clearChoice() {
        this.choice = "";
    }

    public final boolean hasArea(String name) {
        return this.namedAreas.get(name) != null;
    }

    public final boolean isParamsLoaded() {
        return this.paramsLoaded;
    }

    public final boolean isPressed() {
        return this.pressed;
    }

    /**
     * Reads the flag and clears it, so each missed tap is reported once.
     */
    public final boolean consumeTouchMissed() {
        boolean missed = this.touchMissed;
        this.touchMissed = false;
        return missed;
    }

    public final boolean isSkipRequested() {
        return this.skipRequested;
    }

    public final boolean isDeferred() {
        return this.deferred;
    }

    public final boolean isPaused() {
        return this.pause;
    }

    public final void clearSpecialMode() {
        this.specialMode = false;
    }

    public final int getTutorialCount() {
        return this.tutorialCount;
    }

    public final boolean isAutoMode() {
        return this.autoMode;
    }

    public final boolean canTap() {
        return this.canTap;
    }

    public final void incrementTutorialCount() {
        this.tutorialCount++;
    }

    public final boolean isMessageShown() {
        return this.messageShown;
    }

    public final List getParams() {
        return this.params;
    }

    public final void enableTap() {
        this.canTap = true;
    }

    public final boolean isPendingAction() {
        return this.pendingAction;
    }

    /**
     * Also drops any missed tap, so a tap made before this point does not count afterwards.
     */
    public final void clearPendingAction() {
        this.pendingAction = false;
        this.touchMissed = false;
    }

    public final boolean isSpecialMode() {
        return this.specialMode;
    }

    public final void clearPressed() {
        this.pressed = false;
    }

    public final void setPaused() {
        this.pause = true;
    }

    public final String getCurrentValue() {
        return this.currentValue;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * loadFrame sets this back to 0, which ends the tutorial's first-girl state of 5.
     */
    public final void setState(int state) {
        this.state = state;
    }
}

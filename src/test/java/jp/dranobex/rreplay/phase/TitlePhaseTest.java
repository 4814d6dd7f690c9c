package jp.dranobex.rreplay.phase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;

import com.tallerex.dranobex.sdk.android.PlatformSession;
import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The title from a started MainActivity: its art, the signed-in state, and where the start part leads. */
@RunWith(RobolectricTestRunner.class)
public class TitlePhaseTest {
    @Before
    public void startThePlatformStandIn() throws Exception {
        PlatformSession.start();
    }

    /** The title as the player reaches it; its start part is the given part of the title art, and is tapped. */
    private static PlayerDriver tapStartPart(RectF part) throws Exception {
        PlayerDriver player = new PlayerDriver();
        player.toTitle();
        RectF start = player.activity.gameView.getArea("titlePartsStartDst");
        float scale = player.renderer.viewRect.c / LayoutRects.tableFrame.width();
        assertEquals(part.width() * scale, start.width(), 0.01f);
        player.tap(start, 0);
        return player;
    }

    @Test
    public void signedOutTheStartPartOpensThePlatformSignIn() throws Exception {
        // Signed out, the start part is the description part.
        PlayerDriver player = tapStartPart(LayoutRects.descFrame);
        Intent signIn = shadowOf(player.activity).getNextStartedActivity();
        assertEquals(BsmoLoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("cantClose", false));
        assertEquals(GamePhase.PHASE_TITLE, player.activity.phaseManager.getCurrentPhaseType());
    }

    @Test
    public void signedInTheStartPartGoesToTheTutorialWhileItIsPending() throws Exception {
        PlatformSession.saveSignedIn("1001", "Hanako");
        PlayerDriver player = tapStartPart(LayoutRects.subtitleFrame);
        assertEquals(GamePhase.PHASE_TUTORIAL, player.activity.phaseManager.getCurrentPhaseType());
    }
}

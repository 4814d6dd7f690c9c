package launch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.dranobex.rreplay.phase.PlayerDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.PlatformServer;
import standin.RewardsServer;
import standin.StandIn;

/**
 * The README's start command, not part of the test run: starts a screen under Robolectric, prints
 * its view tree and writes a screenshot PNG to target/launch/. Run by name:
 * mvn -q test -Dtest=Launch -Dlaunch=game (the game, MainActivity) or -Dlaunch=sdktest (the offer
 * wall's SDK test screen). The platform and rewards stand-ins run in the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        StandIn front = StandIn.start(0).useAsProxy();
        PlatformServer.register(front);
        RewardsServer.register(front);
        if ("sdktest".equals(System.getProperty("launch", "game"))) {
            com.example.content_sdk_test.MainActivity sdk = Robolectric.buildActivity(com.example.content_sdk_test.MainActivity.class).setup().get();
            com.example.content_sdk_test.MainActivityTest.report(sdk);
            show(sdk, "sdktest");
        } else {
            game();
        }
        front.stop();
    }

    /**
     * The game from its start: the splash's first logo once it has faded in, then on to the title
     * as a player does (PlayerDriver taps through the splash and does the GL thread's part of the
     * title with a no-op GL10; GL content is not in the screenshot).
     */
    private void game() throws Exception {
        PlayerDriver player = new PlayerDriver();
        long end = System.currentTimeMillis() + 1500;
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < player.activity.getRootLayout().getChildCount(); i++) {
                player.activity.getRootLayout().getChildAt(i).draw(canvas);
            }
            Thread.sleep(11);
            PlayerDriver.idle();
        }
        show(player.activity, "game-splash");
        player.toTitle();
        System.out.println("=== phase " + player.activity.phaseManager.getCurrentPhaseType() + ", title start part "
                + player.activity.gameView.getArea("titlePartsStartDst") + ", signed in "
                + player.activity.getSettings().isLoggedIn());
        show(player.activity, "game-title");
    }

    /** Prints the view tree and writes the screen to target/launch/NAME.png. */
    void show(Activity activity, String name) throws Exception {
        PlayerDriver.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + name + ": " + activity.getClass().getName());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/launch/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("=== screenshot: " + out.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        String id = view.getId() > 0 ? " #" + idName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + view.getClass().getSimpleName() + id + " [" + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + "]" + shown + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        // Ids set in code (ScreenLayout's 13, 14, 21, …) are not resources.
        return (view.getId() >>> 24) == 0 ? String.valueOf(view.getId()) : view.getResources().getResourceEntryName(view.getId());
    }
}

package stubs.pos;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import dst.net.droid.MainActivity;
import dst.net.droid.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN runner, not part of the app: starts the POS stand-in on 127.0.0.1:8081 (the app's
 * address when nothing is configured), then MainActivity under Robolectric against it, and prints
 * what the first screen shows. Run from the project root (see README.md).
 */
public class RunApp {

    public static void main(String[] args) throws Exception {
        HttpServer server = PosServer.start(8081, null);
        System.out.println("POS stand-in listening on http://127.0.0.1:8081" + PosServer.BASE);
        Result result = new JUnitCore().run(FirstScreen.class);
        server.stop(0);
        for (Failure f : result.getFailures())
            System.out.println("Failed: " + f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** MainActivity as the launcher starts it; waits for its start-up task and prints the screen. */
    @RunWith(RobolectricTestRunner.class)
    public static class FirstScreen {

        @Test
        public void start() throws InterruptedException {
            MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView state = act.findViewById(R.id.textViewMainState);
            long end = System.currentTimeMillis() + 30000;
            while (state.getVisibility() != View.VISIBLE) {
                if (System.currentTimeMillis() > end) throw new AssertionError("start-up did not finish in 30 s");
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            TextView version = act.findViewById(R.id.textViewMainVersion);
            System.out.println();
            System.out.println("First screen of MainActivity:");
            System.out.println("  state:   " + state.getText());
            System.out.println("  version: " + version.getText());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog:  " + shadowOf(dialog).getTitle());
                System.out.println("           " + shadowOf(dialog).getMessage());
            }
            System.out.println();
        }
    }
}

/*
 * Checks MainActivity's start-up against the scripted server: the no-connection state, the
 * reconnect countdown and its switch between addresses, and the data a good start loads. It also
 * checks which dialog each StartApplication answer selects. Tests advance Robolectric's main
 * looper clock with idleFor, so the countdown runs out without real waiting.
 */
package dst.net.droid;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void startWithNoServerShowsNoConnection() throws Exception {
        // Nothing listens on this port, so the start fails and Start stays disabled.
        setServerAddress("127.0.0.1", freePort());
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = act.findViewById(R.id.textViewMainState);
        waitFor(() -> act.getString(R.string.MainActivityNoConnect).equals(state.getText().toString()));
        assertFalse(((Button) act.findViewById(R.id.btnStart)).isEnabled());
    }

    @Test
    public void failedStartCountsDownAndReconnectsOnTheOtherAddress() {
        serveStartUp();
        // Without its reply the first start fails. The reply is kept so it can be put back for the
        // retry.
        String licensed = replies.remove("StartApplication");
        // PanicMode is read before the failure so the assertion can check that it flipped,
        // whichever value it started with.
        boolean panic = Parameters.PanicMode;
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView recon = act.findViewById(R.id.textReconn);
        waitFor(() -> recon.getText().toString().startsWith(act.getString(R.string.Reconnect)));
        assertEquals(View.VISIBLE, recon.getVisibility());
        assertEquals("switches between the main and the backup address", !panic, Parameters.PanicMode);

        replies.put("StartApplication", licensed);
        // Seven seconds on the paused main looper let the countdown run out and the retry begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Button start = act.findViewById(R.id.btnStart);
        waitFor(start::isEnabled);
        assertEquals(2, requests("StartApplication").size());
        assertEquals(View.INVISIBLE, recon.getVisibility());
    }

    @Test
    public void closedScreenStopsItsReconnectCountdown() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TextView recon = screen.get().findViewById(R.id.textReconn);
        waitFor(() -> recon.getText().toString().startsWith(screen.get().getString(R.string.Reconnect)));
        // Destroying the screen must cancel its countdown, so after the same seven seconds only
        // the first request is recorded.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("no new load for the closed screen", 1, requests("StartApplication").size());
    }

    @Test
    public void startUpLoadsConfigurationCatalogueAndCurrencies() {
        serveStartUp();
        MainActivity act = startApp();

        assertEquals(act.getString(R.string.MainActivityConnect),
                ((TextView) act.findViewById(R.id.textViewMainState)).getText().toString());
        assertTrue(((Button) act.findViewById(R.id.btnConfig)).isEnabled());
        assertTrue(((Button) act.findViewById(R.id.btnDisconnect)).isEnabled());
        RecordedRequest start = requests("StartApplication").get(0);
        assertEquals("POST", start.getMethod());
        // The start request is a POST whose JSON body carries the app version.
        assertTrue(start.getBody().readUtf8().contains("\"versionapk\":\"1\""));
        assertEquals("Starter", Parameters.ECDinnerPassNames[0]);
        assertTrue(Parameters.TCAccessMode);
        // Article 3 can only be found if the loader walked into the sub-folder.
        assertNotNull("the sub-folder is walked", Parameters.ItemNormal.GetArticle(3));
        assertEquals(2, Parameters.CurrencyList.size());
        assertNotNull(Employee.EmployeeImageMap.get(2));
    }

    @Test
    public void startApplicationAnswersLicenceAndUpdates() {
        serveStartUp();
        // An answer of 0 refuses with the licence dialog and loads nothing more. An answer of -1
        // demands an update. An answer of 2 only offers one, and start-up completes.
        replies.put("StartApplication", "0");
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> refused.getString(R.string.LicenseMax).equals(dialogMessage()));
        assertFalse(((Button) refused.findViewById(R.id.btnStart)).isEnabled());
        assertTrue(requests("ReadConfiguration").isEmpty());

        replies.put("StartApplication", "-1");
        MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> old.getString(R.string.UpdateRequired).equals(dialogMessage()));

        replies.put("StartApplication", "2");
        MainActivity update = startApp();
        waitFor(() -> update.getString(R.string.UpdateAvailable).equals(dialogMessage()));
    }
}

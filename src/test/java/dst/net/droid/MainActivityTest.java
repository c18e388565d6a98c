package dst.net.droid;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;

public class MainActivityTest extends AppTest {

    @Test
    public void startWithNoServerShowsNoConnection() throws Exception {
        setServerAddress("127.0.0.1", freePort());
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = act.findViewById(R.id.textViewMainState);
        waitFor(() -> act.getString(R.string.MainActivityNoConnect).equals(state.getText().toString()));
        assertFalse(((Button) act.findViewById(R.id.btnStart)).isEnabled());
    }
}

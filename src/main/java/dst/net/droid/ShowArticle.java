/*
 * Shows an article screen whose only control is a back button that closes it; rotation follows the
 * sensor unless VerticalMode is set.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ShowArticle extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showarticle);

        // When VerticalMode is set, no orientation is requested here.
        if (!Parameters.VerticalMode)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        Button buttonArticleBack = findViewById(R.id.buttonArticleBack);
        buttonArticleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

// Stand-in for androidx.preference.PreferenceManager (androidx.preference is not on the registries
// reachable here). It hands on to the platform's android.preference.PreferenceManager, which keeps
// the same default preferences file.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceManager {

    private PreferenceManager() {
    }

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}

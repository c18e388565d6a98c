/*
 * Declares an Activity subclass with no members, so every behaviour comes from Activity.
 */
package dst.net.droid;

import android.app.Activity;

public class AskTableChangeAct  extends  Activity {
}

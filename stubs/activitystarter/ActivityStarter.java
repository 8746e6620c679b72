// Stand-in for ActivityStarter (not served here): fill copies an activity's intent extras into
// its @Arg fields through the starter class generated for it. No class of the app has @Arg, so
// no starter is generated and there is nothing to fill.
package activitystarter;

import android.app.Activity;

public final class ActivityStarter {
    private ActivityStarter() {}

    public static void fill(Activity activity) {
    }
}

package imox.condo.app.other;

import android.app.Application;
import android.content.Context;

/**
 * The application class. It keeps the application context for code that has no Activity at hand,
 * and counts started activities so BaseActivity can tell when the app goes to the background.
 */
public class CondoApp extends Application {

    private static Context mContext;

    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }

    public static void activityStarted() {
        startedActivities++;
    }

    public static void activityStopped() {
        if (startedActivities > 0) startedActivities--;
    }

    /**
     * True when no activity is started.
     */
    public static boolean isApplicationOnBackground() {
        return startedActivities == 0;
    }
}

package me.jessyan.autosize;

import android.app.Activity;

/**
 * Stand-in for AutoSizeConfig of the AndroidAutoSize library (me.jessyan:autosize), which no
 * repository serves. It keeps only the switch MainActivity turns: restart() turns screen
 * adaptation on, stop(Activity) turns it off. It scales nothing.
 */
public class AutoSizeConfig {

    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    private boolean isStop;

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    public void restart() {
        isStop = false;
    }

    /**
     * The activity is ignored here; AndroidAutoSize's stop also cancels adaptation on that
     * activity.
     */
    public void stop(Activity activity) {
        isStop = true;
    }
}

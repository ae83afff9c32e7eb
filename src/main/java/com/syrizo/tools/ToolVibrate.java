package com.syrizo.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * 振动提示
 */
public class ToolVibrate {
    public static void vibrateOnce(Activity activity, int ms) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(ms);
    }
}

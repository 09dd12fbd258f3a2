/*
 * Converts between dp and pixels using the app's screen density, and gives the default display.
 */
package com.ixleno.gra.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.WindowManager;

import com.ixleno.gra.app.App;

public class UtilDisplay {
    static String TAG = "UtilDisplay";

    public static Display getDisplay() {
        WindowManager wm = (WindowManager) App.me.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();

    }

    public static float DpToPixel( float dp) {
        Resources r = App.me.getResources();
        // The factor is dots per inch over 160, so at 480 dpi 10 dp is 30 pixels; PixelsToDp
        // divides by the same factor.
        return dp * (r.getDisplayMetrics().densityDpi / 160f);
    }

    public static float PixelsToDp(float pixels) {
        Resources r = App.me.getResources();
        return pixels / ( r.getDisplayMetrics().densityDpi / 160f);

    }
}

/*
 * Static helpers over the default display: getMetrics gives the area the app gets, getRealMetrics
 * gives the whole panel, and the difference between them decides whether a navigation bar is
 * present. Bar sizes come from the platform's own dimension resources.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen sizes in pixels, read from the display and the system's dimensions.
 */
public class ScreenUtils {
    private static Display display(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private static DisplayMetrics metrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        display(context).getMetrics(metrics);
        return metrics;
    }

    private static DisplayMetrics realMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        display(context).getRealMetrics(metrics);
        return metrics;
    }

    /**
     * getIdentifier returns 0 when the platform has no such resource, and the helper then returns
     * 0.
     */
    private static int systemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static float getDensity(Context context) {
        return metrics(context).density;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which becomes 5.
        return (int) (dp * getDensity(context) + 0.5f);
    }

    /** The width the system bars take beside the app's area. */
    public static int getExtraWidth(Context context) {
        // Example: a landscape panel 1920 wide with 1794 given to the app leaves 126 for a bar at
        // the side.
        return realMetrics(context).widthPixels - getScreenWidth(context);
    }

    /** The height the system bars take below the app's area. */
    public static int getExtraHeight(Context context) {
        return realMetrics(context).heightPixels - getScreenHeight(context);
    }

    public static boolean hasNavigationBar(Context context) {
        // Any gap counts, so a bar at the side in landscape is found as well as one at the bottom.
        return getExtraWidth(context) > 0 || getExtraHeight(context) > 0;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        // Returns 0 when no gap is found, even if the platform defines the dimension.
        return hasNavigationBar(context) ? systemDimension(context, "navigation_bar_height") : 0;
    }

    public static int getNavigationBarWidth(Context context) {
        return hasNavigationBar(context) ? systemDimension(context, "navigation_bar_width") : 0;
    }
}

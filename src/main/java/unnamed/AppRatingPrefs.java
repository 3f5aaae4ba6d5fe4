/*
 * Keeps two values in the "app_rating" preferences file: a status that the main screen reads, and
 * a rated flag that, once set, stops refreshRatingStatus from raising the status again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The rating status: 1 asks for a rating on the main screen. Once the app is rated it is never
 * asked again.
 */
public class AppRatingPrefs {
    private static final String FILE = "app_rating";
    private static final String STATUS = "rating_status";
    private static final String RATED = "rated";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void refreshRatingStatus(Context context) {
        if (!prefs(context).getBoolean(RATED, false)) {
            // commit writes synchronously on the calling thread.
            prefs(context).edit().putInt(STATUS, 1).commit();
        }
    }

    public static int getRatingStatus(Context context) {
        // 0 until refreshRatingStatus has run once, and 0 again after markRated.
        return prefs(context).getInt(STATUS, 0);
    }

    public static void markRated(Context context) {
        prefs(context).edit().putBoolean(RATED, true).putInt(STATUS, 0).commit();
    }
}

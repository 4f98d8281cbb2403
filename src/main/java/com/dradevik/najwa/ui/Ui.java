/*
 * Static helpers the activities share. They choose the theme from a stored preference and the
 * system night mode, and load a bundled font and apply it down a view tree. They also convert dp
 * to pixels and format times, day labels and file sizes, with Arabic labels. The font is loaded at
 * most once per process and kept in static fields.
 */
package com.dradevik.najwa.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import com.dradevik.najwa.R;
import com.dradevik.najwa.app.NajwaApp;
import com.dradevik.najwa.app.Prefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Shared UI helpers. */
public final class Ui {

    private Ui() {}

    /** Pick the theme before {@code setContentView}. */
    public static void applyTheme(Activity a) {
        int mode = NajwaApp.mesh(a).prefs().themeMode();
        boolean system = (a.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // Mode 2 forces dark, mode 1 forces light, and any other value follows the system. For
        // example, mode 0 on a device in night mode gives the dark theme.
        boolean dark = mode == Prefs.THEME_DARK || (mode != Prefs.THEME_LIGHT && system);
        a.setTheme(dark ? R.style.Theme_Najwa_Dark : R.style.Theme_Najwa_Light);
    }

    private static boolean fontTried;
    private static android.graphics.Typeface cached;

    /** The bundled Cairo Arabic font, or the built-in sans if the asset is missing. */
    public static android.graphics.Typeface font(Context c) {
        // Only the first call tries the asset. After a failure the sans fallback is kept, and the
        // asset is not retried.
        if (!fontTried) {
            fontTried = true;
            try {
                cached = android.graphics.Typeface.createFromAsset(
                        c.getAssets(), "Cairo.ttf");
            } catch (Throwable t) {
                cached = android.graphics.Typeface.SANS_SERIF;
            }
        }
        return cached != null ? cached : android.graphics.Typeface.SANS_SERIF;
    }

    /** Apply the Arabic font to inflated views (keeps each one's own style). */
    public static void applyFont(View root) {
        if (root == null) return;
        final android.graphics.Typeface f = font(root.getContext());
        if (root instanceof android.widget.TextView) {
            android.widget.TextView tv = (android.widget.TextView) root;
            // Keeps each view's bold or italic style, using NORMAL when it has no typeface.
            int style = tv.getTypeface() == null ? android.graphics.Typeface.NORMAL : tv.getTypeface().getStyle();
            tv.setTypeface(f, style);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) root;
            // Recurses through every descendant, so calling it on the decor view restyles the
            // whole inflated layout.
            for (int i = 0; i < vg.getChildCount(); i++) applyFont(vg.getChildAt(i));
        }
    }

    public static int dp(Context c, float v) {
        // The result is truncated toward zero: 6 dp at density 2.625 is 15.75 px, returned as 15.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    /**
     * Formats hours and minutes in 24-hour form in the default time zone, for example 14:05.
     */
    public static String time(long ms) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
    }

    /** Arabic calendar label for a message time. */
    public static String dayLabel(long ms) {
        long now = System.currentTimeMillis();
        SimpleDateFormat sameYear = new SimpleDateFormat("d MMM", new Locale("ar"));
        // Yesterday is taken as the calendar day of exactly 24 hours before now; older times get
        // day and month names in Arabic, and the year too when it is not this year's.
        if (sameDay(ms, now)) return "اليوم";
        if (sameDay(ms, now - 86400000L)) return "أمس";
        SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.US);
        if (!year.format(new Date(ms)).equals(year.format(new Date(now))))
            return new SimpleDateFormat("d MMM yyyy", new Locale("ar")).format(new Date(ms));
        return sameYear.format(new Date(ms));
    }

    private static boolean sameDay(long a, long b) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Two times count as the same day when their yyyyMMdd strings match in the default time
        // zone.
        return f.format(new Date(a)).equals(f.format(new Date(b)));
    }

    public static String size(long bytes) {
        if (bytes < 1024) return bytes + " بايت";
        // For example, 1536 bytes rounds to 2 in the kilobyte label, 1,572,864 bytes shows as 1.5
        // in the megabyte label, and anything under 1024 is a plain byte count.
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.0f كيلوبايت", bytes / 1024.0);
        return String.format(Locale.US, "%.1f ميجابايت", bytes / (1024.0 * 1024.0));
    }

    /** Apply the app font to an input field. */
    public static void styleInput(EditText e) {
        e.setTypeface(font(e.getContext()));
    }
}

/*
 * STAND-IN for the phone that runs the app: Robolectric hosts it. It starts ui.MainActivity through
 * the manifest's NajwaApp, keeps the mesh running on real sockets, and lets the main looper's
 * clock follow the wall clock, printing the texts on screen whenever they change. It runs for
 * -Dnajwa.runSeconds (default: until stopped). Start: mvn -q test -Dtest=AppHost
 */
package com.dradevik.najwa.stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dradevik.najwa.app.NajwaApp;
import com.dradevik.najwa.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws InterruptedException {
        AndroidKeyStoreStandIn.install();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long seconds = Long.getLong("najwa.runSeconds", Long.MAX_VALUE);
        String shown = "";
        for (long i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            StringBuilder sb = new StringBuilder();
            texts(main.getWindow().getDecorView(), sb);
            if (!sb.toString().equals(shown)) {
                shown = sb.toString();
                System.out.println("---- screen ----\n" + shown);
            }
        }
        NajwaApp.mesh(main).stop();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++)
                texts(list.getAdapter().getView(i, null, list), sb);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}

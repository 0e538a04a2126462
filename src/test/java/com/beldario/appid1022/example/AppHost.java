/*
 * Each activity is built with its intent, and the main looper is idled in short steps. This goes
 * on until the activity finishes, starts another, or its time runs out. The screen's visible texts
 * are then printed, and the run follows the intent it started. The chain ends after ten screens,
 * when no activity was started, when the intent names no component, or when the class is not
 * found.
 */
package com.beldario.appid1022.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.appid1022.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts the app under Robolectric as Android would: the launcher intent (or, with -Dlink=..., a
 * VIEW intent carrying that link) starts SplashActivity, and each activity the app starts next
 * is started in its turn. For every screen it prints the name and the texts shown. Not a test
 * (surefire runs it only when named):
 * mvn -q -B test -Dtest=AppHost -Dlink=geo:55.75,37.61 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // Runtime permissions granted at install, as "adb install -g" grants them.
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);

        // An unset link property gives the empty default, which selects the launcher intent.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Setting the class makes both intents explicit, so even a VIEW link goes to
        // SplashActivity.
        intent.setClass(app, SplashActivity.class);

        // Ten screens at most, so screens that keep starting each other still end the run. intent
        // is null once a screen started nothing.
        for (int screens = 0; intent != null && screens < 10; screens++) {
            // An implicit intent, such as a store or browser link, names no class here, so it is
            // printed as leaving the app.
            if (intent.getComponent() == null) {
                System.out.println("-> leaves the app: " + intent.getAction() + " " + intent.getDataString());
                return;
            }
            Class<? extends Activity> screen;
            try {
                screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("-> no such screen: " + intent.getComponent().getClassName());
                return;
            }
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // The splash waits for its server check (a background request, 7 s timeouts).
            long deadline = System.currentTimeMillis() + (activity instanceof SplashActivity ? 25000 : 1000);
            // Each wait ends on the deadline, on finish, or on a queued start. The SplashActivity
            // gets 25 s, more than its 7 s timeouts need, and other screens get 1 s.
            // peekNextStartedActivity leaves the intent queued for getNextStartedActivity below.
            while (System.currentTimeMillis() < deadline && !activity.isFinishing()
                    && shadowApp.peekNextStartedActivity() == null) {
                // The sleep lets background requests progress. idle then runs whatever they posted
                // to the main looper.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== " + screen.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            printTexts(activity.getWindow().getDecorView());
            // Takes the next started intent. A null intent ends the loop on the next check.
            intent = shadowApp.getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so returning here skips a
        // hidden group's whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Only non-empty texts are printed. A TextView subclass that is also a ViewGroup is still
        // walked below.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

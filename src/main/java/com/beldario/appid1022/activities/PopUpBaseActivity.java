/*
 * Shows one overlay on the map screen after each resume: either the rating prompt
 * (SetMarkFragment) or a promotional popup (PopUpFragment). Both are created in onCreate with
 * primaryColor, and the start count in sub_activity_counter picks between them 500 ms after
 * onResume. Either one is added to map_frame_container on the back stack and blocks the map.
 * Closing it refreshes the connection state, disables the map when a saved-path file exists, and
 * pops the entry. A rating answer stores 1 under is_need_ask_rate_app, so later starts no longer
 * choose the prompt.
 */
package com.beldario.appid1022.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.beldario.appid1022.R;
import com.beldario.appid1022.fragment.PopUpFragment;
import com.beldario.appid1022.fragment.SetMarkFragment;
import com.beldario.appid1022.listeners.ProgressListener;
import com.beldario.appid1022.listeners.VoiceListener;

import java.io.File;

public abstract class PopUpBaseActivity extends PreferencesBaseActivity implements ProgressListener, VoiceListener{

    /**
     * Preference key; when its boolean is true, showPopUp adds nothing.
     */
    public static String popUpDontShowKey = "is_pop_up_dont_show";
    private SetMarkFragment setMarkFragment;
    /**
     * Created once per onCreate and reused, so isAdded can tell whether it is already on screen.
     */
    private Fragment popUpFragment;

    private int subActivityCounter;
    private int needRateAskCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMarkFragment = SetMarkFragment.newInstance(primaryColor);
        popUpFragment = PopUpFragment.newInstance(primaryColor);

        // The incremented count drives the every-seventh-start check in showPopUpIfEligible.
        subActivityCounter = PreferencesBaseActivity.loadIntPreferences("sub_activity_counter");
        // Read once per create; it stays 0 until onLowRating or onHighRating saves 1.
        needRateAskCounter = PreferencesBaseActivity.loadIntPreferences("is_need_ask_rate_app");
        subActivityCounter++;

        PreferencesBaseActivity.saveIntPreferences("sub_activity_counter", subActivityCounter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PopUpActivity", "onResume");

        // When popups are not allowed, the shown flag is set up front, so the delayed check below
        // does nothing.
        if (!isPopUpAllowed()) {
            isPopUpShown = true;
        }

        // The choice is made 500 ms later, and readiness and map loading are checked at that
        // moment, not now.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showPopUpIfEligible();
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A popup still visible when the screen pauses is closed as not by the user, so no
        // popup_close event is logged, but its entry is still popped.
        if (popUpFragment != null && popUpFragment.isVisible()) {
            onPopUpClosed(false);
        }
    }

    private void showPopUpIfEligible() {
        if (!isPopUpShown && isActivityReady() && isMapLoaded()) {
            // every 7th start asks for a rating until it has been asked once
            if (needRateAskCounter == 0 &&
                    (subActivityCounter % 7) == 0 &&
                    appHelper.isInternetAvailable() &&
                    mapView.isMapReady()) {
                // For example, a count of 14 with no rating asked yet, internet available and a
                // ready map opens the prompt; 15, or any failed condition, falls through to
                // showPopUp.
                Log.d("PopUpActivity", "openSetMarkFragment");
                showSetMarkFragment();
            } else {
                showPopUp();
            }
        }
    }

    private void showPopUp() {
        Log.d("PopUpActivity", "showPopUpActivity");
        boolean popUpDontShow = PreferencesBaseActivity.loadBooleanPreferences(popUpDontShowKey);
        boolean internetAvailable = appHelper.isInternetAvailable();
        int accessOfflineMapStatus = PreferencesBaseActivity.loadIntPreferences("offline_map_access");

        // All six conditions must hold, and the flag is set before the add so a repeated call adds
        // nothing.
        if (!popUpDontShow && !isPopUpShown && internetAvailable && (accessOfflineMapStatus == 0) && popUpFragment != null && !popUpFragment.isAdded()) {
            isPopUpShown = true;
            showPopUpFragment();
        }
    }

    private void showSetMarkFragment() {
        // The event is logged before the checks, so it is counted even when nothing is added.
        analytics.logEvent("openSetMarkFragment", new Bundle());

        if (setMarkFragment == null || setMarkFragment.isAdded()) {
            return;
        }
        try {
            // The flag is set and the map is blocked before the commit; if the commit throws
            // IllegalStateException, onRateLater runs as if the user had postponed.
            isPopUpShown = true;
            mapView.setBlocked(true);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.map_frame_container, setMarkFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e("PopUpActivity", "" + e.getMessage());
            onRateLater();
        }
    }

    private void showPopUpFragment() {
        analytics.logEvent("popup_open", new Bundle());
        // The map stays blocked while the popup is on top; its back-stack entry lets Back remove
        // it.
        mapView.setBlocked(true);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.map_frame_container, popUpFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onPopUpClosed(boolean byUser) {
        // One back-stack entry is popped on every close, but the popup_close event is logged only
        // for a close by the user.
        hidePopUp();
        if (byUser) {
            analytics.logEvent("popup_close", new Bundle());
        }
        fragmentManager.popBackStack();
    }

    private void hidePopUp() {
        handleConnectivityChange();
        String savedPath = getSavedPath();
        // After the connection state is refreshed, the map is disabled if a file exists at
        // getSavedPath().
        if (new File(savedPath).exists()) {
            mapView.setMapEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // A visible popup is logged as closed and cleaned up here, and the back press itself then
        // goes to the superclass.
        if (popUpFragment != null && popUpFragment.isVisible()) {
            analytics.logEvent("popup_close", new Bundle());
            hidePopUp();
        }
        super.onBackPressed();
    }

    @Override
    public void onRateLater() {
        handleConnectivityChange();
        String savedPath = getSavedPath();
        if (new File(savedPath).exists()) {
            mapView.setMapEnabled(false);
        }
        // Does the same cleanup as hidePopUp, then pops the overlay's back-stack entry.
        fragmentManager.popBackStack();
    }

    @Override
    public void onLowRating() {
        onRateLater();
        // Saving 1 means later creates read a nonzero value, so the rating prompt is never picked
        // again.
        PreferencesBaseActivity.saveIntPreferences("is_need_ask_rate_app", 1);
        super.onLowRating();
    }

    @Override
    public void onHighRating(String packageName) {
        onRateLater();
        PreferencesBaseActivity.saveIntPreferences("is_need_ask_rate_app", 1);
        try {
            // The store app's market: URI is tried first; when no activity handles it, the web
            // store page opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void handleConnectivityChange() {
        updateConnectionState();
    }

}

/*
 * Drives the map screen through numbered starts to check when it asks for a rating and when it
 * shows the promo pop-up, and that a map file that cannot be read counts as no ready map. Before
 * each test a small map file is written where the screen looks for the offline map, so every start
 * finds a ready map. start() sets the start counter and lets the delayed check run, shown() finds
 * the one prompt on screen, and click() presses one of its buttons. Owned billing items are static
 * state shared across tests, so they are cleared after each test.
 */
package com.beldario.appid1022.activities;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1022.R;
import com.beldario.appid1022.fragment.PopUpFragment;
import com.beldario.appid1022.fragment.SetMarkFragment;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.helper.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingPopUpTest {

    /**
     * Key of the int preference the rating flow keeps; the tests read it, and reset it to 0 to
     * make the prompt due again.
     */
    private static final String RATE_ASKED = "is_need_ask_rate_app";
    /**
     * Map file written before each test; the unreadable-map test overwrites it.
     */
    private File map;

    @Before
    public void putOfflineMapOnDisk() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The name the app stores for its offline map; the file below is placed to match it.
        new MyPreferencesManager(app).saveStringPreferences("offline_map_name", "city.zip");
        map = new File(new Helper(app).getMobotexFolder() + "city-gh/city.map");
        // mkdirs returns false if the folder already exists or cannot be made, so the test fails
        // here rather than later on a missing map.
        assertTrue(map.getParentFile().mkdirs());
        writeMapFile(map);
    }

    @After
    public void unpaid() {
        // Clearing the static owned items keeps a premium purchase from leaking into the next
        // test.
        IInAppBillingService.Stub.setOwnedSkus(null);
    }

    @Test
    public void everySeventhOnlineStartOnAReadyMapAsksForARatingUntilRated() {
        // 7 is a multiple of seven, so this start is due for the rating prompt, and the map
        // controls stay disabled while it shows.
        SearchGlActivity screen = start(7);
        assertFalse("map blocked", screen.viewHolder.plus.isEnabled());
        click(shown(screen, SetMarkFragment.class), R.id.set_mark_later);
        assertNull("later closes it", shown(screen, Fragment.class));
        assertTrue(screen.viewHolder.plus.isEnabled());
        // Choosing later leaves the flag at 0, so the prompt is asked again on the 14th start.
        assertEquals(0, PreferencesBaseActivity.loadIntPreferences(RATE_ASKED));

        screen = start(14);
        click(shown(screen, SetMarkFragment.class), R.id.set_mark_4);
        assertNull(shown(screen, Fragment.class));
        // A mark of 4 sends the user to the store page for this package.
        assertEquals("market://details?id=" + screen.getPackageName(),
                shadowOf(screen).getNextStartedActivity().getDataString());

        // Putting the flag back to 0 makes the 21st start prompt again, so the low-mark path can
        // be checked.
        PreferencesBaseActivity.saveIntPreferences(RATE_ASKED, 0);
        screen = start(21);
        click(shown(screen, SetMarkFragment.class), R.id.set_mark_2);
        assertNull(shown(screen, Fragment.class));
        assertNull("no store page", shadowOf(screen).getNextStartedActivity());
        // Rated: the next seventh start gets the promo pop-up instead.
        assertNotNull(shown(start(28), PopUpFragment.class));
    }

    @Test
    public void otherwiseThePopUpShowsToOnlineNonPremiumUsersUntilTheyOptOut() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Start 7 would be due for the rating, yet offline nothing shows.
        assertNull("offline: neither rating nor pop-up", shown(start(7), Fragment.class));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A premium user owns the premium item (the billing checks of earlier starts look).
        IInAppBillingService.Stub.setOwnedSkus(Collections.singletonList("offline_map_access1022"));
        Prefs.setPremium(1);
        assertNull("premium", shown(start(8), Fragment.class));
        IInAppBillingService.Stub.setOwnedSkus(null);
        // Back to unpaid, so the later starts can show the pop-up.
        Prefs.setPremium(0);

        // 9 is not a multiple of seven, so the pop-up shows instead of the rating prompt.
        SearchGlActivity screen = start(9);
        click(shown(screen, PopUpFragment.class), R.id.pop_up_dont_show);
        assertNull(shown(screen, Fragment.class));
        // Opting out is stored, which is why start 10 shows nothing.
        assertTrue(PreferencesBaseActivity.loadBooleanPreferences(PopUpBaseActivity.popUpDontShowKey));
        assertNull("opted out", shown(start(10), Fragment.class));
    }

    @Test
    public void aMapFileThatCannotBeReadIsNoReadyMap() throws IOException {
        // Overwrites the valid map with 300 zero bytes under the same name, so only the content
        // differs from the ready case.
        try (FileOutputStream stream = new FileOutputStream(map)) {
            stream.write(new byte[300]);
        }
        assertFalse(Robolectric.buildActivity(SearchGlActivity.class).setup().get().isMapLoaded());
    }

    /**
     * Starts the map screen as its n-th start and runs the pop-up check due 500 ms after resume.
     */
    private static SearchGlActivity start(int n) {
        // The screen counts its own start, so storing n - 1 makes this launch the n-th.
        PreferencesBaseActivity.saveIntPreferences("sub_activity_counter", n - 1);
        SearchGlActivity screen = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        // Prompts are only judged on a ready map, so every start must find the file written in
        // setup.
        assertTrue("a ready map", screen.isMapLoaded());
        // 600 ms of looper time covers the check posted 500 ms after resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return screen;
    }

    /**
     * The rating prompt or pop-up shown, if of the given type (another type fails), else null.
     */
    private static <T extends Fragment> T shown(SearchGlActivity screen, Class<T> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // Only visible rating or pop-up fragments count; any other fragment on the screen is
            // ignored.
            if ((fragment instanceof SetMarkFragment || fragment instanceof PopUpFragment) && fragment.isVisible()) {
                // A prompt of the wrong type fails here rather than returning null, so a pop-up
                // cannot pass for a missing rating prompt.
                assertTrue(fragment + " shown", type.isInstance(fragment));
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        // Idling runs what the click posted, such as removing the fragment, so shown() then sees
        // the prompt gone.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A mapsforge map file (version 3) of a small box with one empty sub-file.
     */
    private static void writeMapFile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeBytes writes one byte per char with no length prefix.
        out.writeBytes("mapsforge binary OSM");
        out.writeInt(72);
        out.writeInt(3);
        // A zero placeholder at byte offset 28 (20 bytes of text plus two ints), filled in with
        // the file length once all bytes are known.
        out.writeLong(0);
        out.writeLong(1600000000000L);
        // The small box as four ints in micro-degrees.
        for (int microDegrees : new int[]{55700000, 37500000, 55800000, 37700000}) {
            out.writeInt(microDegrees);
        }
        out.writeShort(256);
        out.writeByte(8);
        out.writeBytes("Mercator");
        out.write(new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 7});
        out.writeLong(96);
        out.writeLong(22);
        out.write(new byte[]{0, 0, 0, 0, 5});
        out.write(new byte[17]);
        byte[] map = bytes.toByteArray();
        // Patches the placeholder at offset 28 with the total length, which is only known after
        // the last byte is written.
        ByteBuffer.wrap(map).putLong(28, map.length);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(map);
        }
    }
}

/*
 * Checks turn-by-turn guidance on the map screen end to end, over the small town graph that
 * ScreenSupport builds. guide() starts the route from a GPS fix at the west end of Main Street and
 * ends it at the point picked near the map's centre. It then waits for the navigator panel, which
 * is built after routing on a background thread, and presses go. Each test then feeds fixes
 * through moveTo and reads the hint texts, the distances and the phrases the shadow text-to-speech
 * recorded. The default locale is saved and restored because one test switches it to Russian.
 */
package com.beldario.appid1022.fragment;

import android.Manifest;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.activities.SearchGlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.beldario.appid1022.fragment.ScreenSupport.idleFor;
import static com.beldario.appid1022.fragment.ScreenSupport.moveTo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance;

@RunWith(RobolectricTestRunner.class)
public class NavigatorFragmentTest {

    private static final String TURN = "turn left onto North Road";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is created, so restoreLocale can undo the Russian test's
     * change.
     */
    private final Locale locale = Locale.getDefault();
    private SearchGlActivity screen;

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** From the start of Main Street (my location) to North Road near D (the map's centre), then go. */
    private ActivityController<SearchGlActivity> guide() throws Exception {
        ScreenSupport.buildGraph(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class).setup();
        screen = controller.get();
        // This first fix, at (55.75, 37.6005) on Main Street just east of A, becomes the route's
        // start.
        moveTo(app, 55.75, 37.6005);
        ViewGroup map = (ViewGroup) screen.findViewById(R.id.open_gl_map_container);
        ((MapView) map.getChildAt(0)).map().setMapPosition(55.759, 37.62, 1 << 15);
        shadowOf(screen).clickMenuItem(R.id.menu_directions);
        // The idle periods give the drawer and the point picker time to open and fill before the
        // next tap.
        idleFor(300);
        screen.findViewById(R.id.get_directions_drawer_to).performClick();
        idleFor(500);
        // Row 1 of the picker is chosen with real touch events. The test relies on that row being
        // the point near the map centre.
        ScreenSupport.tapRow((RecyclerView) screen.findViewById(R.id.get_directions_drawer_rv), 1);
        screen.findViewById(R.id.get_directions_drawer_generate).performClick();
        idleFor(300);
        // The route is generated off the main thread, so the panel's fragment is polled for rather
        // than idled for.
        ScreenSupport.waitFor(() -> navigator() != null);
        screen.findViewById(R.id.navigator_go).performClick();
        return controller;
    }

    private Fragment navigator() {
        return screen.getSupportFragmentManager().findFragmentByTag("NavigatorFragment");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> spoken() {
        return shadowOf(getLastTextToSpeechInstance()).getSpokenTextList();
    }

    @Test
    public void goGuidesToTheNextTurnAndSurvivesRotation() throws Exception {
        ActivityController<SearchGlActivity> controller = guide();
        assertEquals(GONE, screen.findViewById(R.id.navigator_prepare_root).getVisibility());
        assertEquals(VISIBLE, screen.findViewById(R.id.navigator_hints_root).getVisibility());
        // Pressing go speaks the first instruction at once.
        assertEquals(Arrays.asList("continue onto Main Street"), spoken());
        // 314 m before the left turn, 1314 m before the end: the early warning.
        moveTo(app, 55.75, 37.615);
        assertEquals(TURN, text(R.id.navigator_next_hint_text));
        assertEquals("314 m", text(R.id.navigator_next_hint_dist));
        // The remaining total is shown in kilometres with two decimals.
        assertEquals("1.31 km", text(R.id.navigator_info_distance));
        ImageView icon = (ImageView) screen.findViewById(R.id.navigator_hint_iv);
        assertEquals(R.drawable.left, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // 31 m before it, the turn is spoken once more, and only once.
        moveTo(app, 55.75, 37.6195);
        assertEquals("31 m", text(R.id.navigator_next_hint_dist));
        // A second fix a few metres on, still close to the turn, must not speak again. The list
        // therefore holds the turn twice: once for the early warning and once for the near one.
        moveTo(app, 55.75, 37.6196);
        assertEquals(Arrays.asList("continue onto Main Street", TURN, TURN), spoken());

        // recreate() destroys and rebuilds the activity. Guidance must carry on in the new
        // instance, which is why screen is read again.
        controller.recreate();
        screen = controller.get();
        assertEquals(VISIBLE, screen.findViewById(R.id.navigator_hints_root).getVisibility());
        // A fix on North Road, 223 m short of the destination picked near the map centre.
        moveTo(app, 55.757, 37.62);
        assertEquals("arrive at destination", text(R.id.navigator_next_hint_text));
        assertEquals("223 m", text(R.id.navigator_next_hint_dist));
    }

    @Test
    public void speechThresholdsRussianPrefixOffRouteReload() throws Exception {
        // Set before guide(), so the screen starts in Russian.
        Locale.setDefault(new Locale("ru"));
        guide();
        // Silent at 358 m and 188 m; the warning between 250 and 350 m has the Russian prefix.
        for (double lon : new double[]{37.6143, 37.615, 37.617, 37.6195}) {
            moveTo(app, 55.75, lon);
        }
        // Only the early warning carries the Russian prefix. The near-turn phrase is spoken
        // without it.
        assertEquals(Arrays.asList("continue onto Main Street", "Через 300 метров " + TURN, TURN), spoken());

        // 330 m north of Main Street: off the route; reload routes again from there.
        moveTo(app, 55.753, 37.61);
        assertEquals(VISIBLE, screen.findViewById(R.id.navigator_root).getVisibility());
        // Kept so that the wait below can tell the rebuilt panel from this one.
        Fragment before = navigator();
        screen.findViewById(R.id.navigator_reload).performClick();
        ScreenSupport.waitFor(() -> navigator() != null && navigator() != before);
        // The reloaded route starts from the off-route fix. Under the Russian locale the distance
        // uses a decimal comma.
        assertEquals("1,63 km", text(R.id.navigator_total_distance));
        // The new panel has had no location yet: reload says so.
        screen.findViewById(R.id.navigator_reload).performClick();
        assertEquals("Error. Location is empty.", ShadowToast.getTextOfLatestToast());
    }
}

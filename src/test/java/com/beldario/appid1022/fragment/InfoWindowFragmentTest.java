/*
 * Drives the info window fragment inside a Robolectric activity and checks its pager: a text page
 * followed by one photo page per photo, the text page's button, and the credit dialog with its
 * link. Each test first calls showMarker, which commits the fragment at once, feeds it a marker, a
 * loading state, a description and two photos, and then idles the main looper so the pages exist.
 * The first photo's address points at a local MockWebServer, so the image request can be seen
 * there. The host activity is the listener the text page reports to, and it records the
 * full-version click.
 */
package com.beldario.appid1022.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.listeners.MarkerListener;
import com.beldario.appid1022.objects.Marker;
import com.beldario.appid1022.views.PhotoInfoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoWindowFragmentTest {

    /**
     * Started before each test and shut down after it. Its queue of recorded requests lets the
     * first test see which path the image loader asked for.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Built through setup(), so it is resumed and fragments can be committed to it at once. Its
     * index field holds the last full-version click.
     */
    private Host host;
    /**
     * Set by showMarker. page() searches this fragment's child manager, so showMarker must run
     * before any call to page().
     */
    private InfoWindowFragment window;

    @Before
    public void setUp() throws Exception {
        server.start();
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Job 1: a text page, then a photo page per photo whose picture loads and whose credit is underlined. */
    @Test
    public void showsTextAndPhotoPages() throws Exception {
        showMarker();
        ViewPager pager = (ViewPager) window.getView().findViewById(R.id.infowindow_fragment_pager);
        // Three pages: one text page plus one for each of the two entries in the photo
        // SparseArray.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Old town", ((TextView) page(InfoWindowPagerFragment.class, 0)
                .getView().findViewById(R.id.infowindow_fragment_pager_tv)).getText().toString());
        // Waits up to 30 seconds, because the image load runs off the main thread. A null here
        // means nothing was requested in that time.
        RecordedRequest request = server.takeRequest(30, TimeUnit.SECONDS);
        assertNotNull("Picasso asked for the photo", request);
        assertEquals("/p1.jpg", request.getPath());

        // Moving to the last page makes the pager build the second photo page, which need not be
        // live at first. idle() lets that happen before the page is looked up.
        pager.setCurrentItem(2);
        idle();
        // Index 1 among the live photo pages is the second photo.
        TextView credit = (TextView) page(PicFragment.class, 1).getView().findViewById(R.id.pic_fragment_owner);
        assertEquals("Photo: Bo", credit.getText().toString());
        UnderlineSpan[] spans = ((Spanned) credit.getText()).getSpans(0, credit.length(), UnderlineSpan.class);
        assertEquals(1, spans.length);
        // The credit reads "Photo: " followed by the owner. That prefix is 7 characters long, so a
        // single span starting at 7 underlines only the owner's name.
        assertEquals(7, ((Spanned) credit.getText()).getSpanStart(spans[0]));
    }

    /** Job 2: the unlock button by premium state, with and without a listener. */
    @Test
    public void textPageButton() {
        showMarker();
        Button unlock = (Button) page(InfoWindowPagerFragment.class, 0).getView().findViewById(R.id.infowindow_fragment_pager_unblock);
        assertEquals("Get full version", unlock.getText().toString());
        // Premium is off, so the click passes the text page's index to the host. The text page is
        // page 0, so the host's index goes from -1 to 0.
        unlock.performClick();
        assertEquals(0, host.index);

        // This text page is added straight to the activity rather than through the info window, so
        // the test expects the error toast instead of a callback.
        View lone = addPage(InfoWindowPagerFragment.newInstance("text"));
        lone.findViewById(R.id.infowindow_fragment_pager_unblock).performClick();
        assertEquals("Error. Info window interface is null", ShadowToast.getTextOfLatestToast());

        // Once premium is set, the button is expected to read More and to expand the text instead
        // of calling the host.
        Prefs.setPremium(1);
        View premium = addPage(InfoWindowPagerFragment.newInstance("long text"));
        Button more = (Button) premium.findViewById(R.id.infowindow_fragment_pager_unblock);
        assertEquals("More", more.getText().toString());
        more.performClick();
        // Unlimited max lines together with a hidden button show that the text was expanded in
        // full.
        assertEquals(Integer.MAX_VALUE, ((TextView) premium.findViewById(R.id.infowindow_fragment_pager_tv)).getMaxLines());
        assertEquals(View.GONE, more.getVisibility());
    }

    /** Job 3: the credit opens the dialog with owner and licence; its link opens the original. */
    @Test
    public void creditOpensDialogAndOriginal() {
        showMarker();
        // Clicking the first photo page's credit should open the photo info dialog. idle() lets
        // the dialog show.
        page(PicFragment.class, 0).getView().findViewById(R.id.pic_fragment_owner).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PhotoInfoDialog);
        List<TextView> texts = new ArrayList<>();
        // Every text view is gathered from the dialog's whole view tree, so the check depends
        // neither on view ids nor on layout order.
        collect(dialog.getWindow().getDecorView(), texts);
        List<String> lines = new ArrayList<>();
        for (TextView text : texts) {
            lines.add(text.getText().toString());
        }
        // The failure message lists every text the dialog held, which shows what was there when a
        // line is missing.
        assertTrue(lines.toString(), lines.contains("Author: Ann") && lines.contains("License: CC BY 2.0"));
        // Clicks the text view whose text is the original link. Clicking it must start a view
        // intent for that same link.
        texts.get(lines.indexOf("http://photos.example/ann")).performClick();
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://photos.example/ann", view.getDataString());
    }

    private void showMarker() {
        // commitNow makes the fragment's view exist before the calls below. The calls then run in
        // order: marker, loading state, description, photos.
        window = InfoWindowFragment.newInstance(0, "map", "", "key", 0);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, window, "InfoWindowActivity").commitNow();
        Marker marker = new Marker();
        marker.setName("Freedom Monument");
        window.showMarker(marker);
        window.setState(InfoWindowFragment.STATE_LOADING);
        window.setDescription("Old town");
        SparseArray<HashMap<String, String>> photos = new SparseArray<>();
        photos.put(0, photo(server.url("/p1.jpg").toString(), "Ann", "http://photos.example/ann"));
        photos.put(1, photo("", "Bo", "http://photos.example/bo"));
        // Photo keys 0 and 1 become the pager's two photo pages. The second photo has an empty
        // picture address.
        window.setPhotos(photos);
        // Runs what the calls above posted, so the pager's pages are built before any test looks
        // them up.
        idle();
    }

    private static HashMap<String, String> photo(String url, String owner, String original) {
        // Fills the keys pic_url, owner, license and original. Every photo gets the same licence
        // text.
        HashMap<String, String> photo = new HashMap<>();
        photo.put("pic_url", url);
        photo.put("owner", owner);
        photo.put("license", "CC BY 2.0");
        photo.put("original", original);
        return photo;
    }

    private View addPage(Fragment page) {
        // The page is attached to the activity's content view, not to the info window. Its view is
        // ready as soon as commitNow returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page.getView();
    }

    /** The n-th live page of a type (the only one when one is live). */
    private <T extends Fragment> T page(Class<T> type, int n) {
        // Collects fragments in the order the child manager lists them.
        List<T> found = new ArrayList<>();
        for (Fragment fragment : window.getChildFragmentManager().getFragments()) {
            // Fragments without a view are skipped, so pages whose views are not yet built, or
            // were already destroyed, do not shift the index.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                found.add(type.cast(fragment));
            }
        }
        // When exactly one page of the type is live, it is returned whatever n is. For example,
        // page(PicFragment.class, 1) with only one photo page live returns that page. Otherwise n
        // indexes the list, and an out-of-range n throws.
        return found.get(found.size() == 1 ? 0 : n);
    }

    private static void collect(View view, List<TextView> out) {
        // Depth-first walk that adds every TextView in tree order, including subclasses such as
        // Button.
        if (view instanceof TextView) out.add((TextView) view);
        // The loop condition stops at leaves, since a view that is not a ViewGroup runs no
        // iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void idle() {
        // Runs every task already queued on the paused main looper, without moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A host that records what the text page asks of it. */
    public static class Host extends AppCompatActivity implements MarkerListener {
        /**
         * Stays -1 until the text page calls onFullVersionClicked. The remaining callbacks do
         * nothing or return fixed values.
         */
        int index = -1;

        public void onFullVersionClicked(int index) { this.index = index; }
        public void onAbort() { }
        public void onYield() { }
        public boolean onDescriptionLoaded(String id) { return true; }
        public boolean isUnlocked() { return false; }
        public void onNoConnection() { }
        public void hideInfoWindow() { }
        public void onReset() { }
        public boolean onNoDetails() { return false; }
        public void onSelect() { }
        public void onAzimuth() { }
        public void refreshInfoWindow() { }
        public void onParamsReady(HashMap<String, String> params) { }
        public boolean isRunning() { return false; }
        public boolean isActive() { return true; }
        public boolean onPicsLoaded(SparseArray<HashMap<String, String>> markers) { return true; }
        public boolean isMarkersValid(SparseArray<HashMap<String, String>> markers) { return true; }
        public boolean setInfoWindowId(String action) { return true; }
        public boolean hasKey(String id) { return false; }
        public void onMarkerUpdated(Marker marker) { }
        public void onEditMarker(Marker marker) { }
        public void onMarkerRemoved(Marker marker) { }
    }
}

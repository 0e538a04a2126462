/*
 * Static client that loads one marker's description and photo list over HTTP and passes them to a
 * single registered listener on the main thread. fetchInfo checks the connection, cancels any
 * request still running for the same id, and enqueues an OkHttp call that is tracked in the calls
 * map. The callbacks run on OkHttp's threads. They use finish to drop the results of calls that
 * were cancelled or replaced, then parse the JSON and hand the listener calls to postToListener.
 * The listener is read when each result is delivered, not when the request starts.
 */
package com.beldario.appid1022.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid1022.MyApplication;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.Settings;
import com.beldario.appid1022.listeners.MarkerListener;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Fetches a marker's details (text and photos) from the app's server, one request per server id.
 * Results go to the registered MarkerListener on the main thread: setInfoWindowId(id),
 * onDescriptionLoaded(text), then onPicsLoaded(photos). Without a connection the listener gets
 * onNoConnection(); when no details will come it gets onNoDetails().
 * <p>
 * Reply: {"text": "...", "pics": [{"pic_url": "...", "owner": "...", "license": "...",
 * "original": "..."}, ...]}; both fields may be missing.
 */
public class MarkerServerApi {

    static final String TAG = "MarkerServerApi";

    private static final String MARKER_INFO = "/api.php?action=getMarkerInfo";

    /**
     * One shared client for every request, configured once in the static block below before any
     * call is made.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Maps a server id to its running call. A concurrent map is needed because fetchInfo and
     * cancelRequest run on the caller's thread while finish runs on OkHttp's callback threads.
     */
    private static final Map<String, Call> calls = new ConcurrentHashMap<>();
    /**
     * volatile, so the main-thread delivery sees the listener most recently set from any thread.
     */
    private static volatile MarkerListener listener;

    static {
        // Only the connect timeout is set here; reads and writes keep the client's defaults.
        httpClient.setConnectTimeout(15, TimeUnit.SECONDS);
    }

    private MarkerServerApi() {
    }

    /**
     * The receiver of every result; null drops them.
     */
    public static void setListener(MarkerListener markerListener) {
        listener = markerListener;
    }

    /**
     * The current receiver, or null.
     */
    public static MarkerListener getListener() {
        return listener;
    }

    /**
     * Starts the request for one marker in the given language; a request still running for the
     * same id is replaced.
     */
    public static void fetchInfo(final String serverId, String lang) {
        // This static method has no context of its own, so it uses the one stored by
        // MyApplication.
        Context context = MyApplication.getAppContext();
        // When offline, both callbacks are posted and no request is made. A request already
        // running for this id is not cancelled on this path.
        if (!new Helper(context).isInternetAvailable()) {
            postToListener(new ListenerAction() {
                @Override
                public void run(MarkerListener markerListener) {
                    markerListener.onNoConnection();
                    markerListener.onNoDetails();
                }
            });
            return;
        }
        // Cancelling first keeps at most one call per id in the map. The old call's callback then
        // sees either isCanceled or a map entry that is no longer its own, and delivers nothing.
        cancelRequest(serverId);
        String url = buildUrl(new Settings().getAppId(context), serverId, lang);
        Log.d(TAG, "url: " + url);
        Request request = new Request.Builder()
                .url(url)
                .build();
        final Call call = httpClient.newCall(request);
        // The call is registered before enqueue, so its callback finds its own entry unless the
        // call was cancelled or replaced in the meantime.
        calls.put(serverId, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request failedRequest, IOException e) {
                // A cancelled call also ends up here with an IOException. finish returns false for
                // it, so a cancel never reports "no connection".
                if (!finish(serverId, call)) {
                    return;
                }
                Log.d(TAG, "Request failed: " + e.getMessage());
                postToListener(new ListenerAction() {
                    @Override
                    public void run(MarkerListener markerListener) {
                        markerListener.onNoConnection();
                        markerListener.onNoDetails();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read before the finish check, so the response is consumed even when
                // its result is then dropped.
                String body = response.body().string();
                if (!finish(serverId, call)) {
                    return;
                }
                // For a reply such as 404 or 500, the listener hears only onNoDetails and not
                // onNoConnection.
                if (!response.isSuccessful()) {
                    Log.d(TAG, "Response code: " + response.code());
                    postMuted();
                    return;
                }
                final String text;
                final SparseArray<HashMap<String, String>> pics;
                try {
                    JSONObject json = new JSONObject(body);
                    // A missing "text" gives an empty string. A missing or non-array "pics" gives
                    // null here, which parsePics turns into an empty SparseArray.
                    text = json.optString("text", "");
                    pics = parsePics(json.optJSONArray("pics"));
                } catch (JSONException e) {
                    Log.d(TAG, "Json error: " + e.getMessage());
                    postMuted();
                    return;
                }
                // setInfoWindowId is called first, inside the same main-thread message, so the
                // listener already has the id when the text and photos for it arrive.
                postToListener(new ListenerAction() {
                    @Override
                    public void run(MarkerListener markerListener) {
                        markerListener.setInfoWindowId(serverId);
                        markerListener.onDescriptionLoaded(text);
                        markerListener.onPicsLoaded(pics);
                    }
                });
            }
        });
    }

    /**
     * Cancels the running request for this id, if any; its result is then never delivered.
     */
    public static void cancelRequest(String serverId) {
        // Returning early is needed because ConcurrentHashMap throws on a null key.
        if (serverId == null) {
            return;
        }
        Call call = calls.remove(serverId);
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Example: http://api.mt.offlinemaps.example/api.php?action=getMarkerInfo&appId=1022&id=42&lang=en
     */
    private static String buildUrl(String appId, String serverId, String lang) {
        // Each value is URL-encoded, so an id such as "a&b" becomes a%26b and cannot start a new
        // query parameter.
        return Settings.MAIN_URL2 + MARKER_INFO
                + "&appId=" + encode(appId)
                + "&id=" + encode(serverId)
                + "&lang=" + encode(lang);
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty parameter. Java always supports UTF-8, so the catch
            // branch is not expected to run.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Each photo object becomes a map of its fields as strings, keyed 0..n-1 in reply order.
     */
    private static SparseArray<HashMap<String, String>> parsePics(JSONArray array) throws JSONException {
        // Keys are the array indices, so iterating by key follows the order of the reply.
        SparseArray<HashMap<String, String>> pics = new SparseArray<>();
        if (array == null) {
            return pics;
        }
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws if an element is not an object. onResponse catches that
            // JSONException and the whole reply then ends in onNoDetails.
            JSONObject pic = array.getJSONObject(i);
            HashMap<String, String> fields = new HashMap<>();
            Iterator<String> keys = pic.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns each value into a string; for example, the number 3 is stored as
                // "3".
                fields.put(key, pic.optString(key, ""));
            }
            pics.put(i, fields);
        }
        return pics;
    }

    /**
     * True when this call is still the current one for the id (not cancelled or replaced); it is
     * then forgotten.
     */
    private static boolean finish(String serverId, Call call) {
        // A cancelled call is never delivered, even if cancelRequest has already removed its entry
        // from the map.
        if (call.isCanceled()) {
            return false;
        }
        // remove(key, value) only removes this very call, not a newer one for the same id.
        return calls.remove(serverId, call);
    }

    /**
     * Used when the server answered but gave nothing usable, so only onNoDetails is sent.
     */
    private static void postMuted() {
        postToListener(new ListenerAction() {
            @Override
            public void run(MarkerListener markerListener) {
                markerListener.onNoDetails();
            }
        });
    }

    private static void postToListener(final ListenerAction action) {
        // Posting to the main looper moves the callbacks off OkHttp's threads onto the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the message runs. A listener cleared before then
                // receives nothing, and one set in between receives this result.
                MarkerListener markerListener = listener;
                if (markerListener != null) {
                    action.run(markerListener);
                }
            }
        });
    }

    private interface ListenerAction {
        void run(MarkerListener markerListener);
    }
}

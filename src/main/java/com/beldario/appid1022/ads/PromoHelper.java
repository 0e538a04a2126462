/*
 * Supplies the fixed set of promoted items, opens store pages and web links, and decides whether
 * ads may be shown. The list is rebuilt on each getPromoApps call. A failed start is handled in
 * both openers, either by falling back to the store's web page or by showing a toast.
 */
package com.beldario.appid1022.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.Helper;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.start.PromoItem;

import java.util.ArrayList;

public class PromoHelper {
    public PromoHelper(){
    }

    /**
     * Returns a fresh list of three items on each call, so a caller may shuffle or change it
     * without affecting later calls.
     */
    public ArrayList<PromoItem> getPromoApps(Context context){
        ArrayList<PromoItem> items = new ArrayList<>();

        items.add(new PromoItem(context.getString(R.string.trip_planner), context.getString(R.string.trip_planner), "com.beldario.tripplanner", 0, R.drawable.trip_planner_icon, R.drawable.trip_planner_no_bg, Color.parseColor("#064cff")));
        items.add(new PromoItem(context.getString(R.string.city_guides), context.getString(R.string.city_guides) + ". " + context.getString(R.string.two_thousands_cities_in_one_app), "com.beldario.cityguides", 0, R.drawable.guides_icon, R.drawable.guide_no_bg, Color.parseColor("#f4574b")));
        items.add(new PromoItem(context.getString(R.string.offline_maps), context.getString(R.string.get_all_offline_world_maps), "com.beldario.appid1022", 5, R.drawable.icon, R.drawable.maps_no_bg, Color.parseColor("#006756")));

        return items;
    }

    public void openPlayStore(Context context, String appId){
        try {
            // The market scheme is tried first; when no app handles it, ActivityNotFoundException
            // switches to the store's web page for the same appId.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    public void openLink(Context context, String link){
        try{
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }catch (Exception e){
            Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
        }
    }

    public boolean canShowAds(Context context){
        Helper helper = new Helper(context);
        boolean isInternetAvailable = helper.isInternetAvailable();

        // True only when the user is not premium and a connection is available; for example, a
        // premium user who is online gets false.
        return !Prefs.isPremium() && isInternetAvailable;
    }

}

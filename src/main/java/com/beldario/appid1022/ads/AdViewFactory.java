/*
 * Produces one list-row view that is either a network native express ad or an in-app promo card
 * built from an item PromoHelper supplies. createView picks the kind: when the saved preference
 * admob_number_native_offline is non-empty it chooses at random, each kind with equal chance, and
 * otherwise it always builds the promo card. The promo list is loaded once in the constructor and
 * then shuffled in place for each promo card. The promo button dispatches on the item's type to
 * PromoHelper, AllInOne, IntentChooser or FlurryUtil.
 */
package com.beldario.appid1022.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.AdmobUtil;
import com.beldario.appid1022.helper.AllInOne;
import com.beldario.appid1022.helper.FlurryUtil;
import com.beldario.appid1022.helper.IntentChooser;
import com.beldario.appid1022.helper.MyPreferencesManager;
import com.beldario.appid1022.start.PromoItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AdViewFactory {

    private final String nativeAdUnitId = "YOUR_AD_UNIT_ID_1";
    private final String interstitialAdUnitId = "YOUR_AD_UNIT_ID_2";
    private final String bannerAdUnitId = "YOUR_AD_UNIT_ID_3";
    private final String exitAdUnitId = "YOUR_AD_UNIT_ID_4";
    private final String adType = "Native";
    private final String gridAdUnitId = "YOUR_AD_UNIT_ID_5";
    Context context;
    /**
     * Shared by every promo card this factory builds; each card shuffles it in place, so the order
     * left by one call is the starting order of the next.
     */
    ArrayList<PromoItem> promoItems;
    PromoHelper promoHelper;
    MyPreferencesManager preferences;

    public AdViewFactory(Context context){
        this.context = context;
        preferences = new MyPreferencesManager(context);
        promoHelper = new PromoHelper();
        promoItems = promoHelper.getPromoApps(context);
    }

    private View createNativeAdView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false: the container only supplies layout parameters, and the caller
        // adds the returned row itself.
        View view = inflater.inflate(R.layout.ads_native_list, container, false);

        FrameLayout adContainer = view.findViewById(R.id.ads_native_list_container);

        NativeExpressAdView adView = new NativeExpressAdView(context);

        // getDimension returns pixels for the current density, and AdSize takes dp, so they are
        // divided by the density; the cast drops any fraction.
        float density = context.getResources().getDisplayMetrics().density;
        // For example, a dimension of 960 px on a 3.0-density screen gives 320 dp, and 500 px at
        // 3.0 gives 166 dp after truncation.
        int width = (int) (context.getResources().getDimension(R.dimen.native_width) / density);
        int height = (int) (context.getResources().getDimension(R.dimen.native_height_small) / density);

        AdSize adSize = new AdSize(width, height);

        adView.setAdSize(adSize);
        adView.setAdUnitId(nativeAdUnitId);
        adView.setBackgroundColor(Color.WHITE);

        adContainer.addView(adView);

        final ProgressBar progressBar = view.findViewById(R.id.ads_native_pb);

        // The bar is hidden whether the ad loads or fails, so it stops showing once the request
        // ends either way.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressBar.setVisibility(View.GONE);
            }
        });
        // Moves the bar to the end of its parent's child order so it draws above its siblings
        // while the ad is loading.
        progressBar.bringToFront();

        // Loading is asynchronous; the listener above reports the outcome and the row is returned
        // before it arrives.
        adView.loadAd(createAdRequest());

        return view;
    }

    private View createPromoView(LayoutInflater inflater, ViewGroup container){
        View view  = inflater.inflate(R.layout.ads_my_native_list, container, false);

        // Shuffling and then taking index 0 picks a random item; with the three items PromoHelper
        // returns, each has a one-in-three chance.
        Collections.shuffle(promoItems);
        // With an empty list the inflated layout is returned with none of its views filled in.
        if(promoItems.size() > 0) {
            final PromoItem item = promoItems.get(0);

            ImageView icon = view.findViewById(R.id.ads_my_native_icon);
            // A zero resource id means no icon, so the layout's own image is left in place.
            if(item.iconRes != 0){
                Picasso.with(context).load(item.iconRes).into(icon);
            }

            TextView title = view.findViewById(R.id.ads_my_native_title);
            title.setText(item.title);

            TextView subtitle = view.findViewById(R.id.ads_my_native_subtitle);
            subtitle.setText(item.subtitle);

            Button button = view.findViewById(R.id.ads_my_native_button);
            // Only type 3 relabels the button; other types keep the layout's label.
            if(item.type == 3){
                button.setText(context.getString(R.string.show));
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 0 opens the store page for target and type 5 opens the in-app store.
                    // Types 1 and 2 log a 'my ads' Flurry event carrying target, then open it
                    // through IntentChooser or as a link. Any other type does nothing on click.
                    if(item.type == 0){
                        promoHelper.openPlayStore(context, item.target);
                    }
                    else if(item.type == 5){
                        AllInOne.openInAppStore("banner_list");
                    }
                    else if(item.type == 1){
                        Map<String, String> flurryData = new HashMap<String, String>();
                        flurryData.put("list", item.target);


                        FlurryUtil.logEvent("my ads", flurryData);

                        new IntentChooser(context, item.target, null, null);
                    }
                    else if(item.type == 2){
                        Map<String, String> flurryData = new HashMap<String, String>();
                        flurryData.put("list", item.target);

                        FlurryUtil.logEvent("my ads", flurryData);

                        promoHelper.openLink(context, item.target);
                    }
                }
            });
        }

        return view;
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        String number = preferences.loadStringPreferences("admob_number_native_offline");

        View view;

        if(!number.isEmpty()){
            view = new Random().nextBoolean() ? createNativeAdView(inflater, container) : createPromoView(inflater, container);
        }else {
             view = createPromoView(inflater, container);
        }

        return view;
    }

    private AdRequest createAdRequest(){
        return AdmobUtil.getRequest();
    }
}

/*
 * Stand-in for com.google.ads.mediation.admob.AdMobAdapter of Google Mobile Ads (play-services-ads),
 * which is not served. Used only as a class literal (the key of the AdMob network extras).
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

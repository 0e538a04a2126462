/*
 * Two-way contract between a routing component and its host. The component reports route results,
 * notices, errors, fallbacks and the start and end of navigation. In return the host supplies
 * request URLs, offline state and a token.
 */
package com.beldario.appid1022.listeners;

public interface ExtendedRouteListener {

    void onReroute();

    void onRouteResult(String json, String origin, String dest, boolean isFirst);

    void onNotice(String noticeText);

    void onDetail(String detail);

    void onRefresh();

    void onSkip();

    void onInfo(String info);

    void onDebug(String debug);

    void onCode(int response);

    void onFallback(boolean value, String origin);

    void onError(boolean value, String origin);

    void sendEvent(String category, String action, String label);

    void onAbortNav();

    String buildRequestUrl(String api, String origin, String dest, String version, String profile);

    void onStartNav();

    void onEndNav();

    boolean isOffline();

    String getToken();
}

/*
 * Contract with two no-argument callbacks: onResume and downloadJSON.
 */
package com.beldario.appid1022.helper;

public interface ActivityInterface {
    void onResume();
    void downloadJSON();
}

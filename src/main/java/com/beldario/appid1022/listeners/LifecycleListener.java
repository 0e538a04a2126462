package com.beldario.appid1022.listeners;

public interface LifecycleListener {

    /**
     * The download toolbar and its button: shows or hides the toolbar, starts or cancels the map's download.
     */
    void updateDownloadToolbar();

    void cancelDownload();

    void startDownload();
}

package com.duapps.ad;

/**
 * Told when the user clicks an ad: before the click is processed and once it is done.
 */
public interface DuClickCallback {

    void onPreClick();

    void onFinish();
}

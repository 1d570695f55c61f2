/*
 * Passes deferred app link requests unchanged to the Facebook SDK's AppLinkData, which delivers
 * its result to the given completion handler.
 */
package com.alvarex.iplclient.utils;

import android.content.Context;

import com.alvarex.iplclient.basic.IPLLib;
import com.facebook.applinks.AppLinkData;

/**
 * Asks Facebook for the install's deferred app link.
 */
public class DefaultDeferredAppLinkDataSource implements IPLLib.DeferredAppLinkDataSource {

    @Override
    public void fetchDeferredAppLinkData(Context context, String appId,
            AppLinkData.CompletionHandler completionHandler) {
        AppLinkData.fetchDeferredAppLinkData(context, appId, completionHandler);
    }
}

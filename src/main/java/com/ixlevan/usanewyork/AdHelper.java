/*
 * Gives activities two static ad hooks: one fills a content ad container and one refreshes ads on
 * restart. Both bodies are empty, so a call changes no view and no state.
 */
package com.ixlevan.usanewyork;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stands in for the ad service, which can't be had here: it shows no ad and leaves the content ad
 * container empty.
 */
final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Would load the content ad into container; the stand-in leaves it empty.
     */
    static void loadContentAd(Activity activity, ViewGroup container)
    {
    }

    /**
     * Would reload closed content ads when an activity restarts; the stand-in has none.
     */
    static void refresh()
    {
    }
}

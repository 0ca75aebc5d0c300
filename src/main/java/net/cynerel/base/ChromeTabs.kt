/*
 * Opens a URL in a Chrome Custom Tab that shows the page title, using the androidx.browser
 * CustomTabsIntent builder.
 */
package net.cynerel.base

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Chrome Custom Tabs で開く
 */
object ChromeTabs {
    fun launchChromeTabs(activity: Activity, url: String) {
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(activity, Uri.parse(url))
    }
}

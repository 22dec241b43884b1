/*
 * Launches MainActivity once as from the launcher, with the shadow network given internet, and
 * prints the loaded URL, each overlay's visibility and any alert dialog's title. Nothing is
 * asserted, so the test fails only on an exception.
 */
package com.dordatia.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The start: Robolectric opens MainActivity from the launcher, online, and prints the screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // A MAIN intent with the LAUNCHER category, as a home screen sends.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Reads a private view by field name; a missing field throws and fails the run.
        fun view(name: String) = MainActivity::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(activity) as View
        println("loaded URL: " + shadowOf(view("webView") as android.webkit.WebView).lastLoadedUrl)
        for (name in listOf("errorBanner", "successBanner", "redGlobe", "greenGlobe", "btnRefresh")) {
            println(name + ": " + if (view(name).visibility == View.VISIBLE) "shown" else "hidden")
        }
        // With no dialog shown the latest one is null and none is printed; with location off it
        // would be the GPS prompt.
        println("dialog: " + (ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } ?: "none"))
    }
}

/*
 * Drives MainActivity under Robolectric, one numbered group of tests per behaviour. Connectivity
 * and location are faked on the shadow system services before start() builds the activity, so they
 * must be set first; later changes reach it through a broadcast or a pause and resume. Private
 * views and flags are read by reflection by declared name, so renaming such a field breaks these
 * tests. Snapshot files are written where the activity is expected to look for them.
 */
package com.dordatia.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The URL the activity is expected to load at start; a snapshot stored under it is the
     * site-wide fallback.
     */
    private val site = "https://site.example/index.html"
    /**
     * Twelve tag characters, 100 x's and fourteen more make 126 characters, just over the 100 that
     * a snapshot must exceed to be used.
     */
    private val snapshot = "<html><body>" + "x".repeat(100) + "</body></html>"
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Without the INTERNET capability the active network counts as down; each call overwrites the
     * capabilities of the same shadow network.
     */
    private fun network(up: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (up) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun location(on: Boolean) = shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(on)

    private fun start(online: Boolean = true): MainActivity {
        network(online)
        // An offline start blinks the red globe endlessly; unpaused frames would never let setup() return
        if (!online) ShadowChoreographer.setPaused(true)
        // setup() runs create, start, resume and makes the activity visible, so the permission
        // request, the GPS dialog and the first load all happen here.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    /**
     * Advances the main looper clock by ms and runs every task that falls due, including posted UI
     * work and animation frames.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun connectivityChange(up: Boolean) {
        network(up)
        // The capabilities change before the broadcast so the activity's receiver reads the new
        // state when it runs.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    /**
     * The cast is unchecked, so a field of the wrong type only fails where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> MainActivity.field(name: String): T =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
    private val MainActivity.webView get() = field<WebView>("webView")
    private val MainActivity.web: ShadowWebView get() = shadowOf(webView)
    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private fun MainActivity.shown(name: String) = field<View>(name).visibility == View.VISIBLE
    private val MainActivity.bannerText get() = field<TextView>("errorBanner").text.toString()

    private fun snapshotFile(url: String): File {
        // Each digest byte becomes two lowercase hex digits, giving a 32-character name plus
        // .html; mkdirs lets the test write before the activity has made the folder.
        val md5 = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(app.cacheDir, "web_cache/$md5.html").apply { parentFile!!.mkdirs() }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val connectionRefused = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
    }

    // 1. Start
    @Test
    fun startShowsFullScreenWebViewOnTheSite() {
        val a = start()
        assertEquals(site, a.web.lastLoadedUrl)
        val s = a.webView.settings as RoboWebSettings
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.supportMultipleWindows() && s.geolocationEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.webView.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.webView.layoutParams.height)
        // Online and with no page finished yet, every overlay and the refresh button start hidden.
        for (name in listOf("errorBanner", "successBanner", "redGlobe", "greenGlobe", "btnRefresh")) {
            assertFalse(name, a.shown(name))
        }
    }

    // 2. Runtime permissions
    @Test
    fun startAsksForUngrantedPermissionsAndWarnsOnDenial() {
        // CAMERA is granted beforehand, so the activity should ask only for what is still missing:
        // six permissions, CAMERA not among them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = start()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(6, asked.requestedPermissions.size)
        assertFalse(Manifest.permission.CAMERA in asked.requestedPermissions)
        // Only the first result is a denial; one denial is enough to raise the warning banner.
        val results = IntArray(6) { PackageManager.PERMISSION_GRANTED }.apply { this[0] = PackageManager.PERMISSION_DENIED }
        // The shadow only records the request, so the answer is delivered by calling the callback
        // with the recorded request code.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        assertTrue(a.shown("errorBanner"))
        assertEquals("Некоторые функции могут работать некорректно без разрешений", a.bannerText)
    }

    @Test
    fun allPermissionsGrantedShowsNoBanner() {
        val a = start()
        val asked = shadowOf(a).lastRequestedPermission
        val results = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        assertFalse(a.shown("errorBanner"))
    }

    /**
     * Drains the shadow's queue of started intents until it returns null, so a later call sees
     * only intents started since.
     */
    private fun startedActions(a: MainActivity) = generateSequence { shadowOf(a).nextStartedActivity }.map { it.action }.toList()

    // 3. GPS prompt
    @Test
    fun gpsOffPromptsToOpenSettingsOrContinue() {
        location(false)
        var a = start()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("GPS выключен", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertFalse(Settings.ACTION_LOCATION_SOURCE_SETTINGS in startedActions(a))

        // A second activity is built; the latest dialog is now its prompt, and controller points
        // at it.
        a = start()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Открыть настройки", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(Settings.ACTION_LOCATION_SOURCE_SETTINGS in startedActions(a))
    }

    // 4. Offline start
    @Test
    fun offlineStartShowsSnapshotBannerAndRedGlobe() {
        snapshotFile(site).writeText(snapshot)
        val a = start(online = false)
        // The snapshot is loaded as data with the site URL as base, so relative links in it
        // resolve against the site.
        assertEquals(site, a.web.lastLoadDataWithBaseURL.baseUrl)
        assertEquals(snapshot, a.web.lastLoadDataWithBaseURL.data)
        assertTrue(a.shown("errorBanner") && a.shown("redGlobe"))
        assertEquals("⚠ Нет подключения к интернету", a.bannerText)
        assertTrue(a.field<Boolean>("isGlobeBlinking"))
    }

    @Test
    fun snapshotOfAtMost100CharsIsNotUsed() {
        // Exactly 100 characters is not over the threshold, so the live site URL is loaded instead
        // of data.
        snapshotFile(site).writeText("x".repeat(100))
        val a = start(online = false)
        assertNull(a.web.lastLoadDataWithBaseURL)
        assertEquals(site, a.web.lastLoadedUrl)
    }

    // 5. Page snapshots
    @Test
    fun finishedPageHandsItsHtmlToTheSnapshotStore() {
        val a = start()
        val page = "https://site.example/news.html"
        // Loading first makes this page the WebView's current one, which the bridge checks before
        // it saves.
        a.webView.loadUrl(page)
        a.web.webViewClient.onPageFinished(a.webView, page)
        // The shadow WebView records scripts without running them, so the bridge is called by hand
        // with what the script would pass.
        assertTrue(a.web.lastEvaluatedJavascript.contains("AndroidCache.savePage(window.location.href, html)"))
        (a.web.getJavascriptInterface("AndroidCache") as MainActivity.CacheBridge).savePage(page, snapshot)
        assertEquals(snapshot, snapshotFile(page).readText())
    }

    @Test
    fun otherPageCannotStoreTheSiteSnapshot() {
        val a = start()
        // The WebView now shows another origin, so a save naming the site URL must leave no file
        // behind.
        a.webView.loadUrl("https://other.example/")
        (a.web.getJavascriptInterface("AndroidCache") as MainActivity.CacheBridge).savePage(site, snapshot)
        assertFalse(snapshotFile(site).exists())
    }

    // 6. Load-error fallback: each step adds what comes before the last one in the fallback order
    @Test
    fun loadErrorFallsBackInOrder() {
        val a = start()
        val client = a.web.webViewClient
        val failed = "https://site.example/map.html"
        val good = "https://site.example/news.html"
        snapshotFile(site).writeText(snapshot)
        // No page has finished yet and only the site snapshot exists, so that snapshot loads, with
        // the error banner.
        client.onReceivedError(a.webView, request(failed), connectionRefused)
        assertEquals(site, a.web.lastLoadDataWithBaseURL.baseUrl)
        assertTrue(a.shown("errorBanner"))

        client.onPageFinished(a.webView, good)
        // The last good page's own failure is not reloaded: offline it would fail again without end
        client.onReceivedError(a.webView, request(good), connectionRefused)
        // The latest loaded URL is still the site's, so the good page was not loaded again.
        assertEquals(site, a.web.lastLoadedUrl)
        // Another page fails now, so the last good page is loaded live, ahead of the site snapshot
        // that still exists.
        client.onReceivedError(a.webView, request(failed), connectionRefused)
        assertEquals(good, a.web.lastLoadedUrl)

        snapshotFile(good).writeText(snapshot)
        // Once the last good page has its own snapshot, that is used instead of loading the page
        // live.
        client.onReceivedError(a.webView, request(failed), connectionRefused)
        assertEquals(good, a.web.lastLoadDataWithBaseURL.baseUrl)

        snapshotFile(failed).writeText(snapshot)
        // The failed page's own snapshot beats every other fallback.
        client.onReceivedError(a.webView, request(failed), connectionRefused)
        assertEquals(failed, a.web.lastLoadDataWithBaseURL.baseUrl)
    }

    // 7. Network monitor
    @Test
    fun networkLossAndReturnShowBannersAndGlobes() {
        val a = start()
        ShadowChoreographer.setPaused(true)
        connectivityChange(up = false)
        assertTrue(a.shown("errorBanner") && a.shown("redGlobe"))
        a.field<View>("errorBanner").visibility = View.GONE // as once the banner has faded
        a.field<View>("redGlobe").performClick()
        assertTrue(a.shown("errorBanner"))

        connectivityChange(up = true)
        assertTrue(a.shown("successBanner") && a.shown("greenGlobe"))
        assertFalse(a.shown("redGlobe") || a.shown("errorBanner"))
        assertEquals("⚠ Интернет соединение восстановлено", a.field<TextView>("successBanner").text.toString())
        assertEquals(1, a.web.reloadInvocations)
        ShadowChoreographer.setPaused(false)
        val online = SystemClock.uptimeMillis()
        // Robolectric plays each fade whole at once, so the clock moves in steps
        while (SystemClock.uptimeMillis() < online + 19_000) idle(1_000)
        // After at least 19 seconds back online the green globe still shows; five more seconds
        // hide it.
        assertTrue(a.shown("greenGlobe"))
        idle(5_000)
        assertFalse(a.shown("greenGlobe"))
    }

    @Test
    fun onlineBroadcastWithoutLossChangesNothing() {
        val a = start()
        connectivityChange(up = true)
        // With no loss before it, an online broadcast is not a recovery: no banner, no globe and
        // no reload.
        assertFalse(a.shown("successBanner") || a.shown("greenGlobe"))
        assertEquals(0, a.web.reloadInvocations)
    }

    // 8. Profile refresh
    @Test
    fun refreshButtonShowsOnProfileAndReloads() {
        val a = start()
        val button = a.field<View>("btnRefresh")
        // A profile URL with a query string still counts as the profile page.
        a.web.webViewClient.onPageFinished(a.webView, "https://site.example/profile.html?id=7")
        assertTrue(a.shown("btnRefresh"))
        button.performClick()
        // The click clears the WebView cache and reloads once.
        assertTrue(a.web.wasClearCacheCalled())
        assertEquals(1, a.web.reloadInvocations)
        idle(1_000)
        // One full turn of the button has finished within a second of the click.
        assertEquals(360f, button.rotation)
        a.web.webViewClient.onPageFinished(a.webView, site)
        assertFalse(a.shown("btnRefresh"))
    }

    // 9. Back
    @Test
    fun backGoesBackInWebViewThenLeaves() {
        val a = start()
        // While the WebView has history, back only steps back in it; without history the activity
        // finishes.
        a.web.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, a.web.goBackInvocations)
        assertFalse(a.isFinishing)
        a.web.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    private fun permissionRequest(origin: String) = object : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    // 10. Site permission requests
    @Test
    fun siteOriginIsGrantedCameraMicrophoneAndLocation() {
        val chrome = start().web.webChromeClient
        val request = permissionRequest("https://site.example")
        chrome.onPermissionRequest(request)
        // The exact site origin is granted every resource it asked for, and its geolocation prompt
        // below is allowed.
        assertArrayEquals(request.resources, request.granted)
        var allowed: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("https://site.example/", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertEquals(true, allowed)
    }

    @Test
    fun otherSchemeHostOrPortIsDenied() {
        val chrome = start().web.webChromeClient
        // Each origin differs from the site in one part, scheme, host or port, so the whole origin
        // must match, not a prefix of it.
        for (origin in listOf("http://site.example", "https://site.example.evil", "https://site.example:8443")) {
            val request = permissionRequest(origin)
            chrome.onPermissionRequest(request)
            assertTrue(origin, request.denied && request.granted == null)
        }
    }

    // 11. File upload
    private fun chooseFiles(a: MainActivity, resultCode: Int, result: Intent?): Array<Uri>? {
        // Starts as an empty array rather than null, so a null result proves the activity passed
        // null on cancel.
        var files: Array<Uri>? = arrayOf()
        // The lambda serves as the ValueCallback that receives the picked URIs; the chooser
        // parameters are null.
        a.web.webChromeClient.onShowFileChooser(a.webView, { files = it }, null)
        val chooser = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        shadowOf(a).receiveResult(chooser.intent, resultCode, result)
        return files
    }

    @Test
    fun pickedFileGoesBackToThePage() {
        val file = Uri.parse("content://media/photo/1")
        assertArrayEquals(arrayOf(file), chooseFiles(start(), Activity.RESULT_OK, Intent().setData(file)))
    }

    @Test
    fun severalFilesGoBackAndCancelGivesNull() {
        val a = start()
        // Several picks arrive as ClipData with no single data URI and must come back in clip
        // order.
        val clip = ClipData.newRawUri("", Uri.parse("content://media/photo/1")).apply {
            addItem(ClipData.Item(Uri.parse("content://media/photo/2")))
        }
        val files = chooseFiles(a, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(Uri.parse("content://media/photo/1"), Uri.parse("content://media/photo/2")), files)
        // A second chooser on the same activity, cancelled with no intent, delivers null to the
        // page.
        assertNull(chooseFiles(a, Activity.RESULT_CANCELED, null))
    }

    // 12. New windows
    @Test
    fun newWindowLinkLoadsInMainWebView() {
        val a = start()
        // onCreateWindow is expected to put a popup WebView into this transport, carried in the
        // message.
        val transport = a.webView.WebViewTransport()
        a.web.webChromeClient.onCreateWindow(a.webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        val popup = transport.webView
        // A navigation inside the popup is handed to the main WebView instead.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://site.example/news.html"))
        assertEquals("https://site.example/news.html", a.web.lastLoadedUrl)
    }

    // 13. SSL errors
    @Test
    fun sslErrorCancelsTheLoad() {
        val a = start()
        var cancelled = false
        // The SslError is null, so the activity must cancel without reading it.
        a.web.webViewClient.onReceivedSslError(a.webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }

    // 14. Resume
    private fun resumeAfterLocation(a: MainActivity, finished: String, locationOn: Boolean) {
        // Marks the finished page as last good, then pauses and resumes with location switched in
        // between, as on return from the settings screen.
        a.web.webViewClient.onPageFinished(a.webView, finished)
        controller.pause()
        location(locationOn)
        controller.resume()
    }

    @Test
    fun resumeReloadsTheShownPageOnceLocationIsOn() {
        location(false)
        val a = start()
        resumeAfterLocation(a, site, locationOn = true)
        // Location came on while paused, so the shown page is reloaded once.
        assertEquals(1, a.web.reloadInvocations)
        // Back from a file chooser, location having been on all along: the page and its input stay
        resumeAfterLocation(a, site, locationOn = true)
        assertEquals(1, a.web.reloadInvocations)
    }

    @Test
    fun dataUrlDoesNotBecomeTheLastGoodOne() {
        location(false)
        val a = start()
        // A data URL never becomes the last good page, so there is nothing to reload.
        resumeAfterLocation(a, "data:text/html,offline", locationOn = true)
        assertEquals(0, a.web.reloadInvocations)
    }
}

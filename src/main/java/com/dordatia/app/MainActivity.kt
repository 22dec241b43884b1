package com.dordatia.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.File
import java.security.MessageDigest

class MainActivity : AppCompatActivity() {

    private val siteUrl = "https://site.example/index.html"
    private val handler = Handler(Looper.getMainLooper())
    private val cacheFolder by lazy { File(cacheDir, "web_cache") }

    private lateinit var container: FrameLayout
    private lateinit var webView: WebView
    private lateinit var errorBanner: TextView
    private lateinit var successBanner: TextView
    private lateinit var redGlobe: GlobeView
    private lateinit var greenGlobe: GlobeView
    private lateinit var btnRefresh: ImageButton

    private var networkReceiver: BroadcastReceiver? = null
    private var wasOffline = false
    private var errorBannerHideRunnable: Runnable? = null
    private var successBannerHideRunnable: Runnable? = null
    private var lastGoodUrl = ""
    private var globeBlinkRunnable: Runnable? = null
    private var greenGlobeHideRunnable: Runnable? = null
    private var isGlobeBlinking = false
    private var gpsWasEnabled = false

    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val results = if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let { data ->
                if (data.clipData != null) {
                    Array(data.clipData!!.itemCount) { i -> data.clipData!!.getItemAt(i).uri }
                } else {
                    data.data?.let { arrayOf(it) }
                }
            }
        } else null
        fileChooserCallback?.onReceiveValue(results)
        fileChooserCallback = null
    }

    private val requiredPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_CONTACTS
    )

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.isEmpty()) return@registerForActivityResult
        val denied = permissions.entries.any { !it.value }
        if (denied) {
            showErrorBanner("Некоторые функции могут работать некорректно без разрешений")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestAllPermissions()

        if (!cacheFolder.exists()) cacheFolder.mkdirs()

        container = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        errorBanner = TextView(this).apply {
            text = "⚠ Нет подключения к интернету"
            setTextColor(Color.RED)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(60, 30, 60, 30)
            gravity = Gravity.CENTER
            visibility = View.GONE
            elevation = 999f
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }

        successBanner = TextView(this).apply {
            text = "⚠ Интернет соединение восстановлено"
            setTextColor(Color.parseColor("#00AA00"))
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(60, 30, 60, 30)
            gravity = Gravity.CENTER
            visibility = View.GONE
            elevation = 999f
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }

        val globeSize = (28 * resources.displayMetrics.density).toInt()
        val globeMargin = (16 * resources.displayMetrics.density).toInt()

        redGlobe = GlobeView(this, globeColor = Color.RED).apply {
            visibility = View.GONE
            elevation = 999f
            layoutParams = FrameLayout.LayoutParams(
                globeSize, globeSize,
                Gravity.END or Gravity.TOP
            ).apply {
                topMargin = globeMargin
                rightMargin = globeMargin
            }
            setOnClickListener { showErrorBanner() }
        }

        greenGlobe = GlobeView(this, globeColor = Color.parseColor("#00AA00")).apply {
            visibility = View.GONE
            elevation = 999f
            layoutParams = FrameLayout.LayoutParams(
                globeSize, globeSize,
                Gravity.END or Gravity.TOP
            ).apply {
                topMargin = globeMargin
                rightMargin = globeMargin
            }
        }

        val btnSize = (30 * resources.displayMetrics.density).toInt()
        btnRefresh = ImageButton(this).apply {
            setImageResource(android.R.drawable.ic_menu_rotate)
            setColorFilter(Color.parseColor("#00E5FF"))
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#0D1B2A"))
                setStroke((2 * resources.displayMetrics.density).toInt(), Color.parseColor("#00E5FF"))
            }
            visibility = View.GONE
            elevation = 999f
            layoutParams = FrameLayout.LayoutParams(
                btnSize, btnSize,
                Gravity.END or Gravity.TOP
            ).apply {
                topMargin = (12 * resources.displayMetrics.density).toInt()
                rightMargin = (8 * resources.displayMetrics.density).toInt()
            }
            alpha = 0.9f
            setOnTouchListener { _, event ->
                when (event.action) {
                    android.view.MotionEvent.ACTION_DOWN -> {
                        animate().alpha(0.6f).setDuration(100).start()
                    }
                    android.view.MotionEvent.ACTION_UP,
                    android.view.MotionEvent.ACTION_CANCEL -> {
                        animate().alpha(0.9f).setDuration(100).start()
                    }
                }
                false
            }
            setOnClickListener {
                webView.clearCache(true)
                webView.reload()
                animate().rotationBy(360f).setDuration(800).start()
            }
        }

        container.addView(webView)
        container.addView(errorBanner)
        container.addView(successBanner)
        container.addView(redGlobe)
        container.addView(greenGlobe)
        container.addView(btnRefresh)
        setContentView(container)

        setupWebView()
        registerNetworkMonitor()

        setupBackPressed()

        if (hasInternet()) {
            if (!isGpsEnabled()) {
                showGpsEnableDialog()
            }
            webView.loadUrl(siteUrl)
        } else {
            loadCachedOrShowError()
            startRedGlobeBlink()
        }
    }

    private fun requestAllPermissions() {
        val ungranted = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (ungranted.isNotEmpty()) {
            permissionLauncher.launch(ungranted.toTypedArray())
        }
    }

    private fun isGpsEnabled(): Boolean {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun showGpsEnableDialog() {
        runOnUiThread {
            AlertDialog.Builder(this).apply {
                setTitle("GPS выключен")
                setMessage("Для определения вашего местоположения на карте необходимо включить геолокацию в настройках телефона.")
                setPositiveButton("Открыть настройки") { _, _ ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                setNegativeButton("Продолжить без GPS") { dialog, _ ->
                    dialog.dismiss()
                }
                setCancelable(false)
                show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reload only when location was switched on while away, not after a file chooser or dialog
        val gpsEnabled = isGpsEnabled()
        if (gpsEnabled && !gpsWasEnabled && lastGoodUrl.isNotEmpty()) {
            webView.reload()
        }
        gpsWasEnabled = gpsEnabled
    }

    private fun setupBackPressed() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            setSupportMultipleWindows(true)
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.addJavascriptInterface(CacheBridge(), "AndroidCache")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?, callback: GeolocationPermissions.Callback?
            ) {
                callback?.invoke(origin, isSiteOrigin(origin?.let { Uri.parse(it) }), false)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                val intent = fileChooserParams?.createIntent()
                    ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    }
                return try {
                    fileChooserLauncher.launch(intent)
                    true
                } catch (e: Exception) {
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = null
                    false
                }
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                runOnUiThread {
                    if (request != null) {
                        if (isSiteOrigin(request.origin)) {
                            request.grant(request.resources)
                        } else {
                            request.deny()
                        }
                    }
                }
            }

            override fun onCreateWindow(
                view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
            ): Boolean {
                // Links opened in a new window are loaded in the main WebView instead
                // The transport arrives empty: the new window's WebView is ours to hand over
                val newWebView = WebView(this@MainActivity)
                (resultMsg?.obj as? WebView.WebViewTransport)?.webView = newWebView
                newWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView?, req: WebResourceRequest?): Boolean {
                        webView.loadUrl(req?.url.toString())
                        return true
                    }
                }
                resultMsg?.sendToTarget()
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (url != null && !url.startsWith("data:")) {
                    lastGoodUrl = url
                    runOnUiThread {
                        btnRefresh.visibility = if (url.contains("profile.html")) View.VISIBLE else View.GONE
                    }
                }
                // Snapshot the rendered page into the offline cache
                view?.evaluateJavascript("""
                    try {
                        var html = document.documentElement.outerHTML;
                        if (html && html.length > 100) {
                            AndroidCache.savePage(window.location.href, html);
                        }
                    } catch(e) {}
                """.trimIndent(), null)
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    val failedUrl = request.url.toString()
                    val cached = loadFromCache(failedUrl)
                    if (cached != null) {
                        view?.loadDataWithBaseURL(failedUrl, cached, "text/html", "UTF-8", failedUrl)
                    } else if (lastGoodUrl.isNotEmpty() && lastGoodUrl != failedUrl) {
                        val goodCached = loadFromCache(lastGoodUrl)
                        if (goodCached != null) {
                            view?.loadDataWithBaseURL(lastGoodUrl, goodCached, "text/html", "UTF-8", lastGoodUrl)
                        } else {
                            view?.loadUrl(lastGoodUrl)
                        }
                    } else {
                        val siteCached = loadFromCache(siteUrl)
                        if (siteCached != null) {
                            view?.loadDataWithBaseURL(siteUrl, siteCached, "text/html", "UTF-8", siteUrl)
                        }
                    }
                    showErrorBanner()
                }
            }

            override fun onReceivedSslError(
                view: WebView?, handler: SslErrorHandler?, error: SslError?
            ) {
                handler?.cancel()
            }
        }
    }

    private fun isSiteOrigin(origin: Uri?): Boolean {
        if (origin == null) return false
        val site = Uri.parse(siteUrl)
        return origin.scheme.equals(site.scheme, ignoreCase = true) &&
                origin.host.equals(site.host, ignoreCase = true) &&
                origin.port == site.port
    }

    private fun loadFromCache(url: String): String? {
        return try {
            val file = getCacheFile(url)
            if (file.exists() && file.length() > 100) file.readText(Charsets.UTF_8) else null
        } catch (e: Exception) { null }
    }

    private fun loadCachedOrShowError() {
        val cached = loadFromCache(siteUrl)
        if (cached != null) {
            webView.loadDataWithBaseURL(siteUrl, cached, "text/html", "UTF-8", siteUrl)
            lastGoodUrl = siteUrl
        } else {
            webView.loadUrl(siteUrl)
        }
        showErrorBanner()
    }

    // Cache file name is the MD5 hex of the page URL
    private fun getCacheFile(url: String): File {
        val md = MessageDigest.getInstance("MD5")
        val hash = md.digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(cacheFolder, "$hash.html")
    }

    private fun registerNetworkMonitor() {
        networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (hasInternet()) {
                    if (wasOffline) {
                        wasOffline = false
                        stopRedGlobeBlink()
                        showSuccessBanner()
                        showGreenGlobe()
                        webView.reload()
                    }
                } else {
                    wasOffline = true
                    showErrorBanner()
                    startRedGlobeBlink()
                }
            }
        }
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun hasInternet(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun showErrorBanner(message: String? = null) {
        runOnUiThread {
            errorBannerHideRunnable?.let { handler.removeCallbacks(it) }
            errorBanner.animate().cancel()
            successBannerHideRunnable?.let { handler.removeCallbacks(it) }
            successBanner.animate().cancel()
            successBanner.visibility = View.GONE
            successBanner.alpha = 1f

            message?.let { errorBanner.text = it }
            errorBanner.alpha = 1f
            errorBanner.visibility = View.VISIBLE
            errorBanner.bringToFront()

            errorBannerHideRunnable = Runnable {
                errorBanner.animate().alpha(0f).setDuration(3000).withEndAction {
                    errorBanner.visibility = View.GONE
                    errorBanner.alpha = 1f
                    errorBanner.text = "⚠ Нет подключения к интернету"
                }.start()
            }
            handler.postDelayed(errorBannerHideRunnable!!, 3000)
        }
    }

    private fun showSuccessBanner() {
        runOnUiThread {
            successBannerHideRunnable?.let { handler.removeCallbacks(it) }
            successBanner.animate().cancel()
            errorBannerHideRunnable?.let { handler.removeCallbacks(it) }
            errorBanner.animate().cancel()
            errorBanner.visibility = View.GONE
            errorBanner.alpha = 1f

            successBanner.alpha = 1f
            successBanner.visibility = View.VISIBLE
            successBanner.bringToFront()

            successBannerHideRunnable = Runnable {
                successBanner.animate().alpha(0f).setDuration(5000).withEndAction {
                    successBanner.visibility = View.GONE
                    successBanner.alpha = 1f
                }.start()
            }
            handler.postDelayed(successBannerHideRunnable!!, 10000)
        }
    }

    private fun startRedGlobeBlink() {
        runOnUiThread {
            stopAllGlobeAnimations()
            greenGlobe.visibility = View.GONE
            greenGlobe.alpha = 1f

            redGlobe.alpha = 1f
            redGlobe.visibility = View.VISIBLE
            redGlobe.bringToFront()

            isGlobeBlinking = true
            globeBlinkRunnable = object : Runnable {
                override fun run() {
                    if (!isGlobeBlinking) return
                    if (redGlobe.alpha > 0.5f) {
                        redGlobe.animate().alpha(0f).setDuration(1500).withEndAction {
                            if (isGlobeBlinking) {
                                redGlobe.animate().alpha(1f).setDuration(1500).withEndAction {
                                    if (isGlobeBlinking) handler.postDelayed(this, 0)
                                }.start()
                            }
                        }.start()
                    } else {
                        redGlobe.animate().alpha(1f).setDuration(1500).withEndAction {
                            if (isGlobeBlinking) handler.postDelayed(this, 0)
                        }.start()
                    }
                }
            }
            handler.post(globeBlinkRunnable!!)
        }
    }

    private fun stopRedGlobeBlink() {
        runOnUiThread {
            isGlobeBlinking = false
            globeBlinkRunnable?.let { handler.removeCallbacks(it) }
            globeBlinkRunnable = null
            redGlobe.animate().cancel()
            if (redGlobe.visibility == View.VISIBLE) {
                redGlobe.animate().alpha(0f).setDuration(3000).withEndAction {
                    redGlobe.visibility = View.GONE
                    redGlobe.alpha = 1f
                }.start()
            }
        }
    }

    private fun showGreenGlobe() {
        runOnUiThread {
            stopAllGlobeAnimations()
            redGlobe.visibility = View.GONE
            redGlobe.alpha = 1f

            greenGlobe.alpha = 1f
            greenGlobe.visibility = View.VISIBLE
            greenGlobe.bringToFront()

            greenGlobeHideRunnable?.let { handler.removeCallbacks(it) }
            greenGlobeHideRunnable = Runnable {
                greenGlobe.animate().alpha(0f).setDuration(3000).withEndAction {
                    greenGlobe.visibility = View.GONE
                    greenGlobe.alpha = 1f
                }.start()
            }
            handler.postDelayed(greenGlobeHideRunnable!!, 20000)
        }
    }

    private fun stopAllGlobeAnimations() {
        isGlobeBlinking = false
        globeBlinkRunnable?.let { handler.removeCallbacks(it) }
        globeBlinkRunnable = null
        greenGlobeHideRunnable?.let { handler.removeCallbacks(it) }
        greenGlobeHideRunnable = null
        redGlobe.animate().cancel()
        greenGlobe.animate().cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        networkReceiver?.let { unregisterReceiver(it) }
    }

    // Exposed to page JavaScript as "AndroidCache" to store page snapshots; a page may store only
    // its own, so no other page can overwrite the site's snapshot
    inner class CacheBridge {
        @JavascriptInterface
        fun savePage(url: String, html: String) {
            runOnUiThread {
                if (url == webView.url) try { getCacheFile(url).writeText(html, Charsets.UTF_8) } catch (_: Exception) {}
            }
        }
    }
}

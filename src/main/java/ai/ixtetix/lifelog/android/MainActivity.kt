package ai.ixtetix.lifelog.android

import ai.ixtetix.lifelog.android.capture.MicCaptureService
import ai.ixtetix.lifelog.android.capture.ScreenProjectionService
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * The whole UI is alleex's mobile website. This activity hosts:
 * - a full-bleed **WebView**, padded by the system insets;
 * - the **recording** toggle (mic plus MediaProjection screen/speaker capture), driven by the page
 *   through the JavaScript bridge.
 */
class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    private var pendingCaptureStart = false

    private val perms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        // With the mic granted, a pending capture start continues to the screen capture consent;
        // otherwise only the mic is started.
        if (granted[Manifest.permission.RECORD_AUDIO] == true) {
            // Set only by toggleCapture, so a request from the intro starts the mic alone. The
            // consent result starts the mic itself.
            if (pendingCaptureStart) {
                pendingCaptureStart = false
                requestProjectionForCapture()
            } else {
                startMic()
            }
        } else {
            // Cleared so a later grant from another request does not jump to the screen capture
            // consent.
            pendingCaptureStart = false
            toast("Microphone permission is required to record.")
        }
    }

    private val projectionConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val data = res.data
        if (res.resultCode == Activity.RESULT_OK && data != null) {
            // Start the mic too, then hand the consent token to the capture service.
            startMic()
            // The service needs both the result code and the data intent to obtain the
            // MediaProjection.
            val i = Intent(this, ScreenProjectionService::class.java).apply {
                putExtra("result_code", res.resultCode)
                putExtra("result_data", data)
            }
            // startForegroundService obliges the service to call startForeground shortly after it
            // starts.
            startForegroundService(i)
        } else {
            // User declined or dismissed: fall back to mic-only, still useful.
            toast("Screen and speaker capture skipped, permission not granted. Recording mic only.")
            startMic()
        }
    }

    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data))
        fileCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val base = Prefs.baseUrl(this)

        web = WebView(this)
        // Pad the root container by system bars, the display cutout and the IME so the page
        // never draws beneath them.
        val root = FrameLayout(this).apply { addView(web) }
        setContentView(root)
        applyInsets(root)
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            safeBrowsingEnabled = true
            // Lets the page recognize that it runs inside this app.
            userAgentString = "$userAgentString $APP_UA_MARKER"
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        }

        // Seed the session cookie from the stored session only when the cookie is missing.
        val cm = CookieManager.getInstance().apply { setAcceptCookie(true) }
        val nativeSession = Prefs.session(this)
        // Only seeded when no cookie exists, so a cookie the page set is never overwritten by the
        // stored copy.
        if (!nativeSession.isNullOrEmpty() && readSessionCookie(base) == null) {
            cm.setCookie(base, "alleex_session=$nativeSession")
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Native settings link, intercepted before the host check.
                if (uri.toString().startsWith(SETTINGS_URI)) {
                    startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                    return true
                }
                // Non-web schemes and other hosts are handed to other apps.
                if (uri.scheme != "https" && uri.scheme != "http" || uri.host != Uri.parse(base).host) {
                    // This fails when no app handles the URI, and the link is then dropped.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    return true
                }
                // Same-host web pages load inside the WebView.
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Mirror the session cookie into prefs after every page load.
                syncSessionFromCookies()
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // A chooser still awaiting an answer is completed with null first, so the page's
                // earlier request resolves as cancelled.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                // Returning false on a failed launch tells the WebView that no chooser is showing.
                // The callback is dropped so it is never answered twice.
                return runCatching { fileChooser.launch(fileChooserParams.createIntent()) }
                    .onFailure { fileCallback = null }
                    .isSuccess
            }
        }

        // Exposed to the page's JavaScript as `alleexNative`.
        web.addJavascriptInterface(NativeBridge(), "alleexNative")

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disabling this callback before re-dispatching lets the default back handling run
                // instead of landing here again.
                if (web.canGoBack()) web.goBack() else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })

        // Mic already granted: record at once on the first launch, later only if still on, keeping
        // a pause. Otherwise show the one-time intro, which asks for the permissions.
        if (hasMic() && (!Prefs.introDone(this) || Prefs.isRecording(this))) {
            // Marked done so the intro is skipped on later launches once the mic is granted.
            Prefs.setIntroDone(this, true)
            startMic(resume = false)
        } else if (!Prefs.introDone(this)) {
            showIntro()
        }

        // Loaded last, after the cookie, clients and bridge are in place, so the first page sees
        // them all.
        web.loadUrl(base)
    }

    private fun applyInsets(root: FrameLayout) {
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val i = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime(),
            )
            v.setPadding(i.left, i.top, i.right, i.bottom)
            // Returned unconsumed so child views also receive the insets.
            insets
        }
    }

    private fun showIntro() {
        AlertDialog.Builder(this)
            .setTitle("alleex")
            .setMessage(
                "alleex records continuously in the background, including other people's voices, " +
                    "and uploads it to your server. A persistent notification shows while it is " +
                    "recording and lets you pause at any time.",
            )
            .setPositiveButton("Start recording") { _, _ ->
                Prefs.setIntroDone(this, true)
                requestMicPerms()
            }
            .setNegativeButton("Just browse") { _, _ -> Prefs.setIntroDone(this, true) }
            .setCancelable(false)
            .show()
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // The session cookie may have changed while the app was away, so refresh on every
        // foreground return.
        syncSessionFromCookies()
    }
    /**
     * Flushing writes cookies to persistent storage, so the session survives the process being
     * killed.
     */
    override fun onPause() { web.onPause(); CookieManager.getInstance().flush(); super.onPause() }
    override fun onDestroy() { web.destroy(); super.onDestroy() }

    private fun syncSessionFromCookies() {
        // Null is passed when the cookie is absent or empty.
        Prefs.setSession(this, readSessionCookie(Prefs.baseUrl(this)))
    }

    /**
     * getCookie returns pairs joined by "; ". For "a=1; alleex_session=xyz" this yields "xyz". A
     * missing cookie or an empty value yields null. Text after the first '=' is kept whole.
     */
    private fun readSessionCookie(url: String): String? =
        CookieManager.getInstance().getCookie(url)
            ?.split(';')
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("alleex_session=") }
            ?.substringAfter('=')
            ?.takeIf { it.isNotEmpty() }

    // --- permissions & services -------------------------------------------------

    private fun hasMic(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun requestMicPerms() {
        val want = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS is a runtime permission only from API 33. The result handler
            // checks only RECORD_AUDIO, so a denied notification permission blocks nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        perms.launch(want.toTypedArray())
    }

    private fun startMic(resume: Boolean = true) {
        // Clears any pause, so an explicit start always records.
        if (resume) Prefs.setPaused(this, false)
        Prefs.setRecording(this, true)
        startForegroundService(Intent(this, MicCaptureService::class.java))
    }

    private fun toggleCapture() {
        if (Prefs.isRecording(this)) {
            // One toggle stops whatever capture is running.
            stopAllCapture()
            return
        }
        // Without the mic, ask for it first; the screen capture consent follows once it is
        // granted. Otherwise go straight to the screen capture consent.
        if (!hasMic()) {
            pendingCaptureStart = true
            requestMicPerms()
        } else {
            requestProjectionForCapture()
        }
    }

    private fun stopAllCapture() {
        Prefs.setRecording(this, false)
        stopService(Intent(this, MicCaptureService::class.java))
        // Both services are stopped even when only the mic was running. Stopping a service that is
        // not running has no effect.
        stopService(Intent(this, ScreenProjectionService::class.java))
    }

    /** MediaProjection consent intent; result handled in [projectionConsent]. */
    private fun requestProjectionForCapture() {
        projectionConsent.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()

    /** JavaScript bridge for the page's recording controls. */
    private inner class NativeBridge {
        @JavascriptInterface
        fun toggle() {
            // Bridge methods are called on a WebView background thread, and launching permission
            // or consent requests needs the main thread.
            runOnUiThread { toggleCapture() }
        }

        @JavascriptInterface
        fun isRecording(): Boolean {
            // True while any capture runs, the mic alone included, so the page shows what toggle()
            // will act on.
            return Prefs.isRecording(this@MainActivity)
        }

    }

    companion object {
        const val SETTINGS_URI = "alleex-native://settings"

        // Appended to the WebView's user agent.
        const val APP_UA_MARKER = "alleex-android/1"
    }
}

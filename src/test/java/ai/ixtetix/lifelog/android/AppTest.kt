package ai.ixtetix.lifelog.android

import ai.ixtetix.lifelog.android.capture.*
import android.Manifest.permission.*
import android.app.*
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.projection.*
import android.net.Uri
import android.os.*
import android.view.ViewGroup
import android.webkit.*
import android.widget.EditText
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import stubs.*
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicLong

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioPolicyService::class])
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AlleexServer()
    private val mic = MicCaptureService::class.java.name

    @Before fun pointAtServer() = Prefs.setBaseUrl(app, server.url)
    @After fun stopServer() = server.stop()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun Activity.view(i: Int) = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(i)
    private fun MainActivity.bridge(name: String) = shadowOf(view(0) as WebView).getJavascriptInterface("alleexNative")
        .let { it.javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(it) }
    private fun started() = shadowOf(app).nextStartedService?.component?.className
    private fun grant(a: Activity) = shadowOf(a).lastRequestedPermission.run {
        shadowOf(app).grantPermissions(*requestedPermissions)
        a.onRequestPermissionsResult(requestCode, requestedPermissions, IntArray(requestedPermissions.size))
    }
    private fun await(what: () -> Boolean) = repeat(1000) { if (!what()) Thread.sleep(20) }

    @Test fun webViewLoadsServerRoutesLinksChoosesFilesAndGoesBack() {
        val a = launch().get()
        val web = a.view(0) as WebView
        assertEquals(server.url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.userAgentString.endsWith(" " + MainActivity.APP_UA_MARKER))
        // MainActivity reads only the request's URL.
        fun opens(url: String) = web.webViewClient.shouldOverrideUrlLoading(web, Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)
        val links = listOf(MainActivity.SETTINGS_URI, "https://elsewhere.example/", server.url + "a")
        assertEquals(listOf(true, true, false), links.map(::opens))
        assertEquals(links[1], shadowOf(a).nextStartedActivity.dataString)
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        // A second chooser first cancels the pending one.
        var answer: Array<Uri>? = arrayOf()
        repeat(2) { web.webChromeClient!!.onShowFileChooser(web, { answer = it }, params) }
        assertNull(answer)
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).nextStartedActivityForResult.intent.action)
        links.forEach { shadowOf(web).pushEntryToHistory(it) }
        repeat(3) { a.onBackPressedDispatcher.onBackPressed() }
        assertEquals(2, shadowOf(web).goBackInvocations)
        assertTrue(a.isFinishing)
    }

    @Test fun settingsStoresServerUnlessBlank() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        for (typed in listOf(" ", "https://home.example/")) {
            (a.view(0) as EditText).setText(typed)
            a.view(1).performClick()
            assertEquals(typed.isBlank(), !a.isFinishing)
        }
        assertEquals("https://home.example/", Prefs.baseUrl(app))
    }

    @Test fun crashReportReachesServer() {
        Thread({ throw IllegalStateException("boom") }, "crasher").run { start(); join() }
        val report = server.files().single().readText()
        assertTrue("thread=crasher" in report && "IllegalStateException: boom" in report)
    }

    @Test fun sessionSeedsOnlyWithoutCookieAndMirrorsPage() {
        val cookies = CookieManager.getInstance()
        Prefs.setSession(app, "stored")
        launch()
        assertEquals("alleex_session=stored", cookies.getCookie(server.url))
        cookies.setCookie(server.url, "a=1")
        cookies.setCookie(server.url, "alleex_session=page")
        Prefs.setSession(app, "stored")
        launch()
        // The page's cookie stands, and the resume mirrors it.
        assertEquals("a=1; alleex_session=page", cookies.getCookie(server.url))
        assertEquals("page", Prefs.session(app))
    }

    @Test fun introStartsMic() {
        val a = launch().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(RECORD_AUDIO, POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        grant(a)
        // Mic only: the page must see a recording that its toggle stops.
        assertEquals(true, a.bridge("isRecording"))
        // Relaunched: a pause holds, and so does a stop.
        Prefs.setPaused(app, true)
        launch()
        a.bridge("toggle")
        launch()
        assertEquals(listOf(mic, mic, null, true), List(3) { started() } + Prefs.isPaused(app))
    }

    @Test fun toggleAsksMicThenConsentAndStopsBoth() {
        val a = launch().get()
        fun consent(code: Int) = shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, code, Intent("token"))
        a.bridge("toggle")
        grant(a)
        consent(Activity.RESULT_OK)
        assertEquals(mic, started())
        val i = shadowOf(app).nextStartedService
        assertEquals(ScreenProjectionService::class.java.name, i.component!!.className)
        assertEquals(Activity.RESULT_OK to "token", i.getIntExtra("result_code", 0) to i.getParcelableExtra<Intent>("result_data")!!.action)
        a.bridge("toggle")
        assertEquals(listOf(mic, i.component!!.className), List(2) { shadowOf(app).nextStoppedService.component!!.className })
        assertEquals(false, a.bridge("isRecording"))
        a.bridge("toggle")
        consent(Activity.RESULT_CANCELED)
        assertEquals(listOf(mic, null), List(2) { started() })
    }

    @Test fun micUploadsWavUnlessPaused() {
        Prefs.setSession(app, "s1")
        Prefs.setPaused(app, true)
        val read = AtomicLong()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, off: Int, n: Int, blocking: Boolean) =
                n.also { a.fill(7, off, off + n); read.addAndGet(n.toLong()) }
        })
        val c = Robolectric.buildService(MicCaptureService::class.java).create().startCommand(0, 1)
        val chunk = CaptureService.RATE * 2 * CaptureService.CHUNK_SECONDS
        await { read.get() > 2 * chunk }
        assertTrue(server.files().isEmpty())
        // The notification's action, as Android sends it.
        val resume = shadowOf(c.get()).lastForegroundNotification.actions[0]
        assertEquals("Resume", resume.title)
        c.withIntent(shadowOf(resume.actionIntent).savedIntent).startCommand(0, 2)
        await { server.files().isNotEmpty() }
        val wav = server.files()[0]
        val b = wav.readBytes()
        assertEquals(listOf("0001-mic-wav-s1", "RIFF", 44 + chunk, 7), listOf(wav.name, String(b, 0, 4), b.size, b.last().toInt()))
        c.destroy()
    }

    @Test fun screenCapturesWhileProjectionRuns() {
        var callback: IMediaProjectionCallback? = null
        // The consent screen's answer: the projection granted.
        val token = Binder().apply { attachInterface(object : IMediaProjection.Default() {
            override fun start(cb: IMediaProjectionCallback) { callback = cb }
            override fun canProjectAudio() = true
        }, IMediaProjection.Stub.DESCRIPTOR) }
        val data = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
        val c = Robolectric.buildService(ScreenProjectionService::class.java,
            Intent().putExtra("result_code", Activity.RESULT_OK).putExtra("result_data", data)).create().startCommand(0, 1)
        assertTrue(Prefs.capturingScreen(app))
        assertEquals(2, app.getSystemService(DisplayManager::class.java).displays.size)
        await { server.files().isNotEmpty() }
        assertEquals("0001-speaker-wav-null", server.files()[0].name)
        callback!!.onStop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        c.destroy()
        assertFalse(Prefs.capturingScreen(app))
    }
}

/** The app's start (README), with Robolectric as its Android. Surefire runs it only when named. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val server = AlleexServer()
        Prefs.setBaseUrl(app, server.url)
        if (System.getProperty("grant") == "true") shadowOf(app).grantPermissions(RECORD_AUDIO)
        // The mic hears silence in real time: 16-bit samples at 16 kHz.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, off: Int, n: Int, blocking: Boolean) = minOf(n, 3200).also { Thread.sleep(100) }
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // As Android does, each service that the app started is created.
        val services = generateSequence { shadowOf(app).nextStartedService }.toList().map { i ->
            @Suppress("UNCHECKED_CAST") val cls = Class.forName(i.component!!.className) as Class<Service>
            Robolectric.buildService(cls, i).create().startCommand(0, 1)
        }
        Thread.sleep(1000L * Integer.getInteger("seconds", 10))
        activity.pause().stop().destroy()
        services.forEach { it.destroy() }
        server.stop()
    }
}

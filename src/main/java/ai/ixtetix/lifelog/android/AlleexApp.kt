package ai.ixtetix.lifelog.android

import ai.ixtetix.lifelog.android.net.Api
import android.app.Application
import android.os.Build

/**
 * Process-level setup. Installs a last-resort crash reporter: on an uncaught exception a
 * best-effort report is sent to the server, then the previous handler runs as usual so the
 * normal crash behavior is unchanged.
 */
class AlleexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Captured before replacing it, so the crash can still be passed on to it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val version = packageManager.getPackageInfo(packageName, 0).versionName
                val report = buildString {
                    appendLine("app=$version sdk=${Build.VERSION.SDK_INT} model=${Build.MODEL}")
                    appendLine("thread=${thread.name}")
                    append(throwable.stackTraceToString())
                }
                Api.reportCrash(Prefs.baseUrl(this), report)
            }
            // Null when no handler was installed earlier; then nothing further runs here.
            previous?.uncaughtException(thread, throwable)
        }
    }
}

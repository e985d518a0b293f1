package ai.ixtetix.lifelog.android

import android.content.Context

/** The app's settings and state, in one SharedPreferences file. */
object Prefs {
    // The user's own server, until Settings names another.
    const val DEFAULT_BASE_URL = "http://localhost:8080/"

    private fun prefs(c: Context) = c.getSharedPreferences("alleex", Context.MODE_PRIVATE)
    private fun flag(c: Context, key: String) = prefs(c).getBoolean(key, false)
    private fun put(c: Context, key: String, v: Boolean) = prefs(c).edit().putBoolean(key, v).apply()

    fun baseUrl(c: Context): String = prefs(c).getString("base_url", null) ?: DEFAULT_BASE_URL
    fun setBaseUrl(c: Context, url: String) = prefs(c).edit().putString("base_url", url).apply()
    // The page's `alleex_session` cookie, which the uploads carry. Null removes it.
    fun session(c: Context): String? = prefs(c).getString("session", null)
    fun setSession(c: Context, s: String?) = prefs(c).edit().putString("session", s).apply()
    fun introDone(c: Context) = flag(c, "intro_done")
    fun setIntroDone(c: Context, v: Boolean) = put(c, "intro_done", v)
    fun isRecording(c: Context) = flag(c, "recording")
    fun setRecording(c: Context, v: Boolean) = put(c, "recording", v)
    fun isPaused(c: Context) = flag(c, "paused")
    fun setPaused(c: Context, v: Boolean) = put(c, "paused", v)
    fun capturingScreen(c: Context) = flag(c, "capturing_screen")
    fun setCapturingScreen(c: Context, v: Boolean) = put(c, "capturing_screen", v)
}

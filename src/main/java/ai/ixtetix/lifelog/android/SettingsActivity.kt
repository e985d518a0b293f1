package ai.ixtetix.lifelog.android

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

/** The one setting: the server that the WebView, crash reports and uploads use. */
class SettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = EditText(this).apply { setText(Prefs.baseUrl(this@SettingsActivity)) }
        val save = Button(this).apply { text = "Save" }
        save.setOnClickListener {
            val s = url.text.toString().trim()
            if (s.isEmpty()) return@setOnClickListener Toast.makeText(this, "Enter the server URL.", Toast.LENGTH_SHORT).show()
            Prefs.setBaseUrl(this, s)
            finish()
        }
        setContentView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(url); addView(save) })
    }
}

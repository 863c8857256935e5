/*
 * Opens NextAppActivity in a fresh task, passing a URL built from the configured server address
 * when the config is available; showUrl resolves the URL and startMainActivity builds and fires
 * the intent.
 */
package online.lanvavex.app.utils

import android.content.Context
import android.content.Intent
import java.util.Locale
import kotlin.jvm.JvmStatic
import online.lanvavex.app.app.App
import online.lanvavex.app.flows.nextapp.NextAppActivity

object AppUtils {

    @JvmStatic
    fun showUrl(context: Context) {
        showUrl(context, "")
    }

    private fun showUrl(context: Context, path: String) {
        try {
            // With the config unavailable, the activity still opens, just without a url extra.
            if (!App.di.config.isAvailable) {
                startMainActivity(context, "")
                return
            } else {
                val config = App.di.config

                val serverUrl = config.nextAppUrl
                val cleanPath = if (!path.lowercase(Locale.getDefault())
                        .startsWith("http://") && !path.lowercase().startsWith("https://")
                ) "$serverUrl$path" else path
                startMainActivity(context, cleanPath)
            }
        } catch (e: Exception) {
            // Failures are only logged, so no activity starts.
            errorlog(e.toString())
        }
    }

    private fun startMainActivity(context: Context, path: String) {
        val intent = Intent(context, NextAppActivity::class.java)

        if (path.isNotEmpty()) {
            intent.putExtra("url", path)
        }
        // CLEAR_TASK with NEW_TASK drops the task's existing activities before this one starts.
        intent.flags =
            (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)
    }
}

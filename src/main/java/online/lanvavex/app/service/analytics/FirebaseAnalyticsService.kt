/*
 * Logs events to Firebase Analytics, packing the optional describe string and value int into a
 * Bundle under the same keys eventParams uses; an event with neither gets an empty Bundle.
 */
package online.lanvavex.app.service.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsService(context: Context) : AnalyticsService {
    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun event(event: String, describe: String?, value: Int?) {
        val params = Bundle().apply {
            describe?.let { putString("describe", it) }
            value?.let { putInt("value", it) }
        }
        analytics.logEvent(event, params)
    }

    override fun setUserId(userId: String) {
        analytics.setUserId(userId)
    }
}

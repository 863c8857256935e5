/*
 * Maps analytics onto OneSignal user tags: each event sets a tag named after it, valued by
 * describe, else value as text, else an empty string.
 */
package online.lanvavex.app.service.analytics

import android.content.Context
import com.onesignal.OneSignal

class OneSignalService(context: Context, appId: String) : AnalyticsService {
    init {
        OneSignal.initWithContext(context, appId)
    }

    override fun event(event: String, describe: String?, value: Int?) {
        OneSignal.User.addTag(event, describe ?: value?.toString() ?: "")
    }

    override fun setUserId(userId: String) {
        OneSignal.login(userId)
    }
}

/*
 * Sends analytics through AppMetrica: the SDK is activated with the API key when the object is
 * built, events carry the optional details map, and user ids become the profile ID.
 */
package online.lanvavex.app.service.analytics

import android.content.Context
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

class AppMetricaService(context: Context, apiKey: String) : AnalyticsService {
    init {
        AppMetrica.activate(context, AppMetricaConfig.newConfigBuilder(apiKey).build())
    }

    override fun event(event: String, describe: String?, value: Int?) {
        AppMetrica.reportEvent(event, eventParams(describe, value))
    }

    override fun setUserId(userId: String) {
        AppMetrica.setUserProfileID(userId)
    }
}

/*
 * Reports analytics through the AppsFlyer SDK singleton, which is initialized with the tracking
 * key and then started as soon as the object is built; events go out with the optional details
 * map, and user ids become the customer user id.
 */
package online.lanvavex.app.service.analytics

import android.app.Application
import android.content.Context
import com.appsflyer.AppsFlyerLib

class AppsFlyerService(
    private val context: Context,
    trackingKey: String,
    application: Application,
) : AnalyticsService {
    private val appsFlyer = AppsFlyerLib.getInstance()

    init {
        appsFlyer.init(trackingKey, null, context)
        appsFlyer.start(application)
    }

    fun getAppsflyerId(): String? = appsFlyer.getAppsFlyerUID(context)

    override fun event(event: String, describe: String?, value: Int?) {
        appsFlyer.logEvent(context, event, eventParams(describe, value))
    }

    override fun setUserId(userId: String) {
        appsFlyer.setCustomerUserId(userId)
    }
}

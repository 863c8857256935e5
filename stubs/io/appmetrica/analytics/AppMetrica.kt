// Stand-in for the AppMetrica SDK (its server can't be reached here): logs what it would send.
package io.appmetrica.analytics

import android.content.Context
import android.util.Log

class AppMetricaConfig private constructor(val apiKey: String) {
    class Builder(private val apiKey: String) {
        fun build() = AppMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object AppMetrica {
    private const val TAG = "AppMetrica"

    /**
     * The real activate starts AppMetrica's reporting; this only logs the key.
     */
    @JvmStatic
    fun activate(context: Context, config: AppMetricaConfig) {
        Log.i(TAG, "activate ${config.apiKey}")
    }

    @JvmStatic
    fun reportEvent(eventName: String, attributes: Map<String, Any>?) {
        Log.i(TAG, "event $eventName $attributes")
    }

    @JvmStatic
    fun setUserProfileID(profileId: String?) {
        Log.i(TAG, "user id $profileId")
    }
}

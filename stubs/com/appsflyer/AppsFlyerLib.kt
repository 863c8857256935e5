// Stand-in for the AppsFlyer SDK (its server can't be reached here): logs what it would send, and
// keeps one AppsFlyer id per install in the app's preferences.
package com.appsflyer

import android.content.Context
import android.util.Log
import java.util.UUID

class AppsFlyerLib private constructor() {
    fun init(devKey: String, conversionListener: Any?, context: Context): AppsFlyerLib {
        Log.i(TAG, "init $devKey")
        return this
    }

    fun start(context: Context) {
        Log.i(TAG, "start")
    }

    fun getAppsFlyerUID(context: Context): String? {
        val prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE)
        return prefs.getString("uid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("uid", it).apply() }
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        Log.i(TAG, "event $eventName $eventValues")
    }

    fun setCustomerUserId(id: String?) {
        Log.i(TAG, "user id $id")
    }

    companion object {
        private const val TAG = "AppsFlyer"
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}

// Stand-in for Firebase Remote Config (its server can't be reached here): a fetch reads the values
// as one JSON object from the URL in the system property firebase.remoteconfig.url (a file: or
// loopback URL). With no such setting, or an unreadable URL, the fetch fails.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import java.net.URL
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {
    private var values = JSONObject()

    fun fetchAndActivate(): Task<Boolean> = try {
        val url = System.getProperty(URL_PROPERTY) ?: throw IllegalStateException("$URL_PROPERTY is not set")
        values = JSONObject(URL(url).readText())
        Task(true, null)
    } catch (e: Exception) {
        Task(null, e)
    }

    fun getString(key: String): String = values.optString(key, "")

    companion object {
        const val URL_PROPERTY = "firebase.remoteconfig.url"
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

/*
 * Reads both URLs from Firebase Remote Config, and each getter looks up the active value on every
 * access. initialize fetches and activates, records the outcome in isAvailable, then calls back
 * with itself or with the task's exception.
 */
package online.lanvavex.app.service.config.firebase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import online.lanvavex.app.service.config.Config

class RemoteConfig : Config {
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    override var isAvailable: Boolean = false
        private set
    override val healthCheckUrl: String
        get() = remoteConfig.getString("health_check_url")
    override val nextAppUrl: String
        get() = remoteConfig.getString("next_app_url")

    override fun initialize(callback: (result: Config?, error: Exception?) -> Unit) {
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            isAvailable = task.isSuccessful
            if (task.isSuccessful) callback(this, null) else callback(null, task.exception)
        }
    }
}

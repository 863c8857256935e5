/*
 * Implements UserSettingsRepository by storing each setting in the default SharedPreferences under
 * a fixed key. Getters return false for the absent flags and null for absent strings. Setters use
 * apply(), which updates the in-memory values at once and writes to disk in the background. A read
 * straight after a write therefore already sees the new value.
 */
package online.lanvavex.app.service.storage

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import online.lanvavex.app.data.repository.UserSettingsRepository

class UserPreferencesRepository(val context: Context) : UserSettingsRepository {

    companion object {
        private const val HEALTH_CHECK_URL = "healthCheckUrl"
        private const val ACTIVE_ORDERS = "activeOrders"
        private const val MINDBOX_USER_AUTHORIZED = "mindboxUserAuthorized"
        private const val MINDBOX_USER_REGISTERED = "mindboxUserRegistered"
        private const val OFFLINE_HTML = "offlineHtml"
    }

    /**
     * The default preferences file is shared with any other code in the app that opens it, so
     * these keys must not clash with theirs.
     */
    private val mSharedPreferencesInstance: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override var isMindboxUserAuthorized: Boolean
        get() =
        mSharedPreferencesInstance.getBoolean(MINDBOX_USER_AUTHORIZED, false)
        set(isAuthorized) =
        mSharedPreferencesInstance.edit().putBoolean(MINDBOX_USER_AUTHORIZED, isAuthorized).apply()

    override var isMindboxUserRegistered: Boolean
        get() =
        mSharedPreferencesInstance.getBoolean(MINDBOX_USER_REGISTERED, false)
        set(isRegistered) =
        mSharedPreferencesInstance.edit().putBoolean(MINDBOX_USER_REGISTERED, isRegistered).apply()

    override var healthCheckUrl: String?
        get() =
        mSharedPreferencesInstance.getString(HEALTH_CHECK_URL, null)
        set(newHealthCheckUrl) =
        mSharedPreferencesInstance.edit().putString(HEALTH_CHECK_URL, newHealthCheckUrl).apply()

    override var activeOrders: String?
        get() =
        mSharedPreferencesInstance.getString(ACTIVE_ORDERS, null)
        set(newActiveOrders) =
        mSharedPreferencesInstance.edit().putString(ACTIVE_ORDERS, newActiveOrders).apply()

    override var offlineHtml: String?
        get() =
        mSharedPreferencesInstance.getString(OFFLINE_HTML, null)
        set(newOfflineHtml) =
        mSharedPreferencesInstance.edit().putString(OFFLINE_HTML, newOfflineHtml).apply()
}

package online.lanvavex.app.service.storage

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import online.lanvavex.app.data.repository.UserSettingsRepository

class UserPreferencesRepository(val context: Context) : UserSettingsRepository {

    /**
     * Keys in the default preferences file. Renaming one loses its stored value.
     */
    companion object {
        private const val HEALTH_CHECK_URL = "healthCheckUrl"
        private const val ACTIVE_ORDERS = "activeOrders"
        private const val MINDBOX_USER_AUTHORIZED = "mindboxUserAuthorized"
        private const val MINDBOX_USER_REGISTERED = "mindboxUserRegistered"
        private const val OFFLINE_HTML = "offlineHtml"
    }

    private val mSharedPreferencesInstance: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Flags that were never written read as false.
     */
    override fun isMindboxUserAuthorized(): Boolean =
        mSharedPreferencesInstance.getBoolean(MINDBOX_USER_AUTHORIZED, false)
    /**
     * apply() persists asynchronously, but later reads through the same SharedPreferences see the
     * new value at once.
     */
    override fun setMindboxUserAuthorized(isAuthorized: Boolean) =
        mSharedPreferencesInstance.edit().putBoolean(MINDBOX_USER_AUTHORIZED, isAuthorized).apply()

    override fun isMindboxUserRegistered(): Boolean =
        mSharedPreferencesInstance.getBoolean(MINDBOX_USER_REGISTERED, false)
    override fun setMindboxUserRegistered(isRegistered: Boolean) =
        mSharedPreferencesInstance.edit().putBoolean(MINDBOX_USER_REGISTERED, isRegistered).apply()

    /**
     * Returns null if never set. Storing null removes the key.
     */
    override fun getHealthCheckUrl(): String? =
        mSharedPreferencesInstance.getString(HEALTH_CHECK_URL, null)
    override fun setHealthCheckUrl(newHealthCheckUrl: String?) =
        mSharedPreferencesInstance.edit().putString(HEALTH_CHECK_URL, newHealthCheckUrl).apply()

    /**
     * Kept as an opaque string; this class does not parse it.
     */
    override fun getActiveOrders(): String? =
        mSharedPreferencesInstance.getString(ACTIVE_ORDERS, null)
    override fun setActiveOrders(newActiveOrders: String?) =
        mSharedPreferencesInstance.edit().putString(ACTIVE_ORDERS, newActiveOrders).apply()

    override fun getOfflineHtml(): String? =
        mSharedPreferencesInstance.getString(OFFLINE_HTML, null)
    override fun setOfflineHtml(newOfflineHtml: String?) =
        mSharedPreferencesInstance.edit().putString(OFFLINE_HTML, newOfflineHtml).apply()
}

/*
 * Builds and holds the app's shared services, starting with Firebase, user settings and a remote
 * config whose load result decides what comes next. The config callback is posted to the main
 * thread. On success it stores the health-check URL, starts messaging and adds each analytics
 * service whose resource key is set. On failure it notifies init-complete listeners at once and
 * retries after a delay. Deep links wait until the web app reports it is ready, and analytics
 * calls go to every registered service.
 */
package online.lanvavex.app.di

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import java.util.Timer
import java.util.TimerTask
import online.lanvavex.app.R
import online.lanvavex.app.app.App
import online.lanvavex.app.data.repository.UserSettingsRepository
import online.lanvavex.app.flows.camera.TakePhotoItem
import online.lanvavex.app.flows.nextapp.BridgeManager
import online.lanvavex.app.flows.nextapp.DeepLinksManager
import online.lanvavex.app.service.analytics.AnalyticsService
import online.lanvavex.app.service.analytics.AppMetricaService
import online.lanvavex.app.service.analytics.AppsFlyerService
import online.lanvavex.app.service.analytics.FirebaseAnalyticsService
import online.lanvavex.app.service.analytics.OneSignalService
import online.lanvavex.app.service.config.Config
import online.lanvavex.app.service.config.firebase.RemoteConfig
import online.lanvavex.app.service.data.DataDispatcher
import online.lanvavex.app.service.data.DataListener
import online.lanvavex.app.service.messaging.MessagingDispatch
import online.lanvavex.app.service.messaging.firebase.MessagingFirebase
import online.lanvavex.app.service.push.mindbox.MindboxPushService
import online.lanvavex.app.service.storage.UserPreferencesRepository
import online.lanvavex.app.service.wireless.WirelessService
import online.lanvavex.app.service.wireless.WirelessServiceFactory
import online.lanvavex.app.utils.debuglog

class Dependencies(val app: App) {
  /**
   * User settings are created before the config, because finalizeInitConfig writes the
   * health-check URL into them.
   */
  fun initialize() {
    FirebaseApp.initializeApp(app.applicationContext)
    initUserSettings()
    initConfig()
  }

  /**
   * Set on the first notification and never reset, so listeners added later are called
   * immediately.
   */
  private var initialized: Boolean = false

  /**
   * Stays empty unless an AppsFlyer key is configured and the service returns an id.
   */
  var appsflyerId: String = ""

  lateinit var userSettings: UserSettingsRepository

  /**
   * Delivers at most one held link, since deepLinkDetected keeps only the latest.
   */
  fun webAppInitialized() {
    webAppInitialized = true
    pendingDeepLink?.let {
      deepLinksManager.onDeepLinkDetected(it)
      pendingDeepLink = null
    }
  }

  /**
   * Before the web app is ready, a later link overwrites an earlier one: if A and then B arrive,
   * only B is delivered.
   */
  fun deepLinkDetected(deepLink: String) {
    if (webAppInitialized) {
      deepLinksManager.onDeepLinkDetected(deepLink)
      return
    }
    pendingDeepLink = deepLink
  }

  fun addCameraPhotosListener(listener: DataListener<TakePhotoItem>) {
    cameraPhotosDispatcher.registerListener(listener)
  }

  fun removeCameraPhotosListener(listener: DataListener<TakePhotoItem>) {
    cameraPhotosDispatcher.unregisterListener(listener)
  }

  /**
   * A null deviceType falls back to the ble_device_type string resource.
   */
  fun wirelessService(activity: Activity, deviceType: String? = null): WirelessService {
    val defaultDeviceType = app.resources.getString(R.string.ble_device_type)
    val requiredDeviceType = deviceType ?: defaultDeviceType
    return WirelessServiceFactory.wirelessService(activity, requiredDeviceType)
  }

  /**
   * Sends the event with no description and no value.
   */
  fun analyticsEvent(event: String) {
    analyticsEvent(event, null, null)
  }

  fun analyticsSetUserId(userId: String) {
    analyticsServices.forEach {
      it.setUserId(userId)
    }
  }

  lateinit var config: Config
  var mindbox: MindboxPushService? = null
  var messagingDispatch: MessagingDispatch? = null
  var mainActivityLaunched: Boolean = false

  /**
   * An immediate call does not remove the listener, so it is called again on any later
   * notification. Adding the same lambda twice registers it only once.
   */
  fun addOnInitCompleteListener(listener: (Boolean) -> Unit) {
    onInitCompleteListeners.add(listener)
    if (initialized) {
      listener(mainActivityLaunched)
    }
  }

  fun removeOnInitCompleteListener(listener: (Boolean) -> Unit) {
    onInitCompleteListeners.remove(listener)
  }

  private var pendingDeepLink: String? = null
  var webAppInitialized: Boolean = false
  private var analyticsServices = HashSet<AnalyticsService>()
  private var onInitCompleteListeners = HashSet<(Boolean) -> Unit>()

  var cameraPhotosDispatcher: DataDispatcher<TakePhotoItem> = DataDispatcher()
  var bridgeManager = BridgeManager()
  var deepLinksManager = DeepLinksManager()

  private fun analyticsEvent(event: String, describe: String?, value: Int?) {
    analyticsServices.forEach { it.event(event, describe, value) }
  }

  private fun initUserSettings() {
    userSettings = UserPreferencesRepository(app.applicationContext)
  }

  /**
   * Each call, including each retry, replaces config with a new RemoteConfig. A null result takes
   * the failure path, whatever the error holds.
   */
  private fun initConfig() {
    config = RemoteConfig()
    config.initialize { result, error ->
      val handler = Handler(Looper.getMainLooper())
      handler.post {
        if (result != null) {
          finalizeInitConfig()
        } else {
          // Listeners are told init is complete even though the config failed, so completion does
          // not mean the config is loaded.
          notifyOnInitCompleteListeners()
          scheduleConfigInitialize()
        }
      }
    }
  }

  /**
   * Retry delay in milliseconds.
   */
  private val scheduleConfigInitializeDelay = 1000L

  // Retries loading the config until it becomes available.
  private fun scheduleConfigInitialize() {
    // Checks App.di.config rather than this instance's field, and stops retrying once it is
    // available.
    if (App.di.config.isAvailable) {
      return
    }
    // Each retry's timer ends its thread once its task has run
    val timer = Timer()
    val task = object : TimerTask() {
      override fun run() {
        timer.cancel()
        initConfig()
      }
    }
    debuglog("scheduleConfigInitialize after $scheduleConfigInitializeDelay ms.")
    timer.schedule(task, scheduleConfigInitializeDelay)
  }

  /**
   * Firebase Analytics is always added. OneSignal, AppsFlyer and AppMetrica are added only when
   * their resource strings are non-empty.
   */
  private fun finalizeInitConfig() {
    App.di.userSettings.healthCheckUrl = config.healthCheckUrl
    initMessaging()
    initOneSignalIfRequired()
    initAppsflyerIfRequired()
    initAppMetricaIfRequired()
    initFirebaseAnalyticsService()
  }

  /**
   * Iterates over a copy, so a listener can remove itself during the call without disturbing the
   * set.
   */
  private fun notifyOnInitCompleteListeners() {
    initialized = true
    onInitCompleteListeners.toTypedArray().forEach {
      it(mainActivityLaunched)
    }
  }

  /**
   * Inside apply, Mindbox must exist before it can be registered as a listener. On the success
   * path, listeners are notified only from the messaging initialize callback.
   */
  private fun initMessaging() {
    val messaging = MessagingFirebase().apply {
      initMindboxIfRequired()
      this@Dependencies.mindbox?.let { this.registerListener(it) }
      initialize {
        notifyOnInitCompleteListeners()
      }
    }
    // Assigned only after the apply block, including the initialize call, has returned.
    messagingDispatch = messaging
  }

  /**
   * An empty endpoint leaves mindbox null, so no listener is registered.
   */
  private fun initMindboxIfRequired() {
    val endPoint = app.resources.getString(R.string.mindboxPushEndpoint)
    if (endPoint.isNotEmpty()) {
      mindbox = MindboxPushService(app.applicationContext)
    }
  }

  private fun initOneSignalIfRequired() {
    val oneSignalAppId = app.resources.getString(R.string.oneSignalAppId)
    if (oneSignalAppId.isNotEmpty()) {
      val service = OneSignalService(this.app.applicationContext, oneSignalAppId)
      analyticsServices.add(service)
    }
  }

  private fun initAppMetricaIfRequired() {
    val appMetricaKey = app.resources.getString(R.string.appMetricaApiKey)
    if (appMetricaKey.isNotEmpty()) {
      val service = AppMetricaService(this.app.applicationContext, appMetricaKey)
      analyticsServices.add(service)
    }
  }

  private fun initAppsflyerIfRequired() {
    val appsflyerKey = app.resources.getString(R.string.appsflyerTrackingKey)
    if (appsflyerKey.isNotEmpty()) {
      val service = AppsFlyerService(
        app.baseContext,
        appsflyerKey,
        app,
      )
      // A null id leaves the current appsflyerId unchanged.
      val id = service.getAppsflyerId()
      if (id != null) {
        this.appsflyerId = id
      }
      analyticsServices.add(service)
    }
  }

  private fun initFirebaseAnalyticsService() {
    val service = FirebaseAnalyticsService(app.baseContext)
    analyticsServices.add(service)
  }
}

/*
 * Robolectric tests of the app's start-up. Start-up loads remote config, and the Remote Config
 * stub reads it as JSON from the URL in a system property. The tests then cover the retry after a
 * failed load, opening NextAppActivity at the configured page, and handing the push token to
 * Mindbox and to the page. They also check that page analytics reach each SDK stub and that
 * UserPreferencesRepository keeps its values. The stubs only write log lines under their own tags,
 * so tests search ShadowLog for what each service received.
 */
package online.lanvavex.app

import android.app.Application
import android.view.View
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import online.lanvavex.app.app.App
import online.lanvavex.app.service.storage.UserPreferencesRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The page URL that the test config points the app at.
     */
    private val pageUrl = "http://127.0.0.1:8765/app/"

    @Test
    fun `a config load stores the health check URL, starts messaging, then tells the listeners`() {
        var told: Boolean? = null
        App.di.addOnInitCompleteListener { told = it }
        // The listener is not called until the main looper runs the start-up work.
        assertNull(told)
        idle()
        assertEquals(false, told)
        assertEquals("http://127.0.0.1:8765/", App.di.userSettings.healthCheckUrl)
        // The AppsFlyer stub makes and stores an id on first use, so this is not empty once
        // start-up has run.
        assertTrue(App.di.appsflyerId.isNotEmpty())
    }

    @Test
    fun `a failed config load tells the listeners, opens no page, and is retried each second until it succeeds`() {
        // Saved and restored in finally, so later tests still load a good config.
        val goodUrl = System.getProperty(FirebaseRemoteConfig.URL_PROPERTY)
        idle()
        // Clears the activity started by the first, successful start-up.
        shadowOf(app).clearNextStartedActivities()
        try {
            System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, "file:/nonexistent/config.json")
            app.onCreate()
            idle()
            assertFalse(App.di.config.isAvailable)
            // A failed load still starts an activity, but one with no page URL.
            assertFalse(shadowOf(app).nextStartedActivity.hasExtra("url"))
            // idleUntil moves the clock 100 ms per round, so four retry log lines need a few
            // simulated seconds.
            idleUntil { ShadowLog.getLogs().count { "scheduleConfigInitialize" in it.msg } >= 4 }
            // At most two Timer threads may exist, so retries must not leave timers piling up.
            assertTrue("retry timers left running", Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") } <= 2)
            shadowOf(app).clearNextStartedActivities()
            System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, goodUrl)
            // The next retry after the URL is restored succeeds and opens the page.
            idleUntil { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(pageUrl, shadowOf(app).nextStartedActivity.getStringExtra("url"))
            assertTrue(App.di.config.isAvailable)
        } finally {
            System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, goodUrl)
        }
    }

    @Test
    fun `the web app opens at the config's URL and its load hides the splash and spinner`() {
        val activity = openWebApp().get()
        val webView = activity.webViewOnline
        assertEquals(pageUrl, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.imageSplashScreen.visibility)
        // The test calls onPageFinished as the web engine would.
        shadowOf(webView).webViewClient.onPageFinished(webView, pageUrl)
        assertEquals(View.GONE, activity.imageSplashScreen.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.spinner).visibility)
        assertTrue(App.di.mainActivityLaunched)
    }

    @Test
    fun `the push token reaches Mindbox and, once the page has loaded, the page, but no foreign page`() {
        val activity = openWebApp().get()
        val token = App.di.messagingDispatch!!.pushToken!!
        // The Mindbox stub logs the token it was given.
        assertTrue(ShadowLog.getLogsForTag("Mindbox").any { token in it.msg })
        val webView = activity.webViewOnline
        for (url in listOf("https://ads.example.com/", pageUrl)) {
            webView.loadUrl(url)
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            idle()
            // A foreign page gets no script. The app's page gets one, so the null check also shows
            // nothing was sent earlier.
            assertEquals(url == pageUrl, shadowOf(webView).lastEvaluatedJavascript != null)
        }
        val message = activity.lastPageMessage()
        assertEquals("pushToken", message.getString("type"))
        assertEquals(token, message.getString("token"))
    }

    @Test
    fun `analytics events and the user id from the page reach every enabled service`() {
        val activity = openWebApp().get()
        activity.bridge.analyticsEvent("order_paid")
        activity.bridge.analyticsSetUserId("user-42")
        for (tag in listOf("FirebaseAnalytics", "OneSignal", "AppsFlyer", "AppMetrica")) {
            val logs = ShadowLog.getLogsForTag(tag).map { it.msg }
            assertTrue("$tag event", logs.any { "order_paid" in it })
            assertTrue("$tag user id", logs.any { "user-42" in it })
        }
    }

    @Test
    fun `settings survive a new repository, read null or false when unset, and null clears one`() {
        // A new repository over the same app reads what an earlier one wrote.
        val first = UserPreferencesRepository(app)
        assertNull(first.offlineHtml)
        assertFalse(first.isMindboxUserRegistered)
        first.offlineHtml = "<p>offline</p>"
        first.isMindboxUserRegistered = true
        val second = UserPreferencesRepository(app)
        assertEquals("<p>offline</p>", second.offlineHtml)
        assertTrue(second.isMindboxUserRegistered)
        second.offlineHtml = null
        assertNull(UserPreferencesRepository(app).offlineHtml)
    }
}

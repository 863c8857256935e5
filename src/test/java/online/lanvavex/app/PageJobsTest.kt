/*
 * Robolectric tests of NextAppActivity once the app has opened it. Before each test, openWebApp
 * lets the app's start-up finish and builds the activity from the intent it started. Each test
 * then drives the online WebView's clients, the page's JavaScript interface (bridge) and the
 * activity's permission and result callbacks as the engine or system would. Checks read back view
 * visibility, the shadowed WebView's loads, the activities started, and the last message the app
 * sent to the page. Steps inside one test build on each other, so their order matters.
 */
package online.lanvavex.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebSettings
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import online.lanvavex.app.app.App
import online.lanvavex.app.flows.nextapp.NextAppActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    /**
     * The Robolectric application, used to reach system services and to grant runtime permissions
     * as the user would.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so a test can send the running activity a new intent or recreate it.
     */
    private lateinit var controller: ActivityController<NextAppActivity>
    private lateinit var activity: NextAppActivity

    @Before
    fun openPage() {
        controller = openWebApp()
        activity = controller.get()
    }

    @Test
    fun `the health check shows the unavailable view with no offline page, the stored offline page, the page again online, and offline when no answer comes`() {
        val settings = App.di.userSettings
        settings.healthCheckUrl = "file:/nonexistent/health"
        // An unreadable file URL makes the check fail. With no offline page stored yet, only the
        // unavailable view shows. idleUntil moves the looper clock ahead, so the periodic check
        // gets to run.
        idleUntil { activity.svcUnavailable.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.webViewOnline.visibility)

        // An existing, empty temp file can be read, and the test expects that to count as healthy.
        settings.healthCheckUrl = File.createTempFile("health", ".txt").toURI().toString()
        idleUntil { activity.webViewOnline.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.svcUnavailable.visibility)
        assertEquals(View.GONE, activity.webViewOffline.visibility)

        // Once the page has stored offline HTML through the bridge, a failed check shows that HTML
        // instead of the unavailable view.
        activity.bridge.setOfflineHtml("<h1>We are offline</h1>")
        settings.healthCheckUrl = "file:/nonexistent/health"
        idleUntil { activity.webViewOffline.visibility == View.VISIBLE }
        // The offline view gets the HTML through loadData in Base64, so it is decoded before
        // comparing.
        val loaded = shadowOf(activity.webViewOffline).lastLoadData
        assertEquals("<h1>We are offline</h1>", String(Base64.decode(loaded.data, Base64.DEFAULT)))
        assertEquals(View.GONE, activity.svcUnavailable.visibility)

        settings.healthCheckUrl = File.createTempFile("health", ".txt").toURI().toString()
        idleUntil { activity.webViewOnline.visibility == View.VISIBLE }
        // The socket listens but never accepts or answers, so the connection opens and the check
        // can only end by timing out. That is why this wait gets 10 seconds. The socket is closed
        // after the wait.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            settings.healthCheckUrl = "http://127.0.0.1:${silent.localPort}/"
            idleUntil(seconds = 10) { activity.webViewOffline.visibility == View.VISIBLE }
        }
    }

    @Test
    fun `links - http stays, intent falls back, phone numbers dial, mail opens a chooser and leaves the page, and the header bar leads back into the app`() {
        val webView = activity.webViewOnline
        val client = shadowOf(webView).webViewClient
        // Returning false lets a link to the app's own host load in the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8765/app/orders"))
        val intentLink = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
        // No app handles this intent: link here, so the WebView loads the decoded
        // browser_fallback_url instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, intentLink + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscan;end"))
        assertEquals("https://example.com/scan", shadowOf(webView).lastLoadedUrl)
        // Clearing first makes the next check prove that an intent link with no fallback starts
        // nothing.
        shadowOf(activity).clearNextStartedActivities()
        assertTrue(client.shouldOverrideUrlLoading(webView, intentLink + "end"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.com"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // The mailto link opened only a chooser; the WebView still shows the earlier fallback
        // page.
        assertEquals("https://example.com/scan", shadowOf(webView).lastLoadedUrl)

        client.doUpdateVisitedHistory(webView, "http://127.0.0.1:8765/app/", false)
        client.doUpdateVisitedHistory(webView, "http://127.0.0.1:8765/app/orders", false)
        // Visits inside the app's site keep the header bar hidden.
        assertEquals(View.GONE, activity.headerBar.visibility)
        client.doUpdateVisitedHistory(webView, "https://pay.example.com/checkout", false)
        // A visit to another origin shows the bar.
        assertEquals(View.VISIBLE, activity.headerBar.visibility)
        activity.findViewById<View>(R.id.headerBackButton).performClick()
        // The back button returns to the last in-app URL visited (orders), not to the app's root.
        assertEquals("http://127.0.0.1:8765/app/orders", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun `file upload opens an image chooser and hands back the chosen file, or none when cancelled`() {
        val chrome = shadowOf(activity.webViewOnline).webChromeClient
        // Asks for images, and createIntent is a plain GET_CONTENT, so the image type on the
        // started chooser must come from the activity.
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it) }

        assertTrue(chrome.onShowFileChooser(activity.webViewOnline, callback, params))
        var chooser = shadowOf(activity).nextStartedActivityForResult
        // The chooser is started for a result under request code 125, which the activity matches
        // when the result comes back.
        assertEquals(125, chooser.requestCode)
        assertEquals("image/*", chooser.intent.type)
        val photo = Uri.parse("content://media/external/images/7")
        // The result's data URI reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), received.single())

        chrome.onShowFileChooser(activity.webViewOnline, callback, params)
        chooser = shadowOf(activity).nextStartedActivityForResult
        // A cancelled pick answers the callback with null. The activity then drops its stored
        // callback, so a later result can't reach this one.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, received.size)
        assertNull(received[1])
        assertNull(activity.uploadMessage)
    }

    @Test
    fun `the app's page gets camera capture, after asking the camera permission, and geolocation, while other origins and insecure content get none`() {
        val chrome = shadowOf(activity.webViewOnline).webChromeClient
        var granted: Array<String>? = null
        // deny records an empty array, so a denial can be told apart from no answer at all (null).
        fun requestFrom(origin: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { granted = arrayOf() }
        })
        // A foreign origin is denied without any runtime permission being asked.
        requestFrom("https://ads.example.com/")
        assertArrayEquals(arrayOf(), granted)
        assertNull(shadowOf(activity).lastRequestedPermission)
        requestFrom("http://127.0.0.1:8765/")
        // The app's origin gets video capture but not the audio it also asked for, and the CAMERA
        // runtime permission is requested.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val allowed = mutableListOf<Boolean>()
        // Geolocation origins come without a trailing slash, and the callback answers true only
        // for the app's origin.
        for (origin in listOf("http://127.0.0.1:8765", "https://ads.example.com")) {
            chrome.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> allowed.add(allow) }
        }
        assertEquals(listOf(true, false), allowed)
        val settings = activity.webViewOnline.settings
        // Pages loaded from file URLs get no access to other files or origins, and https pages may
        // not load http content.
        assertFalse(settings.allowUniversalAccessFromFileURLs || settings.allowFileAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
    }

    @Test
    fun `a BLE connect from the page asks for the Bluetooth permissions and, once granted, scans`() {
        activity.bridge.bleConnect(null, "VG5-0001", null, "m1")
        // Nothing connects or scans before the Bluetooth permissions are granted.
        assertFalse(activity.bridge.bleStatus())
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in asked.requestedPermissions)
        val scanner = app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The grant goes to the shadow application first and then to the activity's callback, with
        // one GRANTED entry for each permission asked.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(activity.bridge.bleStatus())
        // Exactly one scan has started.
        assertEquals(1, shadowOf(scanner).scanCallbacks.size)

        val recreated = controller.recreate().get()
        recreated.bridge.bleConnect(null, "VG5-0001", null, "m2")
        // The recreated activity has its own wirelessService and does not reuse the first
        // activity's.
        assertNotSame(activity.wirelessService, recreated.wirelessService)
    }

    @Test
    fun `a camera photo asked for by the page comes back to it as base64 JPEG with its config, after the permission, and a foreign page gets none`() {
        activity.webViewOnline.loadUrl("https://ads.example.com/")
        activity.bridge.takePhoto("{}")
        // The request from a foreign page asks for no permission; idling lets any posted work run
        // before the check.
        idle()
        assertNull(shadowOf(activity).lastRequestedPermission)
        activity.webViewOnline.loadUrl("http://127.0.0.1:8765/app/")
        activity.bridge.takePhoto("""{"purpose":"avatar"}""")
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val camera = shadowOf(activity).nextStartedActivityForResult
        // After the grant, the system camera is started for a result.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The camera hands back its picture as a Bitmap in the "data" extra; this one is 4 by 4.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", bitmap))
        val message = activity.lastPageMessage()
        assertEquals("cameraPhoto", message.getString("type"))
        // The page's config string comes back unchanged next to the photo, which is Base64 with no
        // line breaks.
        assertEquals("""{"purpose":"avatar"}""", message.getString("config"))
        assertTrue(Base64.decode(message.getString("photo"), Base64.NO_WRAP).isNotEmpty())
    }

    @Test
    fun `a deep link waits until the page is initialized and goes to it once, and a later one goes at once`() {
        // Sends the page a pushToken message, so the next check can show the deep link was not
        // sent before initialization.
        activity.updateFcmId(null)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lanvavex://orders/7")))
        assertEquals("pushToken", activity.lastPageMessage().getString("type"))
        activity.bridge.webAppInitialized()
        // Initialization delivers the waiting link.
        assertEquals("lanvavex://orders/7", activity.lastPageMessage().getString("url"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lanvavex://orders/8")))
        assertEquals("lanvavex://orders/8", activity.lastPageMessage().getString("url"))
        activity.bridge.webAppInitialized()
        // A second initialization leaves the last message as orders/8, so the already-delivered
        // orders/7 is not sent again.
        assertEquals("lanvavex://orders/8", activity.lastPageMessage().getString("url"))
    }
}

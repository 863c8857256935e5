/*
 * Polls a health-check URL from user settings on a repeating Handler timer and reports changes in
 * reachability through onStateChanged. Construction starts the timer. Each tick starts a
 * background thread to fetch the URL and then reposts itself, so ticks continue for the object's
 * lifetime. The thread reports ONLINE or OFFLINE through processState, which calls back only on a
 * change, on that background thread.
 */
package online.lanvavex.app.service.healthcheck

import android.os.Handler
import online.lanvavex.app.app.App
import online.lanvavex.app.utils.debuglog
import online.lanvavex.app.utils.errorlog
import java.net.URL

class HealthCheckService(
    val onStateChanged: (state: HealthState) -> Unit
) {

    /**
     * The first check result differs from UNDEFINED, so it triggers onStateChanged.
     */
    var state = HealthState.UNDEFINED

    /**
     * Delays in milliseconds. The timerDelay getter re-reads state at every post.
     */
    private val timerDelayOnline = 5000L
    private val timerDelayOffline = 1000L

    // Poll less often while the health check endpoint is reachable
    private val timerDelay: Long
        get() = when (state) {
            HealthState.ONLINE -> timerDelayOnline
            else -> timerDelayOffline
        }

    private var timer: Handler? = null

    init {
        launchTimer()
    }

    private fun launchTimer() {
        stopTimer()
        // The no-argument Handler binds to the calling thread's Looper, so the object must be
        // built on a Looper thread such as the main thread.
        timer = Handler()
        timer?.postDelayed({ timerTick() }, timerDelay)
    }

    private fun stopTimer() {
        timer?.removeCallbacksAndMessages(null)
        timer = null
    }

    private fun timerTick() {
        val healthCheckUrl = App.di.userSettings.healthCheckUrl
        debuglog("healthCheck timerTick healthCheckUrl: $healthCheckUrl timerDelay: $timerDelay")
        if (healthCheckUrl != null) {
            checkHealth(url = healthCheckUrl)
        }
        // The next tick is posted even when the URL is null and no check runs, so polling resumes
        // once a URL is set.
        timer?.postDelayed({ timerTick() }, timerDelay)
    }

    private fun checkHealth(url: String) {
        Thread {
            try {
                // The body is discarded. Any thrown exception, including a malformed URL or no
                // answer within timerDelayOnline, counts as OFFLINE.
                val connection = URL(url).openConnection()
                connection.connectTimeout = timerDelayOnline.toInt()
                connection.readTimeout = timerDelayOnline.toInt()
                connection.getInputStream().use { it.readBytes() }
                processState(HealthState.ONLINE)
            } catch (error: Exception) {
                errorlog("$error")
                processState(HealthState.OFFLINE)
            }
        }.start()
    }

    @Synchronized
    private fun processState(state: HealthState) {
        if (this.state != state) {
            onStateChanged(state)
        }
        this.state = state
    }
}

/*
 * Application entry point: it publishes the application context and one Dependencies object
 * through companion properties that other code reads, and starts initialization only after its
 * completion listener is registered.
 */
package online.lanvavex.app.app

import android.app.Application
import android.content.Context
import online.lanvavex.app.di.Dependencies
import online.lanvavex.app.utils.AppUtils

class App : Application() {
    companion object {
        lateinit var di: Dependencies
            private set
        lateinit var context: Context
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // Set before Dependencies is constructed, so App.context is already usable while it
        // builds.
        context = applicationContext
        di = Dependencies(this)
        // Opens the web app once init completes, until its page has finished loading.
        di.addOnInitCompleteListener { mainActivityLaunched ->
            if (!mainActivityLaunched) {
                AppUtils.showUrl(this)
            }
        }
        di.initialize()
    }
}

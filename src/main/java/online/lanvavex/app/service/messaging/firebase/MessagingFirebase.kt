/*
 * Fetches the Firebase Messaging token asynchronously, stores it in pushToken and dispatches it to
 * listeners; a failure is only logged. onComplete runs in both cases, after dispatch, so callers
 * can continue once this step is over.
 */
package online.lanvavex.app.service.messaging.firebase

import com.google.firebase.messaging.FirebaseMessaging
import online.lanvavex.app.service.data.DataDispatcher
import online.lanvavex.app.service.messaging.MessagingDispatch
import online.lanvavex.app.utils.errorlog

/**
 * Gets the push token and hands it to the registered listeners.
 */
class MessagingFirebase : DataDispatcher<String>(), MessagingDispatch {
    override var pushToken: String? = null
        private set

    fun initialize(onComplete: () -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                pushToken = task.result
                // A null result is stored but not dispatched.
                task.result?.let { dispatch(it) }
            } else {
                errorlog("push token: ${task.exception}")
            }
            onComplete()
        }
    }
}

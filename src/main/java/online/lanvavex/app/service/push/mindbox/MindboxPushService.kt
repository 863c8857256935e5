package online.lanvavex.app.service.push.mindbox

import android.content.Context
import cloud.mindbox.mobile_sdk.Mindbox
import online.lanvavex.app.R
import online.lanvavex.app.service.data.DataListener

/**
 * Registers the app with Mindbox and gives it each push token.
 */
class MindboxPushService(private val context: Context) : DataListener<String> {
    init {
        Mindbox.init(context, context.getString(R.string.mindboxPushEndpoint))
    }

    override fun onData(data: String) {
        Mindbox.updatePushToken(context, data)
    }
}

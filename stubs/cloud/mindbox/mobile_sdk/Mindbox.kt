// Stand-in for the Mindbox SDK (its server can't be reached here): logs what it would send.
package cloud.mindbox.mobile_sdk

import android.content.Context
import android.util.Log

object Mindbox {
    private const val TAG = "Mindbox"

    fun init(context: Context, endpointId: String) {
        Log.i(TAG, "init $endpointId")
    }

    fun updatePushToken(context: Context, token: String) {
        Log.i(TAG, "push token $token")
    }
}

// Stand-in for the OneSignal SDK (its server can't be reached here): logs what it would send.
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {
    private const val TAG = "OneSignal"

    object User {
        fun addTag(key: String, value: String) {
            Log.i(TAG, "tag $key=$value")
        }
    }

    fun initWithContext(context: Context, appId: String) {
        Log.i(TAG, "init $appId")
    }

    fun login(externalId: String) {
        Log.i(TAG, "user id $externalId")
    }
}

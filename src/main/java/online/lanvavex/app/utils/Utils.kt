/*
 * Shared logging under one tag, a long toast, and string lookup through App.context, which throws
 * if App.onCreate has not yet set it.
 */
package online.lanvavex.app.utils

import android.content.Context
import android.util.Log
import android.widget.Toast
import online.lanvavex.app.app.App

private const val TAG = "Lanvavex"

fun debuglog(message: String) {
    Log.d(TAG, message)
}

fun errorlog(message: String) {
    Log.e(TAG, message)
}

fun Context.warnToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

object Utils {
    fun getResString(id: Int): String = App.context.getString(id)
}

/*
 * Stand-in for androidx.core's ContextCompat, which no reachable registry serves: only the two
 * members that RutaGpsService calls, handed on to the Context (the app's minimum SDK has both).
 */
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}

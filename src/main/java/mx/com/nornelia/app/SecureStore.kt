package mx.com.nornelia.app

import android.content.Context

/** The app's settings and drafts, in preferences private to the app. A missing key reads as "". */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("nornelia_secure", Context.MODE_PRIVATE)

    fun get(key: String): String = prefs.getString(key, null).orEmpty()

    fun set(key: String, value: String) = prefs.edit().putString(key, value).apply()
}

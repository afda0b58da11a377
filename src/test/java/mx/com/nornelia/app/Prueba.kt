/*
 * Base class for the app tests: loads the database once, opens MainActivity with settings passed
 * in the intent, and calls the page bridge the way the page script does. Each helper returns the
 * page last loaded into the WebView, so tests assert on HTML.
 */
package mx.com.nornelia.app

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import java.io.File
import java.sql.DriverManager
import mx.com.nornelia.shared.Json
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts MainActivity as the launcher does, against the local MariaDB (root, no password) loaded
 * once per run with stubs/erp.sql and src/main/sql/ruta.sql in the database ventas_ruta.
 */
abstract class Prueba {
    companion object {
        const val CONFIG = """{"servidor":"127.0.0.1","puerto":3306,"baseDatos":"ventas_ruta","usuario":"root","contrasena":"",""" +
            """"empresa":1,"bodega":1,"caja":1,"serie":"A"}"""
        const val ACCESO = """{"empleado":7,"nombre":"Ana López","pin":"1234"}"""
        /**
         * While this flag is set, later calls skip the drop and reload of the database.
         */
        private var cargada = false

        /**
         * Each call opens its own manager with the test settings.
         */
        fun sql(consulta: String, vararg params: Any?) = ServidorMovilManager(CONFIG).query(consulta, *params)

        fun cambiar(sentencia: String, vararg params: Any?) = ServidorMovilManager(CONFIG).execute(sentencia, *params)

        @BeforeClass
        @JvmStatic
        fun cargar() {
            if (cargada) return
            Class.forName("org.mariadb.jdbc.Driver")
            // allowMultiQueries lets the whole script, with its many statements, run in one
            // execute.
            DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", "root", "").use {
                it.createStatement().execute(
                    "DROP DATABASE IF EXISTS ventas_ruta; CREATE DATABASE ventas_ruta CHARACTER SET utf8mb4; USE ventas_ruta;\n" +
                        File("stubs/erp.sql").readText() + "\n" + File("src/main/sql/ruta.sql").readText()
                )
            }
            cargada = true
        }
    }

    lateinit var activity: MainActivity

    fun abrir(config: String = CONFIG, acceso: String = ACCESO): String {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("configuracion", config).putExtra("acceso", acceso)
        // Every call builds a new activity, while what the app keeps in its secure store survives;
        // the retry tests rely on this.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return pagina()
    }

    val web get() = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    fun pagina(): String = shadowOf(web).lastLoadDataWithBaseURL.data

    /** What the page's script sends for a button, a form or a switch. */
    fun accion(accion: String, vararg params: Pair<String, Any?>): String {
        (shadowOf(web).getJavascriptInterface("Ruta") as MainActivity.Puente).event(accion, Json.stringify(mapOf(*params)))
        // Idling runs whatever the action posted to the main thread before the page is read.
        shadowOf(Looper.getMainLooper()).idle()
        return pagina()
    }

    fun buscar(texto: String, linea: Int, clientes: Boolean): String =
        (shadowOf(web).getJavascriptInterface("Ruta") as MainActivity.Puente).buscar(texto, linea, clientes)

    fun aviso(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}

/** Waits for work that the app runs off the main thread. */
fun esperar(condicion: () -> Boolean) {
    // Makes up to 200 tries 50 ms apart, about ten seconds, before failing.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        Thread.sleep(50)
    }
    throw AssertionError("No ocurrió a tiempo")
}

/*
 * The module's one screen: a WebView showing the pages that VentasRuta renders. The page's
 * buttons, forms and live search call back through the JavaScript interface "Ruta"; a message
 * that an action throws is shown as a toast and the screen stays. The activity is also the
 * Android side of Plataforma. The launching Intent's extras configuracion and acceso are stored
 * as ruta_configuracion and acceso_<perfil>.
 */
package mx.com.nornelia.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import mx.com.nornelia.shared.Json
import mx.com.nornelia.shared.Plataforma
import mx.com.nornelia.shared.Repositorio
import mx.com.nornelia.shared.Ui
import mx.com.nornelia.shared.VentasRuta
import org.json.JSONObject

class MainActivity : Activity(), Plataforma {
    companion object {
        /**
         * PERFIL is the only profile this activity gives Repositorio and VentasRuta, so the acceso
         * extra lands under acceso_principal.
         */
        const val PERFIL = "principal"
        /**
         * Request codes that onActivityResult and onRequestPermissionsResult check to recognise
         * their own answers.
         */
        private const val ESCANEO = 1
        private const val PERMISO_GPS = 2
    }

    private lateinit var store: SecureStore
    private lateinit var servidor: ServidorMovilManager
    private lateinit var vista: VentasRuta
    private lateinit var web: WebView
    /**
     * Parameters of a rutaGpsStart that is waiting on the permission dialog;
     * onRequestPermissionsResult takes them and clears the field.
     */
    private var gpsPendiente: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SecureStore(this)
        // The extras are saved before servidor is built, so a launch with a new configuration
        // connects with it at once; without extras, the values stored by earlier launches stay.
        intent.getStringExtra("configuracion")?.let { store.set("ruta_configuracion", it) }
        intent.getStringExtra("acceso")?.let { store.set("acceso_$PERFIL", it) }
        servidor = ServidorMovilManager(store.get("ruta_configuracion"))
        // Settings are read through store::get and the server through servidor; the activity
        // itself is the Plataforma, so the module's phone requests arrive in call().
        vista = VentasRuta(Repositorio(servidor, store::get) { PERFIL }, this) { PERFIL }
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        // The interface is registered before the first page loads, so the page's script can reach
        // Ruta from the start.
        web.addJavascriptInterface(Puente(), "Ruta")
        setContentView(web)
        vista.inicio()
        mostrar { vista.render() }
    }

    /** Runs an action of the module and shows the page it returns, or its message. */
    private fun mostrar(accion: () -> String) {
        try {
            // The action runs on the caller's thread; only the WebView load and the toast are
            // posted, because those must run on the UI thread.
            val html = accion()
            runOnUiThread { web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) }
        } catch (e: Exception) {
            runOnUiThread { Toast.makeText(this, e.message ?: "No se pudo completar la acción.", Toast.LENGTH_LONG).show() }
        }
    }

    /** Called by the page's script, on the WebView's own thread on a phone. */
    inner class Puente {
        @JavascriptInterface
        fun event(accion: String, datos: String) {
            // "menu" closes the activity instead of rendering; any other action has its datos text
            // parsed into a map for vista.event.
            if (accion == "menu") finish() else mostrar { vista.event(accion, Json.obj(datos)) }
        }

        @JavascriptInterface
        fun buscar(texto: String, linea: Int, clientes: Boolean): String = try {
            vista.buscar(texto, linea, clientes)
        } catch (e: Exception) {
            Json.stringify(mapOf("html" to Ui.note(e.message ?: "No se pudo buscar.")))
        }
    }

    @Deprecated("API antigua")
    override fun onBackPressed() {
        // From the home view, back leaves the activity; otherwise vista steps back and the page is
        // redrawn.
        if (vista.enInicio()) {
            super.onBackPressed()
        } else {
            vista.atras()
            mostrar { vista.render() }
        }
    }

    /**
     * Each op answers the text of a JSON object, which is "{}" for ops that only act;
     * rutaGpsStatus and rutaGuardarDirecto return their own objects, and an unknown op throws
     * IllegalStateException.
     */
    override fun call(op: String, json: String): String {
        val p = JSONObject(json)
        val r = JSONObject()
        when (op) {
            "get" -> r.put("value", store.get(p.getString("key")))
            "set" -> store.set(p.getString("key"), p.getString("value"))
            "uuid" -> r.put("id", UUID.randomUUID().toString())
            "now" -> r.put("timestamp", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            "catalogClear" -> servidor.limpiarCatalogo()
            "imageFetch" -> r.put("foto", URL(p.getString("url")).openConnection().apply {
                connectTimeout = 10_000
                readTimeout = 10_000
            }.getInputStream().use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) })
            "share" -> {
                // Only the name part is kept, so the file lands in the folder ArchivosCompartidos
                // serves; sharing a second file with the same name overwrites the first.
                val archivo = File(ArchivosCompartidos.carpeta(this), File(p.getString("name")).name)
                archivo.writeText(p.getString("content"))
                val envio = Intent(Intent.ACTION_SEND).setType(p.getString("mime"))
                    .putExtra(Intent.EXTRA_STREAM, ArchivosCompartidos.uri(archivo))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(envio, "Compartir pedido"))
            }
            "shareText" -> startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, p.getString("text")), "Compartir"
            ))
            "external" -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(p.getString("url"))))
            "scan" -> try {
                // The code arrives later in onActivityResult under ESCANEO; when no scanner app
                // exists, the exception carries a message for the user instead.
                startActivityForResult(Intent("com.google.zxing.client.android.SCAN"), ESCANEO)
            } catch (_: ActivityNotFoundException) {
                throw IllegalStateException("Instala una app lectora de códigos de barras para usar la cámara.")
            }
            "rutaGpsStatus" -> return RutaGpsLocal(this).use { it.estado() }.toString()
            "rutaGpsStart" -> if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                RutaGpsService.iniciar(this, p, store.get("ruta_configuracion"))
            } else {
                gpsPendiente = p
                val permisos = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
                    if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
                requestPermissions(permisos.toTypedArray(), PERMISO_GPS)
            }
            "rutaGpsStop" -> RutaGpsService.detener(this)
            "rutaGpsSync" -> RutaGpsSync.solicitar(this)
            "rutaGuardarDirecto" -> return RutaSqlDirecto.guardar(servidor, p.getJSONObject("pedido"), p.getString("pin")).toString()
            else -> error("Operación no disponible: $op")
        }
        return r.toString()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Nothing is pending unless a rutaGpsStart asked for permission, so any other permission
        // result is ignored.
        val datos = gpsPendiente ?: return
        if (requestCode != PERMISO_GPS) return
        gpsPendiente = null
        mostrar {
            // Permission is checked again rather than read from grantResults; if it was refused,
            // the page is just redrawn and the service is not started.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                RutaGpsService.iniciar(this, datos, store.get("ruta_configuracion"))
            }
            vista.render()
        }
    }

    @Deprecated("API antigua")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val codigo = data?.getStringExtra("SCAN_RESULT")
        // Other request codes, a cancelled scan and a result without SCAN_RESULT are all ignored.
        if (requestCode != ESCANEO || resultCode != RESULT_OK || codigo == null) return
        // The lookup goes to the database, which Android does not allow on the main thread.
        thread { mostrar { vista.event("rutaCodigoLeido", mapOf("codigo" to codigo)) } }
    }
}

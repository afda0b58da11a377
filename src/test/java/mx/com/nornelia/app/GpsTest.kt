/*
 * Tests the GPS route from the permission request to the stored route, using Robolectric's shadows
 * for permissions, location and services. iniciar brings the route up with permission granted and
 * builds the started service by hand. posicion advances the clock and feeds one fix, and esperar
 * waits for server writes done off the main thread.
 */
package mx.com.nornelia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsTest : Prueba() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Answers the last permission request with the same result for every permission asked, as a
     * single system dialog would.
     */
    private fun responderPermiso(resultado: Int) {
        val permiso = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(permiso.requestCode, permiso.requestedPermissions, IntArray(permiso.requestedPermissions.size) { resultado })
    }

    /** Activates the route with the permission granted and runs the service it starts. */
    private fun iniciar(): RutaGpsService {
        abrir()
        accion("rutaGps")
        assertTrue(accion("rutaGpsIniciar").contains("Confirma el permiso de ubicación"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        responderPermiso(PackageManager.PERMISSION_GRANTED)
        // Robolectric only records the service start, so the test builds the recorded service and
        // runs its start command itself.
        return Robolectric.buildService(RutaGpsService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    }

    private fun posicion(latitud: Double, longitud: Double) {
        // Fixes are asked for every 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitud
            this.longitude = longitud
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
        // Runs the main-looper work that delivering the fix posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives the newest route, with uuid breaking ties between routes started at the same moment;
     * it is null when there is none.
     */
    private fun recorrido() = sql("SELECT uuid,finalizado FROM ruta_recorridos ORDER BY iniciado DESC, uuid LIMIT 1").singleOrNull()

    @Test
    fun sinPermisoNoIniciaYLaPaginaLoDice() {
        abrir()
        accion("rutaGps")
        assertTrue(accion("rutaGpsIniciar").contains("Confirma el permiso de ubicación"))
        responderPermiso(PackageManager.PERMISSION_DENIED)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(pagina().contains("Activar mi ubicación"))
    }

    @Test
    fun elRecorridoLlegaAlServidorAcompanaAlPedidoYSeDesactiva() {
        val servicio = iniciar()
        assertTrue(shadowOf(servicio).lastForegroundNotification != null)
        assertTrue(accion("rutaGps").contains("Estamos buscando tu ubicación"))
        posicion(25.6866, -100.3161)
        assertTrue(accion("rutaGps").contains("Ver dónde estoy"))
        accion("rutaGpsSincronizar")
        // Sync runs off the main thread, so the test polls until the point with this latitude is
        // stored.
        esperar { sql("SELECT 1 FROM ruta_recorrido_puntos WHERE latitud=?", 25.6866).isNotEmpty() }
        val uuid = sql("SELECT recorrido FROM ruta_recorrido_puntos WHERE latitud=?", 25.6866).single()["recorrido"]

        accion("rutaProducto", "codigo" to "00001")
        accion("rutaAgregar", "codigo" to "00001", "cantidad" to "1")
        accion("rutaConfirmar")
        accion("rutaGuardar", "nota" to "")
        val pedido = sql("SELECT recorrido,latitud FROM ruta_pedidos ORDER BY id DESC LIMIT 1").single()
        assertEquals(uuid, pedido["recorrido"])
        // The order carries the route's uuid and the last fix. Latitude comes back with seven
        // decimals, so 25.6866 reads as 25.6866000.
        assertEquals("25.6866000", pedido["latitud"].toString())

        accion("rutaUbicacionVer")
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.endsWith("query=25.6866,-100.3161"))
        accion("rutaUbicacionCompartir")
        // Sharing goes through a chooser, so the text sits inside the chooser's EXTRA_INTENT.
        val texto = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(texto.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Mi ubicación: https://"))

        // A second fix just before stopping must still reach the server, and stopping must set
        // finalizado on the same route.
        posicion(25.6870, -100.3170)
        assertTrue(accion("rutaGpsDetener").contains("Activar mi ubicación"))
        esperar { sql("SELECT 1 FROM ruta_recorrido_puntos WHERE recorrido=? AND latitud=?", uuid, 25.687).isNotEmpty() }
        esperar { sql("SELECT finalizado FROM ruta_recorridos WHERE uuid=?", uuid).single()["finalizado"] != null }
        esperar { accion("rutaGps").contains("Tu recorrido está actualizado en la oficina") }
    }

    @Test
    fun laNotificacionDetieneElRecorrido() {
        val servicio = iniciar()
        val detener = shadowOf(servicio).lastForegroundNotification.actions.single { it.title == "DETENER" }
        // Delivers the notification action's intent to the service as a second start, as tapping
        // DETENER would.
        servicio.onStartCommand(shadowOf(detener.actionIntent).savedIntent, 0, 2)
        assertFalse(RutaGpsService.activo)
        assertTrue(accion("rutaGps").contains("Activar mi ubicación"))
        esperar { recorrido()?.get("finalizado") != null }
    }
}

/*
 * A foreground service that records the phone's position while a sales route is active. The
 * companion's iniciar checks fine-location permission, calls abrir on RutaGpsLocal and starts the
 * service. onStartCommand then posts an ongoing notification, registers for GPS and network
 * updates and sets activo. Each fix is stored through RutaGpsLocal, and RutaGpsSync is asked to
 * sync at most once every 30 seconds; messages for the user go to SecureStore under
 * "ruta_gps_aviso". detener runs either directly or through an intent with action "DETENER": it
 * calls finalizar, stops the service and requests one last sync, while onDestroy removes the
 * listener and clears activo.
 */
package mx.com.nornelia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import org.json.JSONObject

class RutaGpsService : Service(), LocationListener {
    private lateinit var manager: LocationManager
    /**
     * Holds the elapsedRealtime of the last sync request from onLocationChanged. It starts at 0,
     * so the first fix triggers a request once uptime passes 30 s.
     */
    private var ultimoEnvio = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent with action "DETENER" ends the route through detener instead of starting
        // tracking, and it returns before startForeground is called.
        if (intent?.action == "DETENER") {
            detener(this)
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(
                "ventas_ruta_gps",
                "Recorrido GPS de ventas",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        val abrir = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val detener = PendingIntent.getService(
            this,
            1,
            Intent(this, RutaGpsService::class.java).setAction("DETENER"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val aviso = Notification.Builder(this, "ventas_ruta_gps")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("NorneLia Móvil · Ubicación activa")
            .setContentText("Activaste el registro de recorrido. Puedes detenerlo desde Pedidos.")
            .setOngoing(true)
            .setContentIntent(abrir)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "DETENER", detener)
            .build()
        // From API 29 the location foreground type is passed explicitly; older versions use the
        // two-argument form with the same id 7201.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(7201, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(7201, aviso)
        }

        // The manager is assigned before the try, so onDestroy can remove updates even if
        // registration fails partway.
        manager = getSystemService(LocationManager::class.java)!!
        try {
            // Permission is checked again because it can be withdrawn between iniciar and this
            // start. A failed check throws, and its message becomes the stored notice.
            check(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                "Permiso de ubicación retirado."
            }
            // Cuenta los proveedores que quedaron registrados
            var registrados = 0
            // Every enabled provider delivers fixes to this listener on the main looper every 10 s
            // with no minimum distance. With both providers enabled, fixes from both arrive
            // interleaved.
            for (proveedor in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (manager.isProviderEnabled(proveedor)) {
                    manager.requestLocationUpdates(
                        proveedor, 10_000L, 0f, this, Looper.getMainLooper()
                    )
                    registrados++
                }
            }
            // If neither provider is enabled, this throws and the catch stops the service.
            check(registrados > 0) { "Activa la ubicación del teléfono para registrar el recorrido." }
            activo = true
            SecureStore(this).set("ruta_gps_aviso", "Esperando señal GPS precisa.")
            // Requests an initial sync as soon as tracking starts, without waiting for the first
            // fix.
            RutaGpsSync.solicitar(this)
        } catch (error: Exception) {
            // Any start failure clears activo, stores the reason and stops the service.
            // START_NOT_STICKY keeps the system from restarting the service after it is killed.
            activo = false
            SecureStore(this).set("ruta_gps_aviso", error.message ?: "No se pudo iniciar el GPS.")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onLocationChanged(location: Location) {
        try {
            // RutaGpsLocal is opened and closed for every fix by use, so no handle is held between
            // fixes.
            RutaGpsLocal(this).use { it.guardar(location) }
            val ahora = SystemClock.elapsedRealtime()
            // Throttles sync requests. Fixes at 100 000 and 120 000 ms give one request, because
            // the 20 000 ms gap is under 30 000; a fix at 130 000 gives a second request.
            if (ahora - ultimoEnvio >= 30_000) {
                ultimoEnvio = ahora
                RutaGpsSync.solicitar(this)
            }
        } catch (_: Exception) {
            // A storage failure only sets the notice. Updates stay registered, and the next fix
            // tries again.
            SecureStore(this).set(
                "ruta_gps_aviso",
                "No se pudo guardar la posición. Revisa el espacio disponible del teléfono."
            )
        }
    }

    @Deprecated("API antigua")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    /**
     * Only warns the user; the listener stays registered, so fixes resume if the provider comes
     * back.
     */
    override fun onProviderDisabled(provider: String) = SecureStore(this).set(
        "ruta_gps_aviso", "Ubicación desactivada. Reactívala para continuar el recorrido."
    )

    override fun onDestroy() {
        // isInitialized guards the case where the service is destroyed before onStartCommand
        // assigned the manager.
        if (::manager.isInitialized) manager.removeUpdates(this)
        activo = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        /**
         * Marked volatile because it is written by the service callbacks and by detener, which
         * callers may run from another thread.
         */
        @Volatile var activo = false

        fun iniciar(c: Context, datos: JSONObject, cfg: String) {
            // Throws IllegalArgumentException before anything is opened, so no local route is
            // started without permission.
            require(
                ContextCompat.checkSelfPermission(
                    c, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) { "Autoriza ubicación precisa." }
            // The route is opened before the service starts, so the record already exists when
            // onStartCommand runs.
            RutaGpsLocal(c).use { it.abrir(datos, cfg) }
            ContextCompat.startForegroundService(
                c, Intent(c, RutaGpsService::class.java)
            )
        }

        fun detener(c: Context) {
            // finalizar runs before the service stops. The final sync request comes after the
            // notice is written.
            RutaGpsLocal(c).use { it.finalizar() }
            c.stopService(Intent(c, RutaGpsService::class.java))
            activo = false
            SecureStore(c).set(
                "ruta_gps_aviso",
                "Recorrido finalizado. Los puntos pendientes se sincronizan cuando hay conexión."
            )
            RutaGpsSync.solicitar(c)
        }
    }
}

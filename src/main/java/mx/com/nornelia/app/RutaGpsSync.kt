/*
 * Merges sync requests onto a single background thread. At most one run is scheduled at a time,
 * and requests that arrive while it runs make it loop again, so none are dropped.
 */
package mx.com.nornelia.app

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object RutaGpsSync {
    private val executor = Executors.newSingleThreadExecutor()
    private val pendiente = AtomicBoolean(false)
    private val repetir = AtomicBoolean(false)

    fun solicitar(c: Context) {
        repetir.set(true)
        // repetir is set before this test, so a caller that loses the race still causes the
        // running loop to do one more pass.
        if (!pendiente.compareAndSet(false, true)) return
        val app = c.applicationContext
        executor.execute {
            try {
                do {
                    repetir.set(false)
                    RutaGpsLocal(app).use { it.sincronizar() }
                } while (repetir.get())
            } catch (_: Exception) {
                // Tras un fallo no se reintenta salvo que llegue una nueva solicitud
                repetir.set(false)
                SecureStore(app).set(
                    "ruta_gps_aviso",
                    "No se pudo sincronizar. Los puntos siguen guardados en este teléfono; " +
                        "revisa la conexión y la instalación SQL de Ventas en ruta."
                )
            } finally {
                pendiente.set(false)
                // Catches a request that arrived after the loop's last check but before pendiente
                // was cleared.
                if (repetir.get()) solicitar(app)
            }
        }
    }
}

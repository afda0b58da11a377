/*
 * Checks that the module opens with the seller header and the new-order button, and how back and
 * the menu action leave it.
 */
package mx.com.nornelia.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest : Prueba() {
    @Test
    fun abreElInicioYVuelveConAtras() {
        val inicio = abrir()
        assertTrue(inicio.contains("Ana López · Empresa 1 · Bodega 1"))
        assertTrue(inicio.contains("＋ Levantar pedido"))
        assertTrue(accion("rutaHistorial").contains("Mis pedidos"))
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(pagina().contains("＋ Levantar pedido"))
        assertFalse(activity.isFinishing)
        // The first back returns from the order history to the home page; the second, from home,
        // finishes the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun volverAlMenuSaleDelModulo() {
        abrir()
        accion("rutaGps")
        accion("rutaInicio")
        accion("menu")
        assertTrue(activity.isFinishing)
    }
}

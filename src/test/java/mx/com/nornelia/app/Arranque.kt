package mx.com.nornelia.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app (README: mvn -q test -Dtest=Arranque) and writes the page it shows to target/inicio.html. */
@RunWith(RobolectricTestRunner::class)
class Arranque : Prueba() {
    @Test
    fun arrancar() {
        File("target/inicio.html").writeText(abrir())
        println("Página de inicio: " + File("target/inicio.html").absolutePath)
    }
}

/*
 * Drives the order flow end to end through the page bridge against the test database: choosing a
 * customer, the catalog, code capture, cart quantities, saving, retrying and the pin check. Each
 * test starts with abrir, sends actions as the page script would, and reads the page, the latest
 * toast or the database. Tests that add rows remove them in finally, so later tests see the same
 * data.
 */
package mx.com.nornelia.app

import android.app.Activity
import android.content.Intent
import mx.com.nornelia.shared.Json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PedidoTest : Prueba() {
    private fun agregar(codigo: String, cantidad: String) = accion("rutaAgregar", "codigo" to codigo, "cantidad" to cantidad)

    @Test
    fun clientePorNumeroBusquedaOSinClienteCambiaLosPrecios() {
        abrir()
        accion("rutaClientes")
        agregar("00001", "2")
        // Without a customer the list price applies, 2 × 30.00 = 60.00. Customer 1 raises it to
        // 33.00, giving 66.00.
        assertTrue(accion("rutaCarrito").contains("2 PZA × \$30.00 = \$60.00"))
        accion("rutaCliente", "id" to "1")
        assertTrue(accion("rutaCarrito").contains("Mi pedido · Tienda La Esperanza"))
        assertTrue(pagina().contains("2 PZA × \$33.00 = \$66.00"))
        // An unknown id and an empty id each leave a different toast.
        accion("rutaCliente", "id" to "99")
        assertEquals("No se encontró un cliente disponible con ese número", aviso())
        accion("rutaCliente", "id" to "")
        assertEquals("Captura un número de cliente válido", aviso())

        // The client search calls the bridge's buscar directly and gets back JSON with the
        // results' html.
        val encontrados = Json.obj(buscar("miscelanea", 0, true)).getValue("html").toString()
        assertTrue(encontrados.contains("Miscelánea Ana") && encontrados.contains("data-action='rutaCliente'"))
        assertTrue(accion("rutaClientes", "buscar" to "cliente").contains("Sin clientes con esa búsqueda"))
        accion("rutaSinCliente")
        assertTrue(accion("rutaCarrito").contains("Mi pedido · Sin cliente"))
        assertTrue(pagina().contains("\$30.00 = \$60.00"))
    }

    @Test
    fun clienteNuevoSeGuardaUnaSolaVezYConClaveValida() {
        // A wrong pin makes the first save fail without inserting a customer. The uuid for that
        // new customer is kept in the secure store under the key the test reads.
        abrir(acceso = """{"empleado":7,"nombre":"Ana López","pin":"9999"}""")
        accion("rutaClienteNuevo")
        val datos = arrayOf("nombre" to "Abarrotes Don Pepe", "telefono" to "5512121212", "direccion" to "Av. Sur 3", "email" to "")
        accion("rutaClienteGuardar", *datos)
        assertTrue(aviso()!!.startsWith("No se confirmó el alta"))
        assertEquals(0, sql("SELECT id FROM clientes WHERE nombre=?", datos[0].second).size)
        val alta = Json.obj(SecureStore(activity).get("ruta_principal_1_1_1_A_7"))["cliente_alta_uuid"]

        abrir()
        accion("rutaClienteGuardar", *datos)
        assertTrue(accion("rutaCarrito").contains("Mi pedido · Abarrotes Don Pepe"))
        // After opening again with the right pin the same uuid is reused, so exactly one customer
        // is stored, with reference RUTA:<uuid>.
        assertEquals(listOf("RUTA:$alta"), sql("SELECT referenciaalfanumerica r FROM clientes WHERE nombre=?", datos[0].second).map { it["r"] })
    }

    @Test
    fun catalogoPorLineaPalabrasFotosYPaginas() {
        abrir()
        val catalogo = accion("rutaCatalogo")
        assertTrue(catalogo.contains(">Carnes</button>") && catalogo.contains("Arroz blanco 1 kg"))
        assertFalse(catalogo.contains("Galletas descontinuadas"))
        val carnes = accion("rutaCatalogo", "linea" to 2)
        assertTrue(carnes.contains("Bistec de res") && !carnes.contains("Arroz blanco"))
        val frijol = Json.obj(buscar("frijol negro", 0, false)).getValue("html").toString()
        assertTrue(frijol.contains("Frijol negro 1 kg") && !frijol.contains("Arroz"))
        assertTrue(accion("rutaBuscarProducto", "buscar" to "arroz", "linea" to "0").contains("Arroz blanco 1 kg"))

        // With photos on for all lines, exactly two products show an inline PNG and products
        // without a picture show Sin imagen. Turning the switch off again removes every image.
        val conFotos = accion("rutaFotosCatalogo", "usar" to true, "linea" to "0")
        assertTrue(conFotos.contains("<img src='data:image/png;base64,iVBOR"))
        assertEquals(2, conFotos.split("<img ").size - 1)
        assertTrue(conFotos.contains("Sin imagen"))
        assertFalse(accion("rutaFotosCatalogo", "usar" to false, "linea" to "0").contains("<img "))
        // The general photo setting then applies to the catalog opened next.
        accion("rutaFotos", "usar" to true)
        assertTrue(accion("rutaCatalogo").contains("<img "))

        cambiar("INSERT INTO lineas VALUES (?,?)", 9, "Paginado")
        // Puts 37 products in a new line, taken from MariaDB's seq_1_to_37 sequence table. The
        // first page shows 36 of them and a Más productos button; the second page shows the 37th.
        cambiar("INSERT INTO almacen(codigo,nombre,kgmpza,linea) SELECT CONCAT('P',seq),CONCAT('Paginado ',LPAD(seq,2,'0')),'PZA',? FROM seq_1_to_37", 9)
        try {
            val primera = accion("rutaCatalogo", "linea" to 9)
            assertTrue(primera.contains("Paginado 36") && !primera.contains("Paginado 37") && primera.contains("Más productos"))
            assertTrue(accion("rutaCatalogo", "linea" to 9, "pagina" to 2).contains("Paginado 37"))
        } finally {
            cambiar("DELETE FROM almacen WHERE linea=?", 9)
            cambiar("DELETE FROM lineas WHERE codigo=?", 9)
        }
    }

    @Test
    fun capturaDeCodigoEscritoEscaneadoYAutomatico() {
        abrir()
        assertTrue(accion("rutaCodigoLeido", "codigo" to "1").contains("Arroz blanco 1 kg"))
        assertTrue(pagina().contains("data-action='rutaAgregar'"))
        accion("rutaCodigoLeido", "codigo" to "arroz")
        assertTrue(pagina().contains("Selecciona un producto de las tarjetas"))
        // A numeric code is padded to five digits, so 4242 is looked up as 04242 and 1 as 00001.
        assertTrue(accion("rutaCodigoLeido", "codigo" to "4242").contains("No se encontró el producto 04242"))

        accion("rutaEscanear")
        val escaneo = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", escaneo.intent.action)
        // Answers the scan request as the scanner app would; the page is then checked with
        // esperar.
        shadowOf(activity).receiveResult(escaneo.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "00002"))
        esperar { pagina().contains("Frijol negro 1 kg") }

        accion("rutaModoAutomatico", "usar" to true)
        accion("rutaCodigoLeido", "codigo" to "7501234567895")
        accion("rutaBuscarProducto", "buscar" to "7501234567895")
        // In automatic mode, a read code and a search for the same barcode each add one unit, so
        // the cart holds 2 at 50.00.
        assertTrue(accion("rutaCarrito").contains("2 PZA × \$50.00"))
    }

    @Test
    fun carritoConPiezasEnterasFraccionesYLimite() {
        abrir()
        accion("rutaProducto", "codigo" to "00001")
        agregar("00001", "1.5")
        assertEquals("Este producto se vende por piezas enteras", aviso())
        agregar("00001", "")
        assertEquals("Captura una cantidad mayor que cero", aviso())
        // 999999 is accepted, but adding 1 more is refused and the toast shows the exception's
        // message.
        agregar("00001", "999999")
        agregar("00001", "1")
        assertEquals("Failed requirement.", aviso())
        agregar("00003", "1.25")
        assertTrue(accion("rutaEditar", "codigo" to "00001").contains("data-action='rutaCantidad'"))
        accion("rutaCantidad", "codigo" to "00001", "cantidad" to "2.5")
        assertEquals("Captura piezas enteras", aviso())
        val carrito = accion("rutaCantidad", "codigo" to "00001", "cantidad" to "3")
        // Pieces must be whole while kilos take fractions: 3 × 30.00 = 90.00 and 1.25 × 180.00 =
        // 225.00.
        assertTrue(carrito.contains("3 PZA × \$30.00 = \$90.00") && carrito.contains("1.25 KG × \$180.00 = \$225.00"))
        assertFalse(accion("rutaQuitar", "codigo" to "00003").contains("Bistec"))
    }

    private fun ordenesDe(uuid: Any?) = sql("SELECT total FROM ruta_pedidos WHERE uuid=?", uuid)

    @Test
    fun enviaElPedidoLoListaYLoComparte() {
        abrir()
        accion("rutaCliente", "id" to "1")
        agregar("00002", "2")
        agregar("00003", "0.5")
        accion("rutaConfirmar")
        val recibido = accion("rutaGuardar", "nota" to "Entregar temprano")
        assertTrue(recibido.contains("✓ Pedido recibido") && recibido.contains("\$187.00"))
        val fila = sql("SELECT * FROM ruta_pedidos ORDER BY id DESC LIMIT 1").single()
        // 88.00 for two of 00002 plus 99.00 for half a kilo of 00003, at the customer's prices,
        // gives 187.00. The receipt shows the row id padded to six digits after R.
        assertEquals("187.0000", fila["total"].toString())
        assertTrue(recibido.contains("R" + fila["id"].toString().padStart(6, '0')))
        assertEquals(listOf("88.0000", "99.0000"), sql("SELECT importe FROM ruta_pedido_partidas WHERE pedido=? ORDER BY renglon", fila["uuid"]).map { it["importe"].toString() })

        val otro = JSONObject(fila["formulario"].toString()).put("nota", "cambiada")
        // The same uuid sent with changed content is refused with the uniqueness step's message.
        val error = runCatching { RutaSqlDirecto.guardar(ServidorMovilManager(CONFIG), otro, "1234") }.exceptionOrNull()
        assertEquals("Este identificador ya pertenece a otro pedido; no se guardó.", error?.message)

        assertTrue(accion("rutaHistorial").contains("Tienda La Esperanza"))
        val detalle = accion("rutaDetalle", "uuid" to fila["uuid"])
        assertTrue(detalle.contains("Bistec de res") && detalle.contains("Observaciones: Entregar temprano"))
        accion("rutaCompartir", "uuid" to fila["uuid"])
        // The share chooser wraps an intent whose stream is the order as HTML, read back through
        // the content resolver.
        val envio = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        val html = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        for (texto in listOf("Distribuidora Nornelia", "data:image/png;base64,", "Tienda La Esperanza", "Frijol negro 1 kg",
            "Total: \$187.00", "Vendedor: Ana López", "CLABE: 012345678901234567")) assertTrue(texto, html.contains(texto))
    }

    @Test
    fun unEnvioFallidoSeReintentaConElMismoPedido() {
        abrir()
        agregar("00001", "1")
        // Port 1 makes the connection fail. The cart and the pending uuid stay in the secure store
        // for the next opening.
        abrir(config = CONFIG.replace("3306", "1"))
        accion("rutaConfirmar")
        accion("rutaGuardar", "nota" to "")
        assertEquals("No se pudo conectar con el servidor de la empresa. Revisa tu conexión e inténtalo de nuevo.", aviso())
        val uuid = Json.obj(SecureStore(activity).get("ruta_principal_1_1_1_A_7")).let { (it["pendiente"] as Map<*, *>)["uuid"] }
        assertEquals(0, ordenesDe(uuid).size)

        abrir()
        assertTrue(accion("rutaCarrito").contains("Reintentar confirmación"))
        // A price change between tries is picked up by rutaPrecioActualizar. The retry then stores
        // the order once, under the first uuid, with a total of 31.00.
        cambiar("UPDATE almacen SET precio=? WHERE codigo=?", 31, "00001")
        try {
            assertTrue(accion("rutaPrecioActualizar").contains("1 PZA × \$31.00"))
        } finally {
            cambiar("UPDATE almacen SET precio=? WHERE codigo=?", 30, "00001")
        }
        assertTrue(accion("rutaGuardar").contains("✓ Pedido recibido"))
        assertEquals("31.0000", ordenesDe(uuid).single()["total"].toString())
    }

    @Test
    fun unaClaveEquivocadaNoGuardaNada() {
        // With a wrong pin the first step fails, so no order row is added.
        abrir(acceso = """{"empleado":7,"nombre":"Ana López","pin":"0000"}""")
        agregar("00001", "1")
        accion("rutaConfirmar")
        val antes = sql("SELECT COUNT(*) n FROM ruta_pedidos").single()["n"]
        accion("rutaGuardar", "nota" to "")
        assertEquals("La clave del vendedor no es válida. Vuelve a iniciar sesión; tu pedido se conserva.", aviso())
        assertEquals(antes, sql("SELECT COUNT(*) n FROM ruta_pedidos").single()["n"])
    }
}

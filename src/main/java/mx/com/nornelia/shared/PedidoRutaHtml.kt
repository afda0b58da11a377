/*
 * Builds the client's copy of an order as a single HTML string, with inline styles and the logo
 * embedded as a data URI, so the page needs no other files. generar writes the company header, the
 * order number and date, the client block, a table of lines, the total, the note, the seller and
 * the payment accounts. Every field is read with text(), and blank values drop out through rotulo
 * and lineas. Amounts are formatted by Decimal as pesos, and quantities in plain form.
 */
package mx.com.nornelia.shared

/** The order as a self-contained HTML page for the client. */
object PedidoRutaHtml {
    /** The short order number: the row's id, "R000012". */
    fun folio(r: Map<String, Any?>): String = "R" + r.text("id").padStart(6, '0')

    /**
     * Trims each text, drops the empty ones, escapes the rest and joins them with <br>, so
     * lineas("a", " ", "b") gives "a<br>b".
     */
    private fun lineas(vararg textos: String) =
        textos.map(String::trim).filter(String::isNotEmpty).joinToString("<br>") { Ui.esc(it) }

    /** The label and the text, or "" when the text is blank. */
    private fun rotulo(rotulo: String, texto: String) = if (texto.isBlank()) "" else rotulo + texto

    /**
     * An empty cuentas list leaves out the whole payment section.
     */
    fun generar(
        empresa: Map<String, Any?>,
        cliente: Map<String, Any?>,
        pedido: Map<String, Any?>,
        partidas: List<Map<String, Any?>>,
        vendedor: String,
        cuentas: List<Map<String, Any?>>
    ): String {
        // A blank logo gives "", and then no img tag is written.
        val logo = Imagenes.uri(empresa.text("logo"))
        // Unreadable amounts parse as zero, so a price of "abc" shows as "$0.00".
        val dinero = { r: Map<String, Any?>, k: String -> Decimal.parse(r.text(k)).money() }
        // Labels such as "Fecha: " and "Referencia: " are part of their texts, so those lines show
        // even when the value is blank. creado is cut to 16 characters, dropping the seconds. The
        // client's name falls back to the order's nombre_cliente and then to "Sin cliente", and
        // rfc falls back to rfcfactura. padStart never shortens the folio, so id 1234567 gives
        // "R1234567".
        return "<!DOCTYPE html><html lang='es'><head><meta charset='utf-8'>" +
            "<meta name='viewport' content='width=device-width, initial-scale=1'><title>Pedido ${folio(pedido)}</title><style>" +
            "body{font-family:sans-serif;max-width:720px;margin:auto;padding:16px;color:#1d2733}.logo{max-height:80px}" +
            "table{width:100%;border-collapse:collapse}th,td{border-bottom:1px solid #ccd;padding:6px;text-align:left}" +
            ".n{text-align:right}.total{font-size:1.3em;font-weight:bold;text-align:right}</style></head><body>" +
            (if (logo.isNotEmpty()) "<img class='logo' src='$logo' alt='Logo'>" else "") +
            "<h1>${Ui.esc(empresa.text("empresa"))}</h1><p>" +
            lineas(rotulo("RFC ", empresa.text("rfc")), empresa.text("direccion"), empresa.text("telefono"), empresa.text("email")) +
            "</p><h2>Pedido ${folio(pedido)}</h2><p>" +
            lineas("Fecha: " + pedido.text("creado").take(16), "Referencia: " + pedido.text("foliounico")) +
            "</p><h3>Cliente</h3><p>" +
            lineas(
                cliente.text("nombre").ifBlank { pedido.text("nombre_cliente").ifBlank { "Sin cliente" } },
                listOf(cliente.text("direccion"), cliente.text("numexterior"), cliente.text("numinterior")).filter(String::isNotBlank).joinToString(" "),
                listOf(cliente.text("colonia"), rotulo("C.P. ", cliente.text("codigopostal"))).filter(String::isNotBlank).joinToString(", "),
                cliente.text("telefono"), cliente.text("email"), cliente.text("rfc").ifBlank { cliente.text("rfcfactura") }
            ) + "</p><table><tr><th>Código</th><th>Producto</th><th class='n'>Cantidad</th><th class='n'>Precio</th><th class='n'>Importe</th></tr>" +
            partidas.joinToString("") {
                "<tr><td>${Ui.esc(it.text("codigo"))}</td><td>${Ui.esc(it.text("nombre"))}</td>" +
                    "<td class='n'>${Decimal.parse(it.text("cantidad")).sql()}</td><td class='n'>${dinero(it, "precio")}</td>" +
                    "<td class='n'>${dinero(it, "importe")}</td></tr>"
            } + "</table><p class='total'>Total: ${dinero(pedido, "total")}</p>" +
            (if (pedido.text("nota").isNotBlank()) "<p>Observaciones: ${lineas(pedido.text("nota"))}</p>" else "") +
            "<p>Vendedor: ${Ui.esc(vendedor)}</p>" +
            (if (cuentas.isEmpty()) "" else "<h3>Cuentas para tu pago</h3>" + cuentas.joinToString("") {
                "<p>" + lineas(
                    "${it.text("banco")} · ${it.text("nombre")}",
                    rotulo("Cuenta: ", it.text("cuenta")),
                    rotulo("CLABE: ", it.text("clabe")),
                    rotulo("Tarjeta: ", it.text("tarjeta")),
                    it.text("email"), it.text("linkpago")
                ) + "</p>"
            }) + "</body></html>"
    }
}

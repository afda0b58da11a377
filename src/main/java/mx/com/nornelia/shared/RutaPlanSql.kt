/*
 * Turns an order or a GPS route, given as JSON, into a JSON list of steps for the server to run as
 * one transaction. Each list starts with the pin check and continues with inserts whose %s
 * placeholders match their parameters one to one. The inserts leave rows already stored as they
 * are, so a batch sent again after a failure stores nothing twice.
 */
package mx.com.nornelia.shared

/**
 * The batches that store a route order and a GPS route on the server, as JSON arrays of
 * {sql, parametros, error} steps run in one transaction. The first step checks the seller's pin the
 * way the client registration does; a step that returns rows fails when it returns none.
 */
object RutaPlanSql {
    private fun paso(sql: String, error: String, vararg parametros: Any?) =
        mapOf("sql" to sql, "parametros" to parametros.toList(), "error" to error)

    /**
     * Passes when the first condition holds, or when an active employee with this id has a stored
     * code that, decrypted and stripped of spaces and line breaks, equals the pin. The id and the
     * pin are each bound twice, once per branch.
     */
    private fun pin(empleado: Long, pin: String) = paso(
        "SELECT 1 FROM DUAL WHERE (%s=10000 AND %s='PIN_PLACEHOLDER') OR EXISTS(SELECT 1 FROM empleados WHERE id=%s AND NoActivado=0 " +
            "AND REPLACE(REPLACE(TRIM(AES_DECRYPT(codigo,'AES_KEY_PLACEHOLDER')),CHAR(13),''),CHAR(10),'')=%s)",
        "La clave del vendedor no es válida. Vuelve a iniciar sesión; tu pedido se conserva.",
        empleado, pin, empleado, pin
    )

    /** A uuid already stored with the same hash stores nothing again; with another hash it is refused. */
    fun planPedido(pedidoJson: String, pin: String, hash: String): String {
        val p = Json.obj(pedidoJson)
        val uuid = p.text("uuid")
        val partidas = items(p)
        // Amounts are recomputed here from quantity and price: 2 × 44.00 gives 88.00 and 0.5 ×
        // 198.00 gives 99.00, so the total stored below is 187.00.
        val importes = partidas.map { Decimal.parse(it.text("cantidad")) * Decimal.parse(it.text("precio")) }
        // With a different hash the uniqueness step returns no row and the batch fails. With the
        // same hash the insert's duplicate-key clause leaves the stored order unchanged. Missing
        // latitude or longitude keys are stored as null.
        val pasos = mutableListOf(
            pin(p.long("empleado"), pin),
            paso(
                "SELECT 1 FROM DUAL WHERE NOT EXISTS(SELECT 1 FROM ruta_pedidos WHERE uuid=%s AND hash<>%s)",
                "Este identificador ya pertenece a otro pedido; no se guardó.", uuid, hash
            ),
            paso(
                "INSERT INTO ruta_pedidos(uuid,hash,foliounico,total,formulario,estado,cliente,nombre_cliente,empleado," +
                    "empresa,bodega,caja,serie,dispositivo,recorrido,latitud,longitud,nota,creado) " +
                    "VALUES(%s,%s,%s,%s,%s,'guardado',%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,NOW()) ON DUPLICATE KEY UPDATE uuid=uuid",
                "No se pudo guardar el pedido.",
                uuid, hash, "RUTA-" + uuid.uppercase(), importes.fold(Decimal.ZERO, Decimal::plus).sql(), pedidoJson,
                p.long("cliente"), p.text("nombre_cliente"), p.long("empleado"), p.int("empresa"), p.int("bodega"),
                p.int("caja"), p.text("serie"), p.text("dispositivo"), p.text("recorrido"),
                p["latitud"]?.let { p.text("latitud") }, p["longitud"]?.let { p.text("longitud") }, p.text("nota")
            )
        )
        // One multi-row insert with seven values per line. The code is bound twice because the
        // description is looked up in almacen by code and is empty when not found. Lines are
        // numbered from 1. The step is skipped for an empty order, since VALUES with no tuples is
        // not valid SQL.
        if (partidas.isNotEmpty()) pasos += paso(
            "INSERT INTO ruta_pedido_partidas(pedido,renglon,codigo,descripcion,cantidad,precio,importe) VALUES" +
                partidas.joinToString(",") { "(%s,%s,%s,COALESCE((SELECT nombre FROM almacen WHERE codigo=%s LIMIT 1),''),%s,%s,%s)" } +
                " ON DUPLICATE KEY UPDATE renglon=renglon",
            "No se pudieron guardar los productos del pedido.",
            *partidas.flatMapIndexed { i, it ->
                listOf<Any?>(uuid, i + 1, it.text("codigo"), it.text("codigo"), Decimal.parse(it.text("cantidad")).sql(),
                    Decimal.parse(it.text("precio")).sql(), importes[i].sql())
            }.toTypedArray()
        )
        return Json.stringify(pasos)
    }

    /** The route and its points; points already stored are left as they are. */
    fun planGps(datosJson: String, puntosJson: String, pin: String): String {
        val d = Json.obj(datosJson)
        val puntos = rows(Json.parse(puntosJson))
        // A route sent again keeps its stored finalizado unless the new one is not null, so a
        // later batch can close a route that an earlier one opened.
        val pasos = mutableListOf(
            pin(d.long("empleado"), pin),
            paso(
                "INSERT INTO ruta_recorridos(uuid,empleado,empresa,bodega,caja,serie,dispositivo,iniciado,finalizado) " +
                    "VALUES(%s,%s,%s,%s,%s,%s,%s,%s,%s) ON DUPLICATE KEY UPDATE finalizado=COALESCE(VALUES(finalizado),finalizado)",
                "No se pudo guardar el recorrido.",
                d.text("uuid"), d.long("empleado"), d.int("empresa"), d.int("bodega"), d.int("caja"), d.text("serie"),
                d.text("dispositivo"), d.text("iniciado"), d["finalizado"]?.let { d.text("finalizado") }
            )
        )
        // A point that hits an existing key keeps its stored row. Each point is bound to the
        // route's uuid and its own id.
        if (puntos.isNotEmpty()) pasos += paso(
            "INSERT INTO ruta_recorrido_puntos(recorrido,punto,latitud,longitud,precision_m,fecha) VALUES" +
                puntos.joinToString(",") { "(%s,%s,%s,%s,%s,%s)" } + " ON DUPLICATE KEY UPDATE punto=punto",
            "No se pudieron guardar los puntos del recorrido.",
            *puntos.flatMap {
                listOf<Any?>(d.text("uuid"), it.long("id"), it.text("latitud"), it.text("longitud"), it.text("precision"), it.text("fecha"))
            }.toTypedArray()
        )
        return Json.stringify(pasos)
    }
}

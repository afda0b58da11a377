/*
 * Runs a route-sales order flow as a small screen state machine. event takes an action name and
 * its parameters, changes the stored draft, the current screen and the notice, and then render
 * builds the whole HTML page for that screen. The draft order is kept as a JSON map in platform
 * key-value storage under a key built from profile, terminal and employee, and is re-read with
 * load on every step. Products, prices, clients and saved orders come from SQL through repo.db.
 * GPS, sharing, scanning, storage and the final submission go through platform.call with JSON
 * payloads, and a pending copy of the order is stored before submission so a failed call can be
 * retried under the same identifier.
 */
package mx.com.nornelia.shared

class VentasRuta(
    private val repo: Repositorio,
    private val platform: Plataforma,
    private val perfil: () -> String
) {
    /**
     * Name of the current screen. event sets it and render switches on it, and any name render
     * does not know shows the "Abre un pedido" note.
     */
    private var screen = "inicio"
    /**
     * Per-screen parameters: search text, line and page for the catalog or client list, a product
     * row for the quantity screens, the server reply for "guardado" and the uuid for "detalle".
     */
    private var args: Map<String, Any?> = emptyMap()
    /**
     * Notice shown once as a card above the body. event clears it at the start, so it lasts for a
     * single render.
     */
    private var aviso = ""
    /**
     * Product code mapped to a picture URI, with an empty string when the product has none. It
     * lives across calls until fotosScope changes or the size limits in fotos trip.
     */
    private val fotosCache = mutableMapOf<String, String>()
    /**
     * The profile, terminal and time-bucket string that fotosCache was filled under.
     */
    private var fotosScope = ""
    /**
     * Scope string for which logoPedidoWeb was last resolved. Together they let logoPedido skip
     * the lookup and download while the profile, company and database stay the same.
     */
    private var logoPedidoScope = ""
    private var logoPedidoWeb = ""
    private var claveQr = ""
    private var claveQrScope = ""

    /**
     * Every platform operation sends its parameters as one JSON string and gets back the raw reply
     * text, which callers parse with Json.obj.
     */
    private fun call(op: String, p: Map<String, Any?> = emptyMap()) =
        platform.call(op, Json.stringify(p))

    /**
     * Returns the "value" field of the storage reply. load and logoPedido treat a blank value as
     * nothing stored.
     */
    private fun get(k: String): String =
        Json.obj(call("get", mapOf("key" to k))).text("value")

    private fun set(k: String, v: String) {
        call("set", mapOf("key" to k, "value" to v))
    }

    /**
     * Changing the profile, any terminal field or the logged-in employee points to a different
     * draft. Example: profile "a", empresa 1, bodega 2, caja 3, serie "X" and employee 7 give
     * ruta_a_1_2_3_X_7. With no employee, string interpolation writes the text "null" as the last
     * segment.
     */
    private fun key(): String =
        "ruta_${perfil()}_${repo.terminal.empresa}_${repo.terminal.bodega}_${repo.terminal.caja}_${repo.terminal.serie}_${repo.empleado?.id}"

    /**
     * With nothing stored this yields an empty map, so a new draft starts with no partidas, no
     * cliente and no pendiente.
     */
    private fun load(): Map<String, Any?> =
        get(key()).takeIf { it.isNotBlank() }?.let { Json.obj(it) } ?: emptyMap()

    /**
     * Overwrites the whole stored draft. Callers pass the map from load with their changes merged
     * in, so a field they leave out is lost.
     */
    private fun save(v: Map<String, Any?>) = set(key(), Json.stringify(v))

    /**
     * Removes hyphens and lowercases the platform's id. A standard UUID then becomes 32 lowercase
     * hex characters, the form that compartir and detallePedido check with their regex.
     */
    private fun uuid(): String =
        Json.obj(call("uuid")).text("id").replace("-", "").lowercase()

    /**
     * Creates the device id once per profile and terminal and stores it, so later GPS starts and
     * orders reuse the same value. This key uses the string form of repo.terminal, not the
     * individual fields that key() uses.
     */
    private fun device(): String {
        val k = "ruta_dispositivo_${perfil()}_${repo.terminal}"
        return get(k).ifBlank { uuid().also { set(k, it) } }
    }

    /**
     * Reads the "pin" field of the stored access record for this profile. It is blank when nothing
     * is stored, and rutaGuardar refuses to send in that case.
     */
    private fun pin(): String =
        Json.obj(get("acceso_${perfil()}")).text("pin")

    /**
     * Returns to the home screen and clears the notice. The draft stays untouched.
     */
    fun inicio() {
        screen = "inicio"
        aviso = ""
    }

    fun enInicio() = screen == "inicio"

    /**
     * Back navigation. The order detail returns to the history, the client list and the product
     * and cart screens return to the catalog, and every other screen, including editar, gps and
     * historial, goes home.
     */
    fun atras() {
        screen = when (screen) {
            "detalle" -> "historial"
            "cantidad", "clientes", "carrito", "confirmar" -> "catalogo"
            else -> "inicio"
        }
        aviso = ""
    }

    /**
     * Raw GPS status from the platform. The fields read in this file are activo, latitud,
     * longitud, enviado and uuid.
     */
    private fun gps(): Map<String, Any?> = Json.obj(call("rutaGpsStatus"))

    /**
     * Blocks draft changes once a pending submission is stored, so a retry sends exactly the order
     * that was already sent. rutaPrecioActualizar rewrites the items of a pending draft without
     * this check.
     */
    private fun editable() {
        if (load()["pendiente"] != null) throw IllegalArgumentException(
            "Este pedido está pendiente de confirmación. Reinténtalo con el mismo identificador desde Mi pedido."
        )
    }

    /**
     * Builds the card for one saved order row, used by the history and the "guardado" screen. Only
     * the first 16 characters of creado are shown. With compartir true, the card adds detail and
     * share buttons keyed by the row's uuid.
     */
    private fun tarjetaPedido(r: Map<String, Any?>, compartir: Boolean) =
        Ui.card(
            "<div class='ruta-order'><div class='ruta-eyebrow'>${Ui.esc(PedidoRutaHtml.folio(r))}</div>" +
                Ui.title(r.text("nombre_cliente").ifBlank { "Sin cliente" }) +
                Ui.note("${r.text("creado").take(16)} · ${Decimal.parse(r.text("total")).money()}") +
                "<small class='ruta-reference'>Referencia: ${Ui.esc(r.text("foliounico"))}</small>" +
                (if (compartir) Ui.button("Ver detalle", "rutaDetalle", mapOf("uuid" to r.text("uuid")), true) +
                    Ui.button("Compartir pedido", "rutaCompartir", mapOf("uuid" to r.text("uuid"))) else "") +
                "</div>"
        )

    private fun normalizarCodigo(codigo: String): String {
        val limpio = codigo.trim()
        // Zero-pads purely numeric codes shorter than five digits. For example "42" becomes
        // "00042", while "123456", "A12" and a blank input come back unchanged.
        return if (limpio.isNotEmpty() && limpio.length < 5 && limpio.all { it.isDigit() }) limpio.padStart(5, '0') else limpio
    }

    /**
     * Fetches the product rows with prices for the given codes in one query. The base price is the
     * local precios value when the warehouse group uses local prices and that value is above zero,
     * and almacen.precio otherwise. List numbers 1 to 5 then add the percentage held in precio2
     * through precio6, list 0 adds nothing, and the result is rounded to 2 decimals. Example: base
     * 100 on list 2 with precio3 = 10 gives 110.00. A list outside 0..5 returns no rows.
     */
    private fun productos(codigos: List<String>, cliente: Long): List<Map<String, Any?>> {
        if (codigos.isEmpty()) return emptyList()
        // Codes are normalized and de-duplicated before the placeholder list is built, so the
        // number of %s markers matches the parameters.
        val claves = codigos.map(::normalizarCodigo).distinct()
        // La lista de precios es la del cliente o, si no tiene, la general de la empresa.
        val sql = "SELECT a.codigo,a.nombre,a.kgmpza,a.productofraccionario," +
            "ROUND(IF(COALESCE(g.usapreciolocal,0)=1 AND p.precio>0,p.precio,a.precio)*(1+(CASE cfg.lista " +
            "WHEN 1 THEN IFNULL(a.precio2,0) WHEN 2 THEN IFNULL(a.precio3,0) WHEN 3 THEN IFNULL(a.precio4,0) " +
            "WHEN 4 THEN IFNULL(a.precio5,0) WHEN 5 THEN IFNULL(a.precio6,0) ELSE 0 END)/100),2) precio " +
            "FROM almacen a CROSS JOIN (SELECT COALESCE((SELECT NULLIF(tomarprecionum,0) FROM clientes WHERE id=%s)," +
            "(SELECT listaprecios FROM generales WHERE id=%s),0) lista) cfg " +
            "LEFT JOIN generalesbodega g ON g.idempresa=%s AND g.idbodega=%s " +
            "LEFT JOIN precios p ON p.codigo=a.codigo AND p.idempresa=%s AND p.idbodega=%s " +
            "WHERE a.codigo IN (${claves.joinToString(",") { "%s" }}) " +
            "AND COALESCE(a.codigodesactivado,0)=0 AND COALESCE(a.soloalmacen,1)=1 AND cfg.lista BETWEEN 0 AND 5"
        // Parameter order must follow the %s order in the SQL: client, empresa for generales,
        // empresa and bodega for generalesbodega, empresa and bodega for precios, and then the
        // codes.
        return repo.db.query(
            sql,
            *(listOf<Any?>(cliente, repo.terminal.empresa, repo.terminal.empresa, repo.terminal.bodega, repo.terminal.empresa, repo.terminal.bodega) + claves).toTypedArray()
        )
    }

    /**
     * Throws when the code is unknown, deactivated or not soloalmacen, or when the client's price
     * list is outside 0..5.
     */
    private fun producto(codigo: String, cliente: Long) =
        productos(listOf(codigo), cliente).firstOrNull()
            ?: throw IllegalStateException("Producto no disponible o lista de precios no compatible: $codigo")

    /**
     * Re-prices every draft line for the given client. Codes are matched case-insensitively, and a
     * single missing product aborts the whole list with an exception. Because callers save only
     * after this returns, a failure leaves the stored draft as it was.
     */
    private fun actualizarPartidas(items: List<Map<String, Any?>>, cliente: Long): List<Map<String, Any?>> {
        val actuales = productos(items.map { it.text("codigo") }, cliente)
        return items.map { item ->
            val actual = actuales.firstOrNull { it.text("codigo").equals(item.text("codigo"), true) }
                ?: throw IllegalStateException("Producto no disponible: ${item.text("codigo")}")
            // The fresh product row comes first and only the old quantity is carried over, so the
            // current name, price and fraction flag replace the stored ones.
            actual + mapOf("cantidad" to item.text("cantidad"))
        }
    }

    private fun fotos(rows: List<Map<String, Any?>>): Map<String, String> {
        // Returns an empty map when pictures are switched off, and the cards then show no image
        // block at all.
        if (get("usarFotos") != "1" || rows.isEmpty()) return emptyMap()
        // La caché se renueva cada 5 minutos y al cambiar de perfil o terminal.
        val instante = Json.obj(call("now")).text("timestamp")
        // Characters 14 and 15 of the timestamp are read as a number and divided by 5, with 0 used
        // when they are not numeric. Values 35 through 39 all give bucket 7, so the scope stays
        // the same within such a span and changes when the next span begins.
        val versionFoto = "${perfil()}|${repo.terminal}|${instante.take(14)}${(instante.substring(14, 16).toIntOrNull() ?: 0) / 5}"
        if (versionFoto != fotosScope) {
            fotosScope = versionFoto
            fotosCache.clear()
        }
        val codigos = rows.map { it.text("codigo") }.distinct()
        // Codes already cached, including those cached as empty strings, are not queried again, so
        // a product with no picture costs one lookup per scope.
        val pendientes = codigos.filterNot(fotosCache::containsKey)
        if (pendientes.isNotEmpty()) {
            val placeholders = pendientes.joinToString(",") { "%s" }
            val thumbs = repo.db.catalogQuery(
                "SELECT a.codigo,TO_BASE64((SELECT foto FROM fotosmercancia WHERE codigo=a.codigo AND foto IS NOT NULL AND LENGTH(foto)>0 LIMIT 1)) foto," +
                    "TO_BASE64((SELECT imagen FROM imagenes WHERE codigo=a.codigo AND imagen IS NOT NULL AND LENGTH(imagen)>0 LIMIT 1)) imagen " +
                    "FROM almacen a WHERE a.codigo IN ($placeholders)",
                *pendientes.toTypedArray()
            )
            // Every queried code gets an entry, which is empty when neither column yields a
            // non-blank URI.
            pendientes.forEach { codigo ->
                // Primero la foto de mercancía y, si falta, la imagen del catálogo.
                fotosCache[codigo] = thumbs.filter { it.text("codigo").equals(codigo, true) }
                    .firstNotNullOfOrNull { fila ->
                        sequenceOf(fila.text("foto"), fila.text("imagen"))
                            .map(Imagenes::uri)
                            .firstOrNull(String::isNotBlank)
                    }
                    .orEmpty()
            }
        }
        // The result is built before any trimming, so the current page keeps its pictures even
        // when the cache is reset just below.
        val resultado = codigos.associateWith { fotosCache[it].orEmpty() }
        // Limita la caché a 144 entradas y 8 MB de texto; al excederse solo conserva la página actual.
        val bytesPerfil = fotosCache.values.sumOf(String::length)
        if (fotosCache.size > 144 || bytesPerfil > 8 * 1024 * 1024) {
            fotosCache.clear()
            fotosCache += resultado
        }
        return resultado
    }

    /**
     * Returns up to 36 catalog rows per page that are available, not deactivated and allowed on
     * today's day of the week. linea 0 means all lines. Page 3, for example, skips 72 rows.
     */
    private fun catalogo(linea: Int, buscar: String, pagina: Int): List<Map<String, Any?>> {
        // A page outside 1..10000 throws IllegalArgumentException. This caps the OFFSET at 359964.
        require(pagina in 1..10_000)
        val params = mutableListOf<Any?>()
        var sql = if (linea > 0) {
            params += linea
            "SELECT a.codigo,a.nombre,a.kgmpza FROM almacen a WHERE COALESCE(a.soloalmacen,1)=1 " +
                "AND COALESCE(a.codigodesactivado,0)=0 AND (COALESCE(a.taquillamostrardia,0)=0 OR a.taquillamostrardia=DAYOFWEEK(CURDATE())) " +
                "AND (COALESCE(a.dianomostrar,0)=0 OR a.dianomostrar<>DAYOFWEEK(CURDATE())) AND a.linea=%s"
        } else "SELECT a.codigo,a.nombre,a.kgmpza FROM almacen a WHERE COALESCE(a.soloalmacen,1)=1 " +
            "AND COALESCE(a.codigodesactivado,0)=0 AND (COALESCE(a.taquillamostrardia,0)=0 OR a.taquillamostrardia=DAYOFWEEK(CURDATE())) " +
            "AND (COALESCE(a.dianomostrar,0)=0 OR a.dianomostrar<>DAYOFWEEK(CURDATE()))"
        // Cada palabra (hasta 12) debe aparecer en el código o en el nombre, sin distinguir acentos.
        buscar.trim().split(Regex("\\s+")).filterNot(String::isBlank).take(12).forEach {
            // Each word adds one condition group with two placeholders, one for the code and one
            // for the name. The same %word% pattern fills both.
            sql += " AND (a.codigo LIKE %s OR CONVERT(a.nombre USING utf8mb4) COLLATE utf8mb4_general_ci " +
                "LIKE CONVERT(%s USING utf8mb4) COLLATE utf8mb4_general_ci)"
            params += "%$it%"
            params += "%$it%"
        }
        // The offset is a number computed from the checked Int page, not a bound parameter.
        sql += " ORDER BY a.nombre LIMIT 36 OFFSET ${(pagina - 1) * 36}"
        return repo.db.catalogQuery(sql, *params.toTypedArray())
    }

    /**
     * Sets the draft client and re-prices all lines for that client's price list, removing
     * visita_qr. It throws, leaving the draft unchanged, when the draft is pending or any product
     * is unavailable.
     */
    private fun recalcular(cliente: Long, nombre: String) {
        editable()
        val actual = load()
        val partidas = actualizarPartidas(items(actual), cliente)
        save(actual + mapOf("cliente" to cliente, "nombre_cliente" to nombre, "partidas" to partidas) - "visita_qr")
    }

    private fun buscador(q: String, linea: Int, clientes: Boolean): String {
        // Adapts the shared product search widget by plain text replacement. This depends on the
        // exact fragments ProductoFichaUi.buscador emits, and a fragment that is not found is
        // silently left as it was.
        var html = ProductoFichaUi.buscador(q)
            .replace(
                "data-action='productoBuscar'",
                "data-action='${if (clientes) "rutaClientes" else "rutaBuscarProducto"}'"
            )
            .replace(
                "data-product-search",
                "data-product-search data-ruta-search='${if (clientes) "clientes" else "productos"}' data-linea='$linea'"
            )
            .replace(
                "placeholder='Producto...'",
                "placeholder='${if (clientes) "Nombre o número de cliente…" else "Código o palabras del producto…"}'"
            )
            .replace(
                "data-action='escanear'",
                "data-action='rutaEscanear'"
            )
            .replace("<div class='search-row'>", Ui.hidden("linea", linea) + "<div class='search-row'>")
        // The client search has no scan button. The removal only works while the button HTML
        // equals what Ui.button produces with these arguments.
        if (clientes) {
            html = html.replace(
                Ui.button("📷", "rutaEscanear", bordered = true),
                ""
            )
        }
        return html
    }

    /**
     * Renders one catalog page as cards. The "Más productos" button appears only when the page is
     * full with 36 rows, so a last page of exactly 36 rows still offers a next page, which comes
     * back empty.
     */
    private fun fichas(linea: Int, q: String, pagina: Int = 1): String {
        val rows = catalogo(linea, q, pagina)
        val usarFotos = get("usarFotos") == "1"
        val fotoPorCodigo = fotos(rows)
        return (
            if (rows.isEmpty()) Ui.note("No hay productos con esta búsqueda. Prueba otra palabra o selecciona Todo.") else ""
            ) + "<div class='ruta-products'>" + rows.joinToString("") {
            val codigo = it.text("codigo")
            // A blank URI counts as no picture. The "Sin imagen" placeholder appears only while
            // pictures are enabled.
            val foto = fotoPorCodigo[codigo].orEmpty().ifBlank { null }
            val imagen = foto?.let { src ->
                "<img src='${Ui.esc(src)}' alt='${Ui.esc(it.text("nombre"))}' loading='lazy'>"
            } ?: if (usarFotos) "<div class='ruta-image-empty'>Sin imagen</div>" else ""
            "<article class='card ruta-product'>$imagen<small>${Ui.esc(it.text("codigo"))}</small>" +
                Ui.title(it.text("nombre")) + Ui.note(it.text("kgmpza")) +
                Ui.button("Elegir cantidad", "rutaProducto", mapOf("codigo" to it.text("codigo"))) +
                "</article>"
        } + "</div>" + if (rows.size == 36) {
            Ui.button("Más productos →", "rutaCatalogo", mapOf("buscar" to q, "linea" to linea, "pagina" to pagina + 1), true)
        } else ""
    }

    private fun fichasClientes(q: String): String {
        // A blank query returns a prompt without touching the database.
        if (q.trim().isEmpty()) return Ui.note("Escribe para buscar clientes.")
        // Cada palabra debe coincidir con el nombre (sin distinguir acentos), el número o el teléfono.
        val palabras = q.trim().split(Regex("\\s+")).filterNot(String::isBlank).take(12)
        // All words must match, each one against the name (accent-insensitive), the exact numeric
        // id or a phone substring. For "ana 55", "ana" can match the name and "55" the phone or
        // the id 55.
        val sql = palabras.joinToString(" AND ") {
            "(CONVERT(nombre USING utf8mb4) COLLATE utf8mb4_general_ci LIKE CONVERT(%s USING utf8mb4) COLLATE utf8mb4_general_ci OR CAST(id AS CHAR)=%s OR telefono LIKE %s)"
        }
        // Three parameters per word in placeholder order: name pattern, exact id text, phone
        // pattern.
        val params = palabras.flatMap { listOf("%$it%", it, "%$it%") }
        // Blocked (betado) clients are excluded, and at most 60 rows come back ordered by name.
        val rows = repo.db.query(
            "SELECT id,nombre,telefono FROM clientes WHERE COALESCE(betado,0)=0 AND $sql ORDER BY nombre LIMIT 60",
            *params.toTypedArray()
        )
        return if (rows.isEmpty()) Ui.note("Sin clientes con esa búsqueda. Puedes dar uno de alta.") else
            rows.joinToString("") {
                Ui.card(
                    Ui.title(it.text("nombre")) + Ui.note(it.text("telefono")) +
                        Ui.button("Seleccionar cliente ${it.long("id")}", "rutaCliente", mapOf("id" to it.long("id"), "nombre" to it.text("nombre")))
                )
            }
    }

    /**
     * Live-search entry point that returns only the results HTML, wrapped as a JSON object with an
     * "html" field. Text over 255 characters or a negative line throws IllegalArgumentException.
     * args is updated only while the matching screen is open, so a later render repeats the same
     * search.
     */
    fun buscar(texto: String, linea: Int, clientes: Boolean): String {
        require(texto.length <= 255 && linea >= 0)
        if (screen == if (clientes) "clientes" else "catalogo") {
            args = mapOf("buscar" to texto, "linea" to linea)
        }
        return Json.stringify(
            mapOf(
                "html" to if (clientes) fichasClientes(texto) else fichas(linea, texto)
            )
        )
    }

    private fun crearCliente(p: Map<String, Any?>) {
        val nombre = p.text("nombre").trim()
        val telefono = p.text("telefono").trim()
        val direccion = p.text("direccion").trim()
        val email = p.text("email").trim()
        // Name is required, and every field has a maximum length after trimming. Any violation
        // throws before storage or the database is touched.
        if (nombre.isBlank() || nombre.length > 250 || telefono.length > 250 ||
            direccion.length > 150 || email.length > 100
        ) {
            throw IllegalArgumentException("Revisa nombre, teléfono, dirección y correo")
        }
        // El identificador de alta se conserva entre intentos para no duplicar el cliente.
        val actual = load()
        // The id is saved in the draft before the insert. A retry after a failure therefore reuses
        // the same reference "RUTA:<id>" and finds the row created earlier instead of adding a
        // second client.
        val idempotencia = actual.text("cliente_alta_uuid").ifBlank {
            uuid().also { save(actual + mapOf("cliente_alta_uuid" to it)) }
        }
        val referencia = "RUTA:$idempotencia"
        val empleado = repo.empleado!!
        val terminal = repo.terminal
        // Looks up the reference first, so a client created on an earlier attempt is not inserted
        // again.
        val existente = repo.db.query(
            "SELECT id,nombre FROM clientes WHERE referenciaalfanumerica=%s LIMIT 1",
            referencia
        ).firstOrNull()
        if (existente == null) {
            // The INSERT ... SELECT adds a row only when no client has this reference and the
            // employee and pin condition in its WHERE holds. Otherwise it inserts nothing, and the
            // lookup below throws. Parameters follow the placeholders: the seven values of the
            // SELECT list, the reference for NOT EXISTS, and then the employee and pin pairs.
            repo.db.execute(
                "INSERT INTO clientes(nombre,telefono,direccion,email,fechaalta,horaalta,idempresa,vendedor,tomarprecionum,referenciaalfanumerica)\n" +
                    "   SELECT %s,%s,%s,%s,CURDATE(),CURTIME(),%s,%s,0,%s FROM DUAL WHERE NOT EXISTS(SELECT 1 FROM clientes WHERE referenciaalfanumerica=%s)\n" +
                    "   AND ((%s=10000 AND %s='PIN_PLACEHOLDER') OR EXISTS(SELECT 1 FROM empleados WHERE id=%s AND NoActivado=0 AND REPLACE(REPLACE(TRIM(AES_DECRYPT(codigo,'AES_KEY_PLACEHOLDER')),CHAR(13),''),CHAR(10),'')=%s))",
                nombre, telefono, direccion, email, terminal.empresa, empleado.id, referencia,
                referencia, empleado.id, pin(), empleado.id, pin()
            )
        }
        val cliente = repo.db.query(
            "SELECT id,nombre FROM clientes WHERE referenciaalfanumerica=%s LIMIT 1",
            referencia
        ).firstOrNull()
            ?: throw IllegalStateException("No se confirmó el alta. Revisa tu sesión y reintenta; se conserva el identificador del cliente.")
        // recalcular runs editable. On a pending draft the client is created but not selected, and
        // the kept id lets a retry pick up the same row.
        recalcular(cliente.long("id"), cliente.text("nombre"))
        // The id is dropped only after the client is selected, so the next new client gets a fresh
        // reference.
        save(load() - "cliente_alta_uuid")
    }

    private fun compartir(id: String) {
        // Ids that are not 32 lowercase hex characters are refused, which covers an order that has
        // no saved uuid yet.
        require(Regex("[a-f0-9]{32}").matches(id)) { "Guarda el pedido antes de compartirlo." }
        val empleado = repo.empleado!!
        // Matches only a saved order of the current employee in this terminal's company and
        // warehouse. singleOrNull treats both no match and several matches as not found.
        val pedido = repo.db.query(
            "SELECT * FROM ruta_pedidos WHERE uuid=%s AND empresa=%s AND bodega=%s AND empleado=%s AND estado='guardado'",
            id, repo.terminal.empresa, repo.terminal.bodega, empleado.id
        ).singleOrNull() ?: error("No se encontró tu pedido")
        val partidas = repo.db.query(
            "SELECT codigo,descripcion nombre,cantidad,precio,importe FROM ruta_pedido_partidas WHERE pedido=%s ORDER BY renglon",
            id
        )
        // Client 0 means no client and gives an empty map. Each COALESCE(NULLIF(...)) uses the
        // invoice column when the main one is empty.
        val cliente = (if (pedido.long("cliente") > 0) repo.db.query(
            "SELECT id,COALESCE(NULLIF(nombre,''),nombrefactura) nombre,nombrefactura," +
                "COALESCE(NULLIF(direccion,''),direccionfactura) direccion,numexterior,numinterior," +
                "colonia,codigopostal,COALESCE(NULLIF(whatsapp,''),telefono) telefono," +
                "COALESCE(NULLIF(email,''),mailfactura) email,rfc,rfcfactura FROM clientes WHERE id=%s",
            pedido.long("cliente")
        ).firstOrNull() else null) ?: emptyMap()
        val empresa = repo.db.catalogQuery(
            "SELECT empresa,rfc,direccion,telefono,email,TO_BASE64(logo) logo FROM generales WHERE id=%s",
            repo.terminal.empresa
        ).firstOrNull()
        val empresaConLogo = logoPedido(empresa ?: emptyMap())
        // Any failure reading bank accounts yields an empty list, so the document is still shared
        // without payment data. Only accounts with at least one of account, CLABE, card or payment
        // link are returned.
        val cuentas = runCatching {
            repo.db.query(
                "SELECT UPPER(TRIM(IFNULL(empresa,''))) nombre,UPPER(TRIM(IFNULL(banco,''))) banco,TRIM(IFNULL(cuenta,'')) cuenta,TRIM(IFNULL(clabe,'')) clabe,TRIM(IFNULL(tarjeta,'')) tarjeta,LOWER(TRIM(IFNULL(email,''))) email,TRIM(IFNULL(linkpago,'')) linkpago FROM cuentas_banco " +
                    "WHERE IFNULL(idempresa,0)=%s AND (TRIM(IFNULL(cuenta,''))<>'' OR TRIM(IFNULL(clabe,''))<>'' OR TRIM(IFNULL(tarjeta,''))<>'' OR TRIM(IFNULL(linkpago,''))<>'') " +
                    "ORDER BY empresa,banco,id",
                repo.terminal.empresa
            )
        }.getOrDefault(emptyList())
        val html = PedidoRutaHtml.generar(empresaConLogo, cliente, pedido, partidas, empleado.nombre, cuentas)
        // Hands the generated HTML to the platform share sheet as a file named after the order
        // folio.
        call(
            "share",
            mapOf(
                "name" to "Pedido-${PedidoRutaHtml.folio(pedido)}.html",
                "content" to html,
                "mime" to "text/html"
            )
        )
    }


    private fun detallePedido(id: String): String {
        // Same id format check as compartir. The query below is also limited to the current
        // employee's saved orders in this company and warehouse.
        require(Regex("[a-f0-9]{32}").matches(id)) { "Selecciona un pedido válido." }
        val empleado = repo.empleado ?: error("Inicia sesión")
        val pedido = repo.db.query(
            "SELECT id,uuid,foliounico,total,creado,nombre_cliente,nota FROM ruta_pedidos " +
                "WHERE uuid=%s AND empresa=%s AND bodega=%s AND empleado=%s AND estado='guardado'",
            id, repo.terminal.empresa, repo.terminal.bodega, empleado.id
        ).singleOrNull() ?: error("No se encontró tu pedido")
        val partidas = repo.db.query(
            "SELECT codigo,descripcion nombre,cantidad,precio,importe FROM ruta_pedido_partidas " +
                "WHERE pedido=%s ORDER BY renglon",
            id
        )
        // Layout: a header card with folio, client and date, one card per line with quantity,
        // price and amount, a total card with the optional note, then the share and back buttons.
        return Ui.card(Ui.title("Detalle del pedido") + Ui.note(PedidoRutaHtml.folio(pedido)) +
            Ui.title(pedido.text("nombre_cliente")) + Ui.note(pedido.text("creado").take(16))) +
            partidas.joinToString("") {
                Ui.card(Ui.title(it.text("nombre")) + Ui.note(
                    "Código: ${it.text("codigo")}\nCantidad: ${it.text("cantidad")} · Precio: " +
                        Decimal.parse(it.text("precio")).money() + "\nImporte: " +
                        Decimal.parse(it.text("importe")).money()
                ))
            } +
            Ui.card(Ui.title("Total: " + Decimal.parse(pedido.text("total")).money()) +
                if (pedido.text("nota").isNotBlank()) Ui.note("Observaciones: ${pedido.text("nota")}") else "") +
            Ui.button("Compartir pedido", "rutaCompartir", mapOf("uuid" to id)) +
            Ui.button("Volver a mis pedidos", "rutaHistorial", bordered = true)
    }

    // Si la empresa no trae logo en generales, se descarga el logo web publicado para
    // su grupo y base de datos. El resultado se conserva por perfil, empresa y base de datos.
    private fun logoPedido(empresa: Map<String, Any?>): Map<String, Any?> {
        // A usable logo from generales is returned as it is, and the web lookup runs only when it
        // is missing.
        if (Imagenes.uri(empresa.text("logo")).isNotBlank()) return empresa
        val config = get("ruta_configuracion").takeIf { it.isNotBlank() }?.let { Json.obj(it) } ?: emptyMap()
        val scope = "${perfil()}|${repo.terminal.empresa}|${config.text("baseDatos")}"
        // The cached result is reused even when it is empty, so a failed download is not attempted
        // again until the profile, company or configured database changes.
        if (scope == logoPedidoScope) return empresa + mapOf("logo" to logoPedidoWeb)
        // The scope is recorded before the lookup, so the empty result stored when the lookup
        // fails also counts as resolved for this scope.
        logoPedidoScope = scope
        logoPedidoWeb = ""
        // El grupo sale de licencias_tv; si no hay, del grupo numérico guardado en la configuración.
        val grupo = runCatching {
            repo.db.query(
                "SELECT IFNULL(id_grupo_propietario,'') grupo FROM licencias_tv " +
                    "WHERE IFNULL(id_grupo_propietario,'')<>'' " +
                    "ORDER BY CASE WHEN UPPER(IFNULL(tipo_licencia,'')) IN ('SUCURSAL','AUXILIAR') THEN 0 ELSE 1 END,id DESC LIMIT 1"
            ).firstOrNull()?.text("grupo").orEmpty()
        }.getOrDefault("")
            .ifBlank {
                // The fallback counts only when it parses as a positive integer. "0" or "abc" give
                // an empty group, and no download happens.
                config.text("grupo").takeIf { it.toIntOrNull()?.let { valor -> valor > 0 } == true }.orEmpty()
            }
            .trim()
            .uppercase()
        val baseDatos = config.text("baseDatos").uppercase()
        // Both path parts are required, so a missing group or database returns an empty logo
        // without a network call.
        if (grupo.isBlank() || baseDatos.isBlank()) return empresa + mapOf("logo" to "")
        // Any failure in the fetch or in parsing its reply leaves an empty logo rather than
        // stopping the share.
        logoPedidoWeb = runCatching {
            Json.obj(call("imageFetch", mapOf(
                "url" to "https://logos.example/clientes/${logoPedidoSegmento(grupo)}/${logoPedidoSegmento(baseDatos)}/Logo/logo.jpg"
            ))).text("foto")
        }.getOrDefault("")
        return empresa + mapOf("logo" to logoPedidoWeb)
    }

    /**
     * Percent-encodes every UTF-8 byte except ASCII letters, digits and "-_.~". For example "MI
     * GRUPO" becomes "MI%20GRUPO" and "Ñ" becomes "%C3%91".
     */
    private fun logoPedidoSegmento(texto: String): String =
        texto.encodeToByteArray().joinToString("") { byte ->
            val valor = byte.toInt() and 0xff
            val caracter = valor.toChar()
            if (caracter in 'a'..'z' || caracter in 'A'..'Z' || caracter in '0'..'9' || caracter in "-_.~") {
                caracter.toString()
            } else "%" + valor.toString(16).uppercase().padStart(2, '0')
        }

    /**
     * Starts GPS tracking with the terminal fields plus employee, device id and pin. The !!
     * requires a logged-in employee.
     */
    private fun iniciarRecorrido() {
        call(
            "rutaGpsStart",
            repo.terminal.json() + mapOf(
                "empleado" to repo.empleado!!.id,
                "dispositivo" to device(),
                "pin" to pin()
            )
        )
    }

    private fun ubicacion(): Map<String, Any?> {
        val status = gps()
        // Without an active status that already carries a latitude, the map and share actions
        // below throw this message instead of sending empty coordinates.
        if (!status.bool("activo") || !status.containsKey("latitud")) {
            throw IllegalArgumentException("Activa la ubicación y espera a que el teléfono te localice para continuar.")
        }
        return status
    }

    /**
     * Dispatches one action from the page. Most branches change the draft, screen or notice and
     * end in render. A few branches return the render of another action called recursively.
     * Exceptions reach the caller with the notice already cleared, and screen changes made before
     * the throw stay in place.
     */
    fun event(action: String, p: Map<String, Any?>): String {
        aviso = ""
        when (action) {
            "rutaClientes" -> { screen = "clientes"; args = p }
            "rutaGps" -> screen = "gps"
            "rutaGpsIniciar" -> {
                iniciarRecorrido()
                screen = "gps"
                // The notice is set right away. Whether tracking really started shows on the next
                // GPS status render.
                aviso = "Confirma el permiso de ubicación. El recorrido se inicia solo si autorizas ubicación precisa."
            }
            "rutaGpsDetener" -> {
                call("rutaGpsStop")
                screen = "gps"
                aviso = "Ubicación desactivada. Puedes continuar capturando pedidos."
            }
            "rutaGpsSincronizar" -> {
                call("rutaGpsSync")
                screen = "gps"
                aviso = "Estamos actualizando tu recorrido."
            }
            "rutaUbicacionVer" -> {
                val status = ubicacion()
                // Opens a public map search for the current coordinates through the platform's
                // external handler.
                call("external", mapOf("url" to "https://www.google.com/maps/search/?api=1&query=${status.text("latitud")},${status.text("longitud")}"))
            }
            "rutaUbicacionCompartir" -> {
                val status = ubicacion()
                call("shareText", mapOf("text" to "Mi ubicación: https://www.google.com/maps/search/?api=1&query=${status.text("latitud")},${status.text("longitud")}"))
            }
            "rutaCatalogo" -> { screen = "catalogo"; args = p }
            "rutaEscanear" -> {
                // Asks the platform to scan for this flow and stays on the catalog.
                call("scan", mapOf("purpose" to "ruta"))
                screen = "catalogo"
            }
            "rutaCodigoLeido" -> {
                editable()
                // The read code is normalized and priced with the draft's current client.
                val codigo = normalizarCodigo(p.text("codigo"))
                val prod = codigo.takeIf(String::isNotBlank)?.let {
                    productos(listOf(it), load().long("cliente")).firstOrNull()
                }
                // When no product is found, text containing letters turns into a catalog search
                // that keeps the current line. Other text only sets a notice, one for blank input
                // and one for an unknown code.
                if (prod == null) {
                    // Un texto con letras se trata como búsqueda por descripción.
                    val descripcion = p.text("codigo").trim()
                    val esDescripcion = descripcion.any { it.isLetter() }
                    screen = "catalogo"
                    args = if (esDescripcion) {
                        mapOf("buscar" to descripcion, "linea" to args.int("linea"))
                    } else emptyMap()
                    aviso = if (esDescripcion) "Selecciona un producto de las tarjetas que coincidan con tu búsqueda."
                    else if (codigo.isBlank()) "Captura un código de barras o descripción."
                    else "No se encontró el producto $codigo o no está disponible. Lee el siguiente código."
                } else if (get("codigoAutomatico") == "1") {
                    // In automatic mode, each successful read adds one unit through rutaAgregar,
                    // which runs its own checks again.
                    return event("rutaAgregar", mapOf("codigo" to prod.text("codigo"), "cantidad" to "1"))
                } else {
                    // Otherwise the priced product row becomes the quantity form, which uses
                    // rutaAgregar.
                    args = prod
                    screen = "cantidad"
                }
            }
            "rutaFotos" -> {
                set("usarFotos", if (p.bool("usar")) "1" else "0")
                screen = "inicio"
            }
            "rutaFotosCatalogo" -> {
                set("usarFotos", if (p.bool("usar")) "1" else "0")
                // Clearing the cache makes the next catalog page load its pictures under the new
                // setting.
                fotosCache.clear()
                screen = "catalogo"
                args = p
            }
            "rutaModoAutomatico" -> {
                set("codigoAutomatico", if (p.bool("usar")) "1" else "0")
                screen = "catalogo"
                args = emptyMap()
                aviso = if (p.bool("usar")) "Modo automático activado: una unidad por lectura."
                else "Modo automático desactivado: elige la cantidad."
            }
            "rutaProducto" -> { editable(); args = producto(p.text("codigo"), load().long("cliente")); screen = "cantidad" }
            "rutaAgregar" -> {
                editable()
                val actual = load()
                val prod = producto(p.text("codigo"), actual.long("cliente"))
                val cantidad = Decimal.parse(p.text("cantidad"))
                val maximo = Decimal.parse("999999")
                // The quantity must be above zero and at most 999999, or IllegalArgumentException
                // is thrown with this message.
                require(Decimal.ZERO < cantidad && cantidad <= maximo) { "Captura una cantidad mayor que cero" }
                // Non-fractional products reject a quantity whose units are not a multiple of
                // 10000, which the message treats as a fraction of a piece.
                if (!prod.bool("productofraccionario") && cantidad.units % 10000 != 0L) {
                    throw IllegalArgumentException("Este producto se vende por piezas enteras")
                }
                val partidas = items(actual).toMutableList()
                val existente = partidas.indexOfFirst { it.text("codigo") == prod.text("codigo") }
                // Adding a product already in the draft sums the quantities: 3 already there plus
                // 2 gives 5. The sum must stay at or below 999999 too.
                val total = if (existente >= 0) cantidad + Decimal.parse(partidas[existente].text("cantidad")) else cantidad
                require(total <= maximo)
                // The line is rebuilt from the fresh product row, so its price and name update as
                // well, and the total is stored in its sql() text form.
                val nueva = prod + mapOf("cantidad" to total.sql())
                if (existente >= 0) partidas[existente] = nueva else partidas += nueva
                save(actual + mapOf("partidas" to partidas))
                screen = "catalogo"
                args = emptyMap()
                aviso = "Producto agregado a tu pedido."
            }
            "rutaCantidad" -> {
                editable()
                val actual = load()
                val partidas = items(actual)
                // The quantity is replaced here, not added. first throws NoSuchElementException
                // when the code is not in the draft.
                val partida = partidas.first { it.text("codigo") == p.text("codigo") }
                val cantidad = Decimal.parse(p.text("cantidad"))
                require(Decimal.ZERO < cantidad && cantidad <= Decimal.parse("999999"))
                // Uses the fraction flag stored on the draft line, not a fresh catalog lookup.
                if (!partida.bool("productofraccionario") && cantidad.units % 10000 != 0L) {
                    throw IllegalArgumentException("Captura piezas enteras")
                }
                save(
                    actual + mapOf(
                        "partidas" to partidas.map {
                            if (it.text("codigo") == p.text("codigo")) it + mapOf("cantidad" to cantidad.sql()) else it
                        }
                    )
                )
                screen = "carrito"
            }
            "rutaEditar" -> {
                editable()
                // The stored line, including its quantity, fills the edit form. That form submits
                // rutaCantidad.
                args = items(load()).firstOrNull { it.text("codigo") == p.text("codigo") }
                    ?: error("Partida no encontrada")
                screen = "editar"
            }
            "rutaQuitar" -> {
                editable()
                val actual = load()
                // Removing a code that is not in the draft saves the same list again.
                save(actual + mapOf("partidas" to items(actual).filterNot { it.text("codigo") == p.text("codigo") }))
                screen = "carrito"
            }
            "rutaHistorial" -> screen = "historial"
            "rutaBuscarProducto" -> {
                // In automatic mode the typed text is treated exactly like a scanned code.
                if (get("codigoAutomatico") == "1") {
                    return event("rutaCodigoLeido", mapOf("codigo" to p.text("buscar")))
                }
                val clave = normalizarCodigo(p.text("buscar"))
                // An exact code match goes through the scanned-code flow. Anything else becomes a
                // catalog search with the trimmed text, where short digit strings are zero-padded.
                val exacto = repo.db.query("SELECT codigo FROM almacen WHERE codigo=%s LIMIT 1", clave).firstOrNull()
                if (exacto != null) return event("rutaCodigoLeido", mapOf("codigo" to exacto.text("codigo")))
                screen = "catalogo"
                args = p + mapOf("buscar" to clave)
            }
            "rutaDetalle" -> { screen = "detalle"; args = p }
            "rutaCompartir" -> {
                compartir(p.text("uuid"))
                aviso = "Pedido HTML preparado. Elige WhatsApp para compartirlo."
            }
            "rutaCliente" -> {
                editable()
                val id = p.long("id")
                // Ids of zero or below are refused. A blocked or missing client throws before the
                // draft changes.
                require(id > 0) { "Captura un número de cliente válido" }
                val cliente = repo.db.query("SELECT id,nombre FROM clientes WHERE id=%s AND COALESCE(betado,0)=0 LIMIT 1", id).firstOrNull()
                    ?: error("No se encontró un cliente disponible con ese número")
                recalcular(cliente.long("id"), cliente.text("nombre"))
                screen = "catalogo"
                args = emptyMap()
            }
            "rutaClienteNuevo" -> { editable(); screen = "clienteNuevo" }
            "rutaClienteGuardar" -> {
                crearCliente(p)
                screen = "catalogo"
                args = emptyMap()
            }
            "rutaSinCliente" -> {
                // Client 0 has no price list of its own, so the lines are re-priced with the
                // company's general list. Like other client changes, this throws when a submission
                // is pending.
                recalcular(0L, "Sin cliente")
                screen = "catalogo"
                args = emptyMap()
            }
            "rutaConfirmarVisita" -> screen = "confirmar"
            "rutaGuardar" -> {
                val actual = load()
                require(items(actual).isNotEmpty())
                // A stored pending order is sent again unchanged, so a note typed on a retry is
                // ignored. Otherwise a new pending order is built from the draft, with the uuid
                // taken from pedido_uuid or freshly generated.
                val pendiente = actual["pendiente"] as? Map<String, Any?> ?: run {
                    // GPS data is attached only while tracking is active. Coordinates are added
                    // only when the status already has a latitude.
                    val gpsActual = gps().takeIf { it.bool("activo") } ?: emptyMap()
                    val nuevo = mapOf(
                        "uuid" to actual.text("pedido_uuid").ifBlank { uuid() },
                        "dispositivo" to device(),
                        "recorrido" to gpsActual.text("uuid"),
                        "empresa" to repo.terminal.empresa,
                        "bodega" to repo.terminal.bodega,
                        "caja" to repo.terminal.caja,
                        "serie" to repo.terminal.serie,
                        "empleado" to repo.empleado!!.id,
                        "cliente" to actual.long("cliente"),
                        "nombre_cliente" to actual.text("nombre_cliente").ifBlank { "Sin cliente" },
                        "nota" to p.text("nota").take(1000),
                        "partidas" to items(actual).map {
                            // Only code, quantity and price go to the server, with the prices as
                            // they were when the order was built.
                            mapOf("codigo" to it.text("codigo"), "cantidad" to it.text("cantidad"), "precio" to it.text("precio"))
                        }
                    ) + if (gpsActual.containsKey("latitud")) {
                        mapOf("latitud" to gpsActual["latitud"], "longitud" to gpsActual["longitud"])
                    } else emptyMap()
                    // Persistir antes de llamar a la red. Si Internet cae, el mismo pedido
                    // se reintenta con su identificador, sin perder precios ni cantidades.
                    save(actual + mapOf("pendiente" to nuevo))
                    nuevo
                }
                // Checked after the pending order is saved, so a missing pin keeps the order ready
                // for a retry.
                require(pin().isNotBlank()) {
                    "Confirma la clave del vendedor volviendo a iniciar sesión. Tu pedido se conserva."
                }
                val res = Json.obj(
                    call(
                        "rutaGuardarDirecto",
                        mapOf("pedido" to pendiente, "pin" to pin())
                    )
                )
                // Accepted only when the reply says "guardado" and carries the uuid of the order
                // that was sent.
                val recibido = res.text("estado") == "guardado" &&
                    res.text("uuid") == row(pendiente).text("uuid")
                if (!recibido) {
                    throw IllegalArgumentException(
                        "La confirmación no corresponde al pedido; se conserva el borrador."
                    )
                }
                // Keeps a local list of confirmation replies, newest first, with any earlier entry
                // for the same uuid removed and at most 100 kept.
                val historialActual = get("${key()}_enviados").takeIf { it.isNotBlank() }
                    ?.let { rows(Json.parse(it)) } ?: emptyList()
                set("${key()}_enviados", Json.stringify((listOf(res) + historialActual.filterNot { it.text("uuid") == res.text("uuid") }).take(100)))
                // The whole draft is cleared, including client, lines and pending order, so the
                // next order starts empty.
                save(emptyMap())
                screen = "guardado"
                args = res
                aviso = "Pedido confirmado. Ya puedes compartirlo con tu cliente."
            }
            "rutaCarrito" -> screen = "carrito"
            "rutaPrecioActualizar" -> {
                val actual = load()
                // This action needs a pending order and throws IllegalArgumentException without
                // one.
                require(actual["pendiente"] != null)
                val pendiente = row(actual["pendiente"])
                val guardado = repo.db.query(
                    "SELECT uuid FROM ruta_pedidos WHERE uuid=%s AND estado='guardado'",
                    pendiente.text("uuid")
                ).isNotEmpty()
                // If the server already holds this uuid as saved, the prices are not changed and
                // the user is sent to retry to get the confirmation.
                if (guardado) {
                    throw IllegalArgumentException("El pedido ya está guardado: pulsa Reintentar para recuperar su confirmación.")
                }
                // Se limpia el catálogo en caché antes de volver a leer los precios del borrador.
                call("catalogClear")
                // The lines are re-priced for the draft's client. The pending order keeps its
                // uuid, so the next retry replaces the same identifier with the new prices.
                val partidasActualizadas = actualizarPartidas(items(actual), actual.long("cliente"))
                val enviados = partidasActualizadas.map {
                    mapOf("codigo" to it.text("codigo"), "cantidad" to it.text("cantidad"), "precio" to it.text("precio"))
                }
                val pendienteActualizado = pendiente + mapOf("partidas" to enviados)
                save(
                    actual + mapOf(
                        "partidas" to partidasActualizadas,
                        "pendiente" to pendienteActualizado
                    )
                )
                screen = "carrito"
                aviso = "Precios actualizados. Ya puedes volver a confirmar tu pedido."
            }
            "rutaConfirmar" -> {
                // An empty draft cannot reach the confirmation screen.
                if (items(load()).isEmpty()) throw IllegalArgumentException("Agrega productos primero")
                screen = "confirmar"
            }
            "rutaInicio" -> screen = "inicio"
            else -> throw IllegalStateException("Acción no disponible en Ventas en ruta")
        }
        // Every handled action that does not return early ends by rendering the screen it
        // selected.
        return render()
    }

    fun render(): String {
        // The draft is read fresh on every render, so the counts and totals shown always match
        // storage.
        val borrador = load()
        val terminal = repo.terminal
        // Every screen needs a logged-in employee. Without one, render throws "Inicia sesión".
        val empleado = repo.empleado ?: error("Inicia sesión")
        val items = items(borrador)
        // The estimated total is the sum of quantity times price over the draft lines: 2 × 10.50
        // plus 1.5 × 4 gives 27.00.
        val total = items.fold(Decimal.ZERO) { suma, partida ->
            suma + Decimal.parse(partida.text("cantidad")) * Decimal.parse(partida.text("precio"))
        }
        val cliente = borrador.text("nombre_cliente").ifBlank { "Sin cliente" }
        // In the cart, a pending draft replaces the confirm button with retry and price-update
        // buttons. The "guardado" screen shows the server reply from args. The "editar" and
        // "cantidad" screens share one form that submits rutaCantidad or rutaAgregar, defaulting
        // to quantity 1 when the row has none.
        val body = when (screen) {
            "inicio" -> Ui.card(
                "<div class='ruta-eyebrow'>PEDIDOS · NORNELIA MÓVIL</div><h2 class='ruta-title'>Un pedido.<br>Todo listo para revisar.</h2>" +
                    Ui.note("Captura pedidos para enviarlos a venta en espera. El cliente se elige por número o búsqueda; la ubicación es opcional.") +
                    Ui.button("＋ Levantar pedido", "rutaClientes") +
                    Ui.button("Continuar pedido · ${items.size} productos · ${total.money()}", "rutaCatalogo", bordered = true)
            ) + "<div class='ruta-sections'>" +
                Ui.card(Ui.title("▤ Mis pedidos") + Ui.note("Folios, detalle y pedido HTML para compartir con tu cliente.") + Ui.button("Ver mis pedidos", "rutaHistorial", bordered = true)) +
                Ui.card(Ui.title("⌖ Ubicación opcional") + Ui.note("Actívala manualmente si deseas registrar tu recorrido. Puedes trabajar sin GPS.") + Ui.button("Configurar ubicación", "rutaGps", bordered = true)) +
                Ui.card(Ui.sw("usar", "Mostrar imágenes en el catálogo", get("usarFotos") == "1")
                    .replace("<input ", "<input data-switch-action='rutaFotos' ")) +
                "</div>" + Ui.button("Volver al menú de NorneLia", "menu", bordered = true)
            "gps" -> {
                // The GPS screen reads the status itself, and the strip at the bottom reads it
                // again.
                val status = gps()
                Ui.card(
                    Ui.title("Mi ubicación") +
                        Ui.note(
                            if (status.bool("activo")) {
                                if (status.containsKey("latitud")) "Tu ubicación está activa y acompaña tus pedidos."
                                else "Estamos buscando tu ubicación. Acércate a una ventana o a un lugar abierto."
                            } else "La ubicación es opcional. Actívala solo si deseas registrar tu recorrido."
                        ) + Ui.note(
                        if (status.bool("enviado")) "Tu recorrido está actualizado en la oficina."
                        else if (status.bool("activo")) "Tu teléfono guarda el recorrido y lo envía cuando hay conexión."
                        else ""
                    ) +
                        (if (status.containsKey("latitud")) Ui.button("Ver dónde estoy", "rutaUbicacionVer") +
                            Ui.button("Compartir mi ubicación", "rutaUbicacionCompartir", bordered = true)
                        else "") +
                        (if (status.bool("activo")) Ui.button("Desactivar ubicación", "rutaGpsDetener", bordered = true)
                        else Ui.button("Activar mi ubicación", "rutaGpsIniciar")) +
                        Ui.button("Actualizar", "rutaGps", bordered = true)
                )
            }
            "clientes" -> {
                // The client list re-runs the stored search on every render, so results survive
                // navigation.
                val q = args.text("buscar")
                Ui.card(
                    Ui.title("Cliente del pedido") +
                        Ui.note("Selecciona un cliente por su número o busca por nombre o teléfono.") +
                        Ui.form("rutaCliente", Ui.input("id", "Número de cliente", "", "number", true), "Usar número de cliente") +
                        buscador(q, 0, clientes = true) +
                        Ui.button("Dar de alta cliente", "rutaClienteNuevo", bordered = true) +
                        Ui.button("Continuar sin cliente", "rutaSinCliente", bordered = true)
                ) + "<div id='ruta-resultados'>${fichasClientes(q)}</div>"
            }
            "clienteNuevo" -> Ui.card(
                Ui.title("Nuevo cliente") +
                    Ui.form(
                        "rutaClienteGuardar",
                        Ui.input("nombre", "Nombre", "", "text", true) +
                            Ui.input("telefono", "Teléfono", "", "tel") +
                            Ui.input("direccion", "Dirección") +
                            Ui.input("email", "Correo", "", "email"),
                        "Guardar y seleccionar"
                    )
            )
            "catalogo" -> {
                val q = args.text("buscar")
                // The line and page come from args, which the chips and "Más productos" buttons
                // set through rutaCatalogo. The page defaults to 1.
                val linea = args.int("linea")
                Ui.card(
                    Ui.title(cliente) + Ui.note("Pedido administrativo · Sin cobro") +
                        Ui.button("Elegir / cambiar cliente", "rutaClientes", bordered = true) +
                        buscador(q, linea, clientes = false) +
                        CapturaCodigoUi.render(
                            "rutaCodigoLeido",
                            "rutaModoAutomatico",
                            get("codigoAutomatico") == "1",
                            q,
                            linea,
                            true
                        ) +
                        Ui.sw("usar", "Mostrar imágenes", get("usarFotos") == "1")
                            .replace("<input ", "<input data-ruta-photos data-linea='$linea' ") +
                        Ui.button("Ver pedido · ${total.money()}", "rutaCarrito")
                ) + "<div class='ruta-chips'>" +
                    Ui.button("Todo", "rutaCatalogo", bordered = true) +
                    repo.lineas(false).take(30).joinToString("") {
                        Ui.button(it.text("nombre"), "rutaCatalogo", mapOf("linea" to it.int("codigo")), true)
                    } + "</div><div id='ruta-resultados'>${fichas(linea, q, args.int("pagina", 1))}</div>"
            }
            "carrito" -> Ui.card(
                Ui.title("Mi pedido · $cliente") + Ui.note("${items.size} productos · Total estimado ${total.money()}") +
                    Ui.button("Elegir / cambiar cliente", "rutaClientes", bordered = true)
            ) + items.joinToString("") {
                Ui.card(
                    Ui.title(it.text("nombre")) + Ui.note(
                        "${it.text("cantidad")} ${it.text("kgmpza")} × ${Decimal.parse(it.text("precio")).money()} = " +
                            (Decimal.parse(it.text("cantidad")) * Decimal.parse(it.text("precio"))).money()
                    ) +
                        Ui.button("Cantidad", "rutaEditar", mapOf("codigo" to it.text("codigo")), true) +
                        Ui.button("Quitar", "rutaQuitar", mapOf("codigo" to it.text("codigo")), true)
                )
            } + (if (borrador["pendiente"] != null) Ui.card(
                Ui.note("Tu pedido está por confirmar. Conservamos tus productos para que puedas volver a intentarlo.") +
                    Ui.button("Reintentar confirmación", "rutaGuardar") +
                    Ui.button("Actualizar precios", "rutaPrecioActualizar", bordered = true)
            ) else Ui.button("Revisar y enviar a venta en espera", "rutaConfirmar")) +
                Ui.button("Seguir agregando", "rutaCatalogo", bordered = true)
            "confirmar" -> Ui.card(
                Ui.title("Confirmar pedido") +
                    Ui.note("Cliente: $cliente\nVendedor: ${empleado.nombre}\nTotal estimado: ${total.money()}\nEl pedido se guardará en venta en espera, sujeto a revisión. No se realizará ningún cobro.") +
                    Ui.form("rutaGuardar", Ui.textarea("nota", "Nota del pedido / entrega", borrador.text("nota")), "Enviar a venta en espera")
            )
            "historial" -> {
                // The history reads saved orders from the database, the latest 100 for this
                // employee, company and warehouse, not the local list of sent replies.
                val rows = repo.db.query(
                    "SELECT id,uuid,foliounico,total,creado,nombre_cliente FROM ruta_pedidos " +
                        "WHERE empresa=%s AND bodega=%s AND empleado=%s AND estado='guardado' ORDER BY id DESC LIMIT 100",
                    terminal.empresa, terminal.bodega, empleado.id
                )
                Ui.card(Ui.title("Mis pedidos")) + rows.joinToString("") { tarjetaPedido(it, true) }
            }
            "detalle" -> detallePedido(args.text("uuid"))
            "guardado" -> Ui.card(Ui.title("✓ Pedido recibido")) + tarjetaPedido(args, true) +
                Ui.button("Levantar otro pedido", "rutaCatalogo") + Ui.button("Ver mis pedidos", "rutaHistorial", bordered = true)
            "editar", "cantidad" -> Ui.card(
                Ui.title(args.text("nombre")) +
                    Ui.note("${args.text("codigo")} · ${Decimal.parse(args.text("precio")).money()} por ${args.text("kgmpza")}") +
                    Ui.form(
                        if (screen == "editar") "rutaCantidad" else "rutaAgregar",
                        Ui.hidden("codigo", args.text("codigo")) +
                            Ui.input(
                                "cantidad",
                                if (args.bool("productofraccionario")) "Cantidad / peso" else "Piezas",
                                args.text("cantidad").ifBlank { "1" },
                                "number",
                                true
                            ),
                        if (screen == "editar") "Actualizar cantidad" else "Agregar al pedido"
                    )
            )
            else -> Ui.note("Abre un pedido desde el inicio.")
        }
        // Status strip shown on every screen, with a button that opens the GPS screen.
        val status = gps()
        // Barra de estado de la ubicación, visible en todas las pantallas.
        val gpsStrip = "<div class='ruta-gps-status'>" + Ui.note(
            if (status.bool("activo")) {
                if (status.containsKey("latitud")) "● Tu ubicación está activa" else "● Buscando tu ubicación…"
            } else "○ Ubicación opcional · Desactivada"
        ) + Ui.button(
            if (status.bool("activo")) "Mi ubicación" else "Activar ubicación",
            "rutaGps",
            bordered = true
        ) + "</div>"
        // The screen styles and script are injected by replacing the page's closing tags, so they
        // apply only if Ui.page output contains those exact tags.
        return Ui.page(
            "Terminal de ventas",
            "${empleado.nombre} · Empresa ${terminal.empresa} · Bodega ${terminal.bodega}",
            gpsStrip + (if (aviso.isNotBlank()) Ui.card(Ui.note(aviso)) else "") + body
        ).replace("</style>", VentasRutaUi.css + "</style>")
            .replace("</body>", "<script>${VentasRutaUi.js}</script></body>")
    }
}

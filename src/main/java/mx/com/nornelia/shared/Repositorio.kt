package mx.com.nornelia.shared

/** The company's database as the module reads it. SQL takes %s placeholders; values go as parameters. */
interface BaseDatos {
    fun query(sql: String, vararg params: Any?): List<Map<String, Any?>>

    /** Like query, but repeated catalog reads are answered from a cache until op catalogClear. */
    fun catalogQuery(sql: String, vararg params: Any?): List<Map<String, Any?>>

    fun execute(sql: String, vararg params: Any?): Int
}

/**
 * The terminal and the signed-in seller come from the settings ruta_configuracion and
 * acceso_<perfil>, read on every use so a new sign-in takes effect at once.
 */
class Repositorio(val db: BaseDatos, private val ajuste: (String) -> String, private val perfil: () -> String) {
    data class Terminal(val empresa: Int, val bodega: Int, val caja: Int, val serie: String) {
        fun json(): Map<String, Any?> = mapOf("empresa" to empresa, "bodega" to bodega, "caja" to caja, "serie" to serie)
    }

    data class Empleado(val id: Long, val nombre: String)

    private fun leer(clave: String) = ajuste(clave).takeIf(String::isNotBlank)?.let(Json::obj) ?: emptyMap()

    val terminal: Terminal
        get() = leer("ruta_configuracion").let { Terminal(it.int("empresa"), it.int("bodega"), it.int("caja"), it.text("serie")) }

    /** null when nobody is signed in. */
    val empleado: Empleado?
        get() = leer("acceso_${perfil()}").takeIf { it.long("empleado") > 0 }?.let { Empleado(it.long("empleado"), it.text("nombre")) }

    /** Product lines; unless [todas], only those with products on sale. */
    fun lineas(todas: Boolean): List<Map<String, Any?>> = db.catalogQuery(
        "SELECT l.codigo,l.nombre FROM lineas l WHERE %s=1 OR EXISTS(SELECT 1 FROM almacen a WHERE a.linea=l.codigo " +
            "AND COALESCE(a.soloalmacen,1)=1 AND COALESCE(a.codigodesactivado,0)=0) ORDER BY l.nombre",
        if (todas) 1 else 0
    )
}

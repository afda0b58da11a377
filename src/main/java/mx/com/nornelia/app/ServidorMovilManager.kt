/*
 * JDBC access to the company's MariaDB named by ruta_configuracion (servidor, puerto, baseDatos,
 * usuario, contrasena). Each call opens its own connection, so the manager can be used from any
 * thread. SQL takes %s placeholders and the values are bound as parameters.
 */
package mx.com.nornelia.app

import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Timestamp
import java.util.concurrent.ConcurrentHashMap
import mx.com.nornelia.shared.BaseDatos
import mx.com.nornelia.shared.Json
import org.json.JSONObject

class ServidorMovilManager(configuracion: String) : BaseDatos {
    private val cfg = JSONObject(configuracion.ifBlank { "{}" })
    private val catalogo = ConcurrentHashMap<String, List<Map<String, Any?>>>()

    private fun conectar(): Connection {
        Class.forName("org.mariadb.jdbc.Driver")
        return try {
            DriverManager.getConnection(
                "jdbc:mariadb://${cfg.optString("servidor")}:${cfg.optInt("puerto", 3306)}/${cfg.optString("baseDatos")}?connectTimeout=8000",
                cfg.optString("usuario"), cfg.optString("contrasena")
            )
        } catch (e: SQLException) {
            throw IllegalStateException("No se pudo conectar con el servidor de la empresa. Revisa tu conexión e inténtalo de nuevo.", e)
        }
    }

    private fun preparar(c: Connection, sql: String, params: List<Any?>): PreparedStatement =
        c.prepareStatement(sql.replace("%s", "?")).apply { params.forEachIndexed { i, v -> setObject(i + 1, v) } }

    /** Rows as maps by column label; dates as "yyyy-MM-dd HH:mm:ss" text. */
    private fun filas(rs: ResultSet): List<Map<String, Any?>> {
        val meta = rs.metaData
        val filas = mutableListOf<Map<String, Any?>>()
        while (rs.next()) filas += (1..meta.columnCount).associate { i ->
            meta.getColumnLabel(i) to when (val v = rs.getObject(i)) {
                is Timestamp -> v.toString().substringBefore('.')
                else -> v
            }
        }
        return filas
    }

    fun consultar(sql: String, params: List<Any?>): List<Map<String, Any?>> =
        conectar().use { c -> preparar(c, sql, params).use { filas(it.executeQuery()) } }

    override fun query(sql: String, vararg params: Any?) = consultar(sql, params.toList())

    override fun catalogQuery(sql: String, vararg params: Any?): List<Map<String, Any?>> =
        catalogo.getOrPut(sql + "\n" + Json.stringify(params)) { consultar(sql, params.toList()) }

    override fun execute(sql: String, vararg params: Any?): Int =
        conectar().use { c -> preparar(c, sql, params.toList()).use { it.executeUpdate() } }

    /** Empties the catalog cache (op catalogClear). */
    fun limpiarCatalogo() = catalogo.clear()

    /**
     * Runs every step in one transaction. A step that fails, or that returns rows and returns none,
     * rolls everything back and raises its error text.
     */
    fun ejecutarLoteRuta(pasos: List<SentenciaRuta>) {
        conectar().use { c ->
            c.autoCommit = false
            try {
                for (paso in pasos) {
                    val correcto = try {
                        preparar(c, paso.sql, paso.parametros).use { st -> !st.execute() || st.resultSet.use { it.next() } }
                    } catch (e: Exception) {
                        throw IllegalStateException(paso.error, e)
                    }
                    check(correcto) { paso.error }
                }
                c.commit()
            } catch (e: Exception) {
                c.rollback()
                throw e
            }
        }
    }
}

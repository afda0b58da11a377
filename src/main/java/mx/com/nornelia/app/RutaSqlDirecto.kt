/*
 * Builds SQL batches for route orders and GPS points from plans produced by RutaPlanSql, and saves
 * an order through the server. pedido and gps pass the JSON as text together with the pin; orders
 * also pass a SHA-256 of a key-sorted form of the order. pasos parses the returned plan into
 * SentenciaRuta items. guardar runs the order batch and then reads back the single matching row as
 * confirmation.
 */
package mx.com.nornelia.app

import java.security.MessageDigest
import mx.com.nornelia.shared.RutaPlanSql
import org.json.JSONArray
import org.json.JSONObject

object RutaSqlDirecto {
    /**
     * Expects an array of objects, each with sql, parametros and error. A missing key throws
     * JSONException, and a JSON null parameter becomes a Kotlin null.
     */
    private fun pasos(json: String): List<SentenciaRuta> {
        val arreglo = JSONArray(json)
        return (0 until arreglo.length()).map { indice ->
            val item = arreglo.getJSONObject(indice)
            val parametros = item.getJSONArray("parametros")
            SentenciaRuta(
                sql = item.getString("sql"),
                parametros = (0 until parametros.length()).map { parametro ->
                    parametros.get(parametro).takeUnless { it == JSONObject.NULL }
                },
                error = item.getString("error")
            )
        }
    }

    fun pedido(p: JSONObject, pin: String): List<SentenciaRuta> {
        return pasos(RutaPlanSql.planPedido(p.toString(), pin, hash(p)))
    }

    fun gps(p: JSONObject, puntos: JSONArray, pin: String): List<SentenciaRuta> {
        return pasos(RutaPlanSql.planGps(p.toString(), puntos.toString(), pin))
    }

    /**
     * Keys are sorted at every level, so equal orders hash the same whatever their key order. For
     * example, {"b":1,"a":"x"} becomes {"a":"x","b":1}.
     */
    private fun canon(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(
            prefix = "{",
            postfix = "}",
            separator = ","
        ) { key -> JSONObject.quote(key) + ":" + canon(value.get(key)) }
        is JSONArray -> (0 until value.length()).joinToString(
            prefix = "[",
            postfix = "]",
            separator = ","
        ) { index -> canon(value.get(index)) }
        null, JSONObject.NULL -> "null"
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    private fun hash(p: JSONObject): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canon(p).toByteArray(Charsets.UTF_8))
        // Writes each byte as two lowercase hex digits, which gives 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun guardar(server: ServidorMovilManager, p: JSONObject, pin: String): JSONObject {
        server.ejecutarLoteRuta(pedido(p, pin))
        // The row is matched on uuid, empleado, empresa, bodega and caja. Zero rows or more than
        // one row raise the error, and the message suggests retrying the same order.
        val confirmado = server.consultar(
            "SELECT id,uuid,foliounico,total,formulario,estado,nombre_cliente,cliente,creado " +
                "FROM ruta_pedidos WHERE uuid=%s AND empleado=%s AND empresa=%s " +
                "AND bodega=%s AND caja=%s",
            listOf(
                p.getString("uuid"), p.getLong("empleado"),
                p.getInt("empresa"), p.getInt("bodega"), p.getInt("caja")
            )
        ).singleOrNull() ?: error("No llegó la confirmación. Reintenta con el mismo pedido.")
        return JSONObject(confirmado)
    }
}

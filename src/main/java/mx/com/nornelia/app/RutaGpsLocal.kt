/*
 * The phone's own store of GPS routes and fixes (SQLite). A route stays open until finalizar; each
 * route keeps the seller's data and pin it was opened with and the configuration to sync with.
 * Routes and fixes are marked sent only after the server's batch succeeds.
 */
package mx.com.nornelia.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RutaGpsLocal(context: Context) : SQLiteOpenHelper(context, "ruta_gps.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE recorridos(uuid TEXT PRIMARY KEY, datos TEXT NOT NULL, cfg TEXT NOT NULL, " +
                "iniciado TEXT NOT NULL, finalizado TEXT, enviado INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE puntos(id INTEGER PRIMARY KEY AUTOINCREMENT, recorrido TEXT NOT NULL, latitud REAL NOT NULL, " +
                "longitud REAL NOT NULL, precision REAL NOT NULL, fecha TEXT NOT NULL, enviado INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, anterior: Int, nueva: Int) = Unit

    private fun fecha(ms: Long = System.currentTimeMillis()) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ms))

    private fun abierto(): String? =
        readableDatabase.rawQuery("SELECT uuid FROM recorridos WHERE finalizado IS NULL ORDER BY rowid DESC LIMIT 1", null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /** Opens a new route, ending any route still open. */
    fun abrir(datos: JSONObject, cfg: String) {
        finalizar()
        writableDatabase.insertOrThrow("recorridos", null, ContentValues().apply {
            put("uuid", UUID.randomUUID().toString().replace("-", ""))
            put("datos", datos.toString())
            put("cfg", cfg)
            put("iniciado", fecha())
        })
    }

    fun guardar(location: Location) {
        val recorrido = abierto() ?: return
        writableDatabase.insertOrThrow("puntos", null, ContentValues().apply {
            put("recorrido", recorrido)
            put("latitud", location.latitude)
            put("longitud", location.longitude)
            put("precision", location.accuracy.toDouble())
            put("fecha", fecha(location.time))
        })
    }

    fun finalizar() {
        writableDatabase.execSQL("UPDATE recorridos SET finalizado=?, enviado=0 WHERE finalizado IS NULL", arrayOf(fecha()))
    }

    /** Sends every route and fix not yet sent; throws when a batch fails, leaving them unsent. */
    fun sincronizar() {
        val db = writableDatabase
        val pendientes = db.rawQuery(
            "SELECT uuid,datos,cfg,iniciado,finalizado FROM recorridos r WHERE enviado=0 " +
                "OR EXISTS(SELECT 1 FROM puntos WHERE recorrido=r.uuid AND enviado=0)", null
        ).use { c -> List(c.count) { c.moveToNext(); List(5) { i -> c.getString(i) } } }
        for ((uuid, datosTexto, cfg, iniciado, finalizado) in pendientes) {
            val envio = JSONObject(datosTexto).put("uuid", uuid).put("iniciado", iniciado)
                .put("finalizado", finalizado ?: JSONObject.NULL)
            // The pin goes with the batch, not inside the route's data.
            val pin = envio.remove("pin")?.toString().orEmpty()
            val puntos = JSONArray()
            var ultimo = 0L
            db.rawQuery(
                "SELECT id,latitud,longitud,precision,fecha FROM puntos WHERE recorrido=? AND enviado=0 ORDER BY id", arrayOf(uuid)
            ).use { c ->
                while (c.moveToNext()) {
                    ultimo = c.getLong(0)
                    puntos.put(JSONObject().put("id", ultimo).put("latitud", c.getDouble(1)).put("longitud", c.getDouble(2))
                        .put("precision", c.getDouble(3)).put("fecha", c.getString(4)))
                }
            }
            ServidorMovilManager(cfg).ejecutarLoteRuta(RutaSqlDirecto.gps(envio, puntos, pin))
            db.execSQL("UPDATE puntos SET enviado=1 WHERE recorrido=? AND id<=?", arrayOf<Any>(uuid, ultimo))
            // A route ended while this batch ran is sent again with its end.
            db.execSQL("UPDATE recorridos SET enviado=1 WHERE uuid=? AND IFNULL(finalizado,'')=?", arrayOf(uuid, finalizado.orEmpty()))
        }
    }

    /** What op rutaGpsStatus answers: activo, and of the open route its uuid and last fix; enviado for the latest route. */
    fun estado(): JSONObject {
        val estado = JSONObject().put("activo", RutaGpsService.activo)
        readableDatabase.rawQuery(
            "SELECT uuid,finalizado IS NULL,enviado=1 AND NOT EXISTS(SELECT 1 FROM puntos WHERE recorrido=r.uuid AND enviado=0) " +
                "FROM recorridos r ORDER BY rowid DESC LIMIT 1", null
        ).use { c ->
            if (!c.moveToFirst()) return estado
            estado.put("enviado", c.getInt(2) == 1)
            if (!RutaGpsService.activo || c.getInt(1) != 1) return estado
            estado.put("uuid", c.getString(0))
            readableDatabase.rawQuery(
                "SELECT latitud,longitud FROM puntos WHERE recorrido=? ORDER BY id DESC LIMIT 1", arrayOf(c.getString(0))
            ).use { p -> if (p.moveToFirst()) estado.put("latitud", p.getDouble(0)).put("longitud", p.getDouble(1)) }
        }
        return estado
    }
}

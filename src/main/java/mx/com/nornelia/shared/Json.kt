/*
 * Writes maps, iterables, arrays, numbers and strings as JSON text, and parses JSON text into
 * LinkedHashMap, ArrayList, String, Boolean, Long, BigDecimal or null. parse drives a Lector
 * cursor over the text: valor dispatches on the first non-space character and recurses into
 * objects and arrays, and cadena reads strings with their escapes. The Map extensions at the end
 * read fields of parsed maps, turning missing or unreadable values into "", 0, false or a default
 * instead of throwing.
 */
package mx.com.nornelia.shared

import java.math.BigDecimal

/**
 * The module's JSON: drafts, settings and platform calls. Numbers are read back as Long or
 * BigDecimal, so a value that is read and written again keeps the same text.
 */
object Json {
    fun stringify(valor: Any?): String = StringBuilder().also { escribir(it, valor) }.toString()

    /**
     * A top-level value that is not an object gives an empty map.
     */
    fun obj(texto: String): Map<String, Any?> = row(parse(texto))

    fun parse(texto: String): Any? = Lector(texto).run {
        val valor = valor()
        espacios()
        // Text left after the value is rejected, so "{} x" throws.
        require(i == s.length) { "JSON inválido" }
        valor
    }

    private fun escribir(sb: StringBuilder, valor: Any?) {
        when (valor) {
            null, is Boolean, is Long, is Int, is Short, is Byte -> sb.append(valor)
            is BigDecimal -> sb.append(valor.toPlainString())
            is Number -> sb.append(BigDecimal(valor.toString()).toPlainString())
            is Map<*, *> -> valor.entries.joinTo(sb, ",", "{", "}") { (k, v) ->
                texto(StringBuilder(), k.toString()).append(':').also { escribir(it, v) }
            }
            is Iterable<*> -> valor.joinTo(sb, ",", "[", "]") { StringBuilder().also { sb2 -> escribir(sb2, it) } }
            is Array<*> -> escribir(sb, valor.toList())
            else -> texto(sb, valor.toString())
        }
    }

    private fun texto(sb: StringBuilder, s: String): StringBuilder {
        sb.append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> sb.append('\\').append(c)
            c == '\n' -> sb.append("\\n")
            c < ' ' || c == '\u2028' || c == '\u2029' -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
        return sb.append('"')
    }

    private class Lector(val s: String) {
        var i = 0

        fun espacios() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        private fun fin(): Nothing = throw IllegalArgumentException("JSON inválido en la posición $i")

        fun valor(): Any? {
            espacios()
            if (i >= s.length) fin()
            return when (s[i]) {
                '{' -> {
                    i++
                    val mapa = LinkedHashMap<String, Any?>()
                    espacios()
                    // An empty object is handled before the loop; each pass reads a quoted key, a
                    // colon and a value, and then a comma continues or a closing brace ends.
                    if (s.getOrNull(i) == '}') i++ else do {
                        espacios()
                        if (s.getOrNull(i) != '"') fin()
                        val k = cadena()
                        espacios()
                        if (s.getOrNull(i++) != ':') fin()
                        mapa[k] = valor()
                        espacios()
                    } while (when (s.getOrNull(i++)) { ',' -> true; '}' -> false; else -> fin() })
                    mapa
                }
                '[' -> {
                    i++
                    val lista = ArrayList<Any?>()
                    espacios()
                    if (s.getOrNull(i) == ']') i++ else do {
                        lista += valor()
                        espacios()
                    } while (when (s.getOrNull(i++)) { ',' -> true; ']' -> false; else -> fin() })
                    lista
                }
                '"' -> cadena()
                else -> {
                    val inicio = i
                    // A bare token ends at a comma, a closing bracket or whitespace, so "12}"
                    // reads 12 and leaves the brace for the caller.
                    while (i < s.length && s[i] !in ",}] \t\r\n") i++
                    when (val t = s.substring(inicio, i)) {
                        "true" -> true
                        "false" -> false
                        "null" -> null
                        else -> if (t.any { it in ".eE" }) t.toBigDecimalOrNull() ?: fin()
                        else t.toLongOrNull() ?: t.toBigDecimalOrNull() ?: fin()
                    }
                }
            }
        }

        fun cadena(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                // Running out of input before the closing quote throws.
                val c = s.getOrNull(i++) ?: fin()
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> when (val e = s.getOrNull(i++) ?: fin()) {
                        'n' -> sb.append('\n')
                        't' -> sb.append('\t')
                        'r' -> sb.append('\r')
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000c')
                        'u' -> sb.append(s.substring(i, i + 4).toInt(16).toChar()).also { i += 4 }
                        else -> sb.append(e)
                    }
                    else -> sb.append(c)
                }
            }
        }
    }
}

/** A value as text: "" for null, numbers in plain notation. */
fun Map<String, Any?>.text(k: String): String = when (val v = this[k]) {
    // Doubles go through BigDecimal, so 1.0E-5 reads as "0.00001"; Long, String and other values
    // use toString.
    null -> ""
    is BigDecimal -> v.toPlainString()
    is Double, is Float -> BigDecimal(v.toString()).toPlainString()
    else -> v.toString()
}

/**
 * A Boolean counts as 1 or 0, and text is trimmed, so " 3 " reads 3; anything unreadable is null.
 */
private fun Map<String, Any?>.numero(k: String): BigDecimal? = when (val v = this[k]) {
    is Boolean -> if (v) BigDecimal.ONE else BigDecimal.ZERO
    else -> text(k).trim().toBigDecimalOrNull()
}

/**
 * toLong drops the fraction, so "2.9" gives 2; a missing or unreadable value gives 0.
 */
fun Map<String, Any?>.long(k: String): Long = numero(k)?.toLong() ?: 0L

/**
 * A missing or unreadable value gives default, and a fraction is truncated.
 */
fun Map<String, Any?>.int(k: String, default: Int = 0): Int = numero(k)?.toInt() ?: default

/** true, a non-zero number, or the text "true", "1" or "on" (a checked form field). */
fun Map<String, Any?>.bool(k: String): Boolean = when (val v = this[k]) {
    is Boolean -> v
    is String -> v.trim().lowercase() in setOf("true", "1", "on")
    else -> (numero(k)?.signum() ?: 0) != 0
}

/**
 * Keys are converted to strings; anything that is not a map gives an empty map.
 */
fun row(v: Any?): Map<String, Any?> =
    (v as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()

/**
 * Each element goes through row, so an element that is not a map becomes an empty map instead of
 * being dropped.
 */
fun rows(v: Any?): List<Map<String, Any?>> = (v as? List<*>)?.map(::row) ?: emptyList()

/** The lines (partidas) of a draft or an order. */
fun items(pedido: Map<String, Any?>): List<Map<String, Any?>> = rows(pedido["partidas"])

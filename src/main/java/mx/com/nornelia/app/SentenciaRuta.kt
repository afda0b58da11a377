package mx.com.nornelia.app

/** One step of a batch: SQL with %s placeholders, its values, and the message shown when it fails. */
data class SentenciaRuta(val sql: String, val parametros: List<Any?>, val error: String)

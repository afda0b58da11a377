package mx.com.nornelia.shared

/** What the module asks of the phone: an operation name and its parameters as JSON; the answer is JSON. */
interface Plataforma {
    fun call(op: String, json: String): String
}

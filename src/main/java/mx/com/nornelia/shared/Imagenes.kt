package mx.com.nornelia.shared

object Imagenes {
    /** Base64 image text (line breaks allowed, as TO_BASE64 gives it) or a data URI, as a data URI; blank gives "". */
    fun uri(texto: String): String {
        val limpio = texto.filterNot(Char::isWhitespace)
        if (limpio.isEmpty() || limpio.startsWith("data:")) return limpio
        val tipo = when {
            limpio.startsWith("iVBOR") -> "png"
            limpio.startsWith("R0lGOD") -> "gif"
            limpio.startsWith("UklGR") -> "webp"
            else -> "jpeg"
        }
        return "data:image/$tipo;base64,$limpio"
    }
}

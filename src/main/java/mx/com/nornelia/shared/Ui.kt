/*
 * Builds the module's HTML as strings: small helpers wrap escaped text in tags, and page wraps a
 * body in a document with its own styles. Buttons and forms carry a data-action name that the page
 * script sends back to the app.
 */
package mx.com.nornelia.shared

/** HTML pieces of the module's pages. Every text is escaped; params travel as JSON in data-params. */
object Ui {
    /**
     * The & is replaced first. Done later, it would turn the entities made by the other
     * replacements back into text, so < would show as &lt;. Quotes are escaped because attributes
     * here are single-quoted.
     */
    fun esc(texto: Any?): String = texto?.toString().orEmpty().replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;")

    fun card(html: String) = "<section class='card'>$html</section>"

    fun title(texto: String) = "<h3>${esc(texto)}</h3>"

    /**
     * Line breaks become <br> only after escaping, so the tag itself is kept.
     */
    fun note(texto: String) = "<p class='note'>${esc(texto).replace("\n", "<br>")}</p>"

    /**
     * Params go as JSON escaped into the attribute; the browser unescapes it and the script parses
     * it back. An empty map adds no attribute.
     */
    fun button(label: String, action: String, params: Map<String, Any?> = emptyMap(), bordered: Boolean = false) =
        "<button type='button' class='btn${if (bordered) " bordered" else ""}' data-action='${esc(action)}'" +
            (if (params.isEmpty()) "" else " data-params='${esc(Json.stringify(params))}'") + ">${esc(label)}</button>"

    fun hidden(name: String, value: Any?) = "<input type='hidden' name='${esc(name)}' value='${esc(value)}'>"

    fun form(action: String, campos: String, enviar: String) =
        "<form data-action='${esc(action)}'>$campos<button type='submit' class='btn'>${esc(enviar)}</button></form>"

    /**
     * The type is inserted as given, unlike the other values.
     */
    fun input(name: String, label: String, value: String = "", type: String = "text", required: Boolean = false) =
        "<label>${esc(label)}<input type='$type' name='${esc(name)}' value='${esc(value)}'${if (required) " required" else ""}></label>"

    fun textarea(name: String, label: String, value: String) =
        "<label>${esc(label)}<textarea name='${esc(name)}'>${esc(value)}</textarea></label>"

    /** A switch: one checkbox, so callers can add attributes by replacing its "<input ". */
    fun sw(name: String, label: String, checked: Boolean) =
        "<label class='switch'><input type='checkbox' name='${esc(name)}'${if (checked) " checked" else ""}> ${esc(label)}</label>"

    /**
     * The body is inserted unescaped because callers pass HTML already built with these helpers.
     * The title appears both in the tab title and in the header.
     */
    fun page(title: String, subtitle: String, body: String) =
        "<!DOCTYPE html><html lang='es'><head><meta charset='utf-8'>" +
            "<meta name='viewport' content='width=device-width, initial-scale=1'><title>${esc(title)}</title><style>" +
            "body{margin:0;font-family:sans-serif;background:#f2f4f7;color:#1d2733}header{background:#0b5394;color:#fff;padding:12px 16px}" +
            "header h1{margin:0;font-size:1.2em}header p{margin:4px 0 0}main{padding:8px}" +
            ".card{background:#fff;border-radius:10px;padding:12px;margin:8px 0;box-shadow:0 1px 3px #0002}" +
            ".note{color:#4a5563}.btn{display:block;width:100%;margin:6px 0;padding:10px;border:0;border-radius:8px;" +
            "background:#0b5394;color:#fff;font-size:1em}.btn.bordered{background:#fff;color:#0b5394;border:2px solid #0b5394}" +
            "label{display:block;margin:6px 0}input,textarea{display:block;width:100%;box-sizing:border-box;padding:8px;font-size:1em}" +
            ".switch input{display:inline;width:auto}" +
            "</style></head><body><header><h1>${esc(title)}</h1><p>${esc(subtitle)}</p></header><main>$body</main></body></html>"
}

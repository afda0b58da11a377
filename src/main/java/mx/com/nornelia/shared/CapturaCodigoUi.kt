package mx.com.nornelia.shared

object CapturaCodigoUi {
    /**
     * The capture box: a code or words go as codigo to [accion], together with the page's search and
     * line; the switch sends [accionAutomatico] with usar. [enfocar] puts the cursor in the box, so a
     * scanner that types the code fills it.
     */
    fun render(accion: String, accionAutomatico: String, automatico: Boolean, buscar: String, linea: Int, enfocar: Boolean) =
        "<div class='captura'>" + Ui.form(
            accion,
            Ui.hidden("buscar", buscar) + Ui.hidden("linea", linea) +
                Ui.input("codigo", "Código de barras o palabras").replace("<input ", if (enfocar) "<input autofocus " else "<input "),
            "Leer código"
        ) + Ui.sw("usar", "Modo automático · una unidad por lectura", automatico)
            .replace("<input ", "<input data-switch-action='${Ui.esc(accionAutomatico)}' ") + "</div>"
}

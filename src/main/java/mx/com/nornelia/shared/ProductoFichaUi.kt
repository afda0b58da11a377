package mx.com.nornelia.shared

object ProductoFichaUi {
    /** The product search form: the text goes as buscar; the camera button asks for a scan. */
    fun buscador(q: String) =
        "<form class='search' data-action='productoBuscar'><div class='search-row'>" +
            "<input type='search' name='buscar' value='${Ui.esc(q)}' autocomplete='off' data-product-search placeholder='Producto...'>" +
            Ui.button("📷", "escanear", bordered = true) + "<button type='submit' class='btn'>Buscar</button></div></form>"
}

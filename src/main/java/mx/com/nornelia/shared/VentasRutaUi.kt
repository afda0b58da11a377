/*
 * Holds the extra styles and the page script as strings. The script turns clicks on buttons with
 * data-action, form submits, switch changes and search typing into calls to the app's Ruta
 * interface, sending each action name with its data as JSON text.
 */
package mx.com.nornelia.shared

/** Styles of the ruta-* classes and the script that joins the page to the app's interface "Ruta". */
object VentasRutaUi {
    val css = ".ruta-eyebrow{font-size:.75em;letter-spacing:.08em;color:#0b5394;font-weight:bold}" +
        ".ruta-title{margin:6px 0}.ruta-reference{color:#6b7480}" +
        ".ruta-products{display:grid;grid-template-columns:repeat(auto-fill,minmax(150px,1fr));gap:8px}" +
        ".ruta-product{margin:0}.ruta-product img,.ruta-image-empty{width:100%;height:110px;object-fit:cover;border-radius:6px}" +
        ".ruta-image-empty{display:flex;align-items:center;justify-content:center;background:#e4e8ee;color:#6b7480}" +
        ".ruta-chips{display:flex;flex-wrap:wrap;gap:6px}.ruta-chips .btn{width:auto;margin:0}" +
        ".ruta-gps-status{display:flex;align-items:center;gap:8px}.ruta-gps-status .btn{width:auto}" +
        ".search-row{display:flex;gap:6px}.search-row .btn{width:auto}"

    /**
     * Listeners sit on document, so markup replaced later still works. Button params come from
     * data-params, and forms send every field by name. Changes send { usar } to data-switch-action
     * or, for data-ruta-photos, send it together with the line. Typing waits 300 ms after the last
     * key, then calls Ruta.buscar with the text, the line (0 when absent) and whether the search
     * is for clients, and puts the returned html into ruta-resultados.
     */
    val js = """
(function () {
  function enviar(accion, datos) { Ruta.event(accion, JSON.stringify(datos || {})); }
  document.addEventListener('click', function (e) {
    var b = e.target.closest('button[data-action]');
    if (!b) return;
    e.preventDefault();
    enviar(b.dataset.action, b.dataset.params ? JSON.parse(b.dataset.params) : {});
  });
  document.addEventListener('submit', function (e) {
    var f = e.target, datos = {};
    if (!f.dataset.action) return;
    e.preventDefault();
    new FormData(f).forEach(function (v, k) { datos[k] = v; });
    enviar(f.dataset.action, datos);
  });
  document.addEventListener('change', function (e) {
    var t = e.target;
    if (t.hasAttribute('data-ruta-photos')) enviar('rutaFotosCatalogo', { usar: t.checked, linea: t.dataset.linea });
    else if (t.dataset.switchAction) enviar(t.dataset.switchAction, { usar: t.checked });
  });
  var espera;
  document.addEventListener('input', function (e) {
    var t = e.target;
    if (!t.dataset.rutaSearch) return;
    clearTimeout(espera);
    espera = setTimeout(function () {
      var r = JSON.parse(Ruta.buscar(t.value, parseInt(t.dataset.linea || '0', 10), t.dataset.rutaSearch === 'clientes'));
      document.getElementById('ruta-resultados').innerHTML = r.html;
    }, 300);
  });
})();
"""
}

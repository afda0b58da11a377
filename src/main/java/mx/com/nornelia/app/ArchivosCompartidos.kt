/*
 * Serves the files that op share writes under cacheDir/compartidos, so the app chosen in the
 * share sheet can read them through the read permission granted with the intent.
 */
package mx.com.nornelia.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

class ArchivosCompartidos : ContentProvider() {
    companion object {
        /**
         * mkdirs runs on every call, so the share op can write into the folder before anything has
         * been shared.
         */
        fun carpeta(c: android.content.Context) = File(c.cacheDir, "compartidos").apply { mkdirs() }

        fun uri(archivo: File): Uri = Uri.parse("content://mx.com.nornelia.app.archivos/" + Uri.encode(archivo.name))
    }

    /**
     * Uri decodes the segment that uri() encoded, and File(...).name drops any directory part, so
     * "a/b" resolves to carpeta/b.
     */
    private fun archivo(uri: Uri) = File(carpeta(context!!), File(uri.lastPathSegment.orEmpty()).name)

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(archivo(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * The type comes from the extension: "pedido.html" gives text/html, and an unknown extension
     * gives application/octet-stream.
     */
    override fun getType(uri: Uri): String =
        URLConnection.guessContentTypeFromName(archivo(uri).name) ?: "application/octet-stream"

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // The receiving app gets the display name and the size in bytes; a missing file
            // reports 0.
            addRow(arrayOf<Any>(archivo(uri).name, archivo(uri).length()))
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

/*
 * Serves files from the app's files/shared folder to other apps by content URI, read-only. Each
 * method maps the URI to a file in that folder through file(): openFile opens it, getType picks a
 * MIME type from its extension, and query reports one row of name and size. insert, delete and
 * update write nothing, giving null or zero rows.
 */
package io.github.mibelia.brevier

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** Hands the files of the app's shared folder, by name, to the apps they are shared with. */
class Shared : ContentProvider() {
    /**
     * Only the last path segment is used, so earlier segments of the URI are ignored; a URI with
     * no segments throws FileNotFoundException.
     */
    private fun file(uri: Uri): File =
        File(File(context!!.filesDir, "shared"), uri.lastPathSegment ?: throw FileNotFoundException(uri.toString()))

    override fun onCreate(): Boolean {
        sweep(File(context!!.filesDir, "shared"))
        return true
    }

    /**
     * The file is opened read-only whatever mode is asked; a missing name or a directory throws
     * FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri).takeIf { it.isFile } ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String = when (file(uri).extension) {
        "png" -> "image/png"
        "md" -> "text/markdown"
        else -> "application/octet-stream"
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = file(uri)
        // Projection, selection and sort order are ignored; a missing file still gives a row, with
        // size 0 since File.length returns 0 for it.
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}

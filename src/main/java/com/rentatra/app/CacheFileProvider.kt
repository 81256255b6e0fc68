/*
 * Serves files in cacheDir read-only by name under content://com.rentatra.app.files/<name>, so the
 * system installer can read update.apk through the grant that UpdateTask puts on its intent.
 */
package com.rentatra.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class CacheFileProvider : ContentProvider() {

    override fun onCreate() = true

    override fun getType(uri: Uri): String = "application/vnd.android.package-archive"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // 名前だけを見るので cacheDir の外は開けない
        val file = File(context!!.cacheDir, uri.lastPathSegment ?: throw FileNotFoundException(uri.toString()))
        if (!file.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

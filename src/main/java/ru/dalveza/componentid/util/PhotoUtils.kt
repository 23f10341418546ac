/*
 * Creates timestamped JPEG files in a photos folder under app-private storage and turns them into
 * content URIs through FileProvider; createPhotoFile relies on photoDir to make the folder first.
 */
package ru.dalveza.componentid.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PhotoUtils {
    private const val PHOTO_DIR = "photos"

    fun photoDir(context: Context): File {
        val dir = File(context.filesDir, PHOTO_DIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun createPhotoFile(context: Context): File {
        // Locale.US keeps the stamp's digits ASCII on any device locale, e.g.
        // component_20240131_154502.jpg.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File(photoDir(context), "component_$stamp.jpg")
    }

    fun uriForFile(context: Context, file: File): Uri {
        // The authority must match a declared FileProvider whose shared paths cover this file, or
        // getUriForFile throws.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
    }
}

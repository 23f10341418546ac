/*
 * Loads the image named by the EXTRA_URI string, shows it in a CropView for the user to frame, and
 * on apply writes the cropped region as a JPEG and returns its absolute path under EXTRA_OUT.
 * Cancel, or having no bitmap to crop, finishes with RESULT_CANCELED.
 */
package ru.dalveza.componentid.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import ru.dalveza.componentid.R
import ru.dalveza.componentid.util.PhotoUtils

/** Обрезка фото: результат сохраняет файл в photoDir и возвращает его путь. */
class CropActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)
        val cropView = findViewById<CropView>(R.id.cropView)

        val uriStr = intent.getStringExtra(EXTRA_URI)
        val bmp = uriStr?.let { s ->
            // защита от OOM: downsample большого фото
            val bytes = try { contentResolver.openInputStream(Uri.parse(s))?.use { it.readBytes() } }
                        catch (e: Exception) { null }
            try {
                bytes?.let {
                    // The bounds-only pass fills outWidth and outHeight without allocating pixels;
                    // the sample then doubles until both sides fit within 1600, so a 4000x3000
                    // photo gives sample 4 and a 1000x750 bitmap.
                    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(it, 0, it.size, o)
                    var sample = 1
                    while (o.outWidth / sample > 1600 || o.outHeight / sample > 1600) sample *= 2
                    BitmapFactory.decodeByteArray(it, 0, it.size,
                        BitmapFactory.Options().apply { inSampleSize = sample })
                }
            } catch (e: Exception) { null }
        }
        // Posting defers setBitmap until after layout, when the view's width and height are known
        // for fitting the image.
        if (bmp != null) cropView.post { cropView.setBitmap(bmp) }

        findViewById<Button>(R.id.cropCancel).setOnClickListener { setResult(RESULT_CANCELED); finish() }
        findViewById<Button>(R.id.cropApply).setOnClickListener {
            val cropped = cropView.croppedBitmap()
            if (cropped == null) { setResult(RESULT_CANCELED); finish(); return@setOnClickListener }
            // The millisecond timestamp gives each crop its own file name inside the photo
            // directory.
            val file = File(PhotoUtils.photoDir(this), "crop_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            setResult(RESULT_OK, Intent().putExtra(EXTRA_OUT, file.absolutePath))
            finish()
        }
    }

    companion object {
        const val EXTRA_URI = "photo_uri"
        const val EXTRA_OUT = "cropped_path"
    }
}

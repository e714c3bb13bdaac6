package imox.condo.app.helper

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.Html
import android.text.Spanned
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import imox.condo.app.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Small helpers shared by the screens.
 */
object Fn {

    /**
     * True when the active network is connected. Needs ACCESS_NETWORK_STATE.
     */
    @Suppress("DEPRECATION")
    fun isInternetAvailable(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }

    /**
     * A dialog when ctx is a live Activity, otherwise a toast.
     */
    fun showNoIntrnetDialog(ctx: Context) {
        if (ctx is Activity && !ctx.isFinishing) {
            AlertDialog.Builder(ctx)
                    .setTitle(R.string.comunication_error)
                    .setMessage(R.string.comunication_error_message)
                    .setNegativeButton(R.string.close_label) { _, _ -> }
                    .show()
        } else {
            Toast.makeText(ctx, R.string.comunication_error_message, Toast.LENGTH_LONG).show()
        }
    }

    fun fromHtml(html: String): Spanned {
        // The flagged overload exists from API 24; legacy mode keeps both paths rendering alike.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }
    }

    /**
     * Writes the ImageView's bitmap to a PNG file and returns its file Uri. Null when the view shows
     * no bitmap or the file cannot be written.
     */
    fun getLocalBitmapUri(iv: ImageView, ctx: Context): Uri? {
        val drawable = iv.drawable
        if (drawable !is BitmapDrawable || drawable.bitmap == null) return null
        return try {
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: ctx.cacheDir
            val file = File(dir, "share_image_" + System.currentTimeMillis() + ".png")
            FileOutputStream(file).use { out ->
                drawable.bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            }
            Uri.fromFile(file)
        } catch (e: IOException) {
            null
        }
    }
}

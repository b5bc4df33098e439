package app.calroren.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** The shop's logo image, kept as one file. */
class LogoStore(private val file: File) {
    /** The stored logo bytes, or null when there is none. */
    fun ownerLogo(): ByteArray? = if (file.isFile) runCatching { file.readBytes() }.getOrNull() else null

    fun save(bytes: ByteArray) {
        file.writeBytes(bytes)
    }

    fun remove() {
        file.delete()
    }

    companion object {
        private const val MAX_SIDE = 4096

        /** Decodes [bytes]; null when they are no image or a side is over [MAX_SIDE] px. */
        fun decodeChecked(bytes: ByteArray): Bitmap? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth !in 1..MAX_SIDE || bounds.outHeight !in 1..MAX_SIDE) return null
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }
}

/*
 * Holds encoded image bytes whose metadata is parsed lazily, and transcodes them to JPEG with
 * rotation and downsizing. EncodedImageData owns its ByteBuffer through a CloseableRef. Its size,
 * format and color space stay unset until parseMetadata reads the bounds. Transcoder decodes the
 * bytes fully and applies rotation and a shrink-only factor in one matrix. Its TranscodeResult
 * tells whether the image shrank. ImageTransformer bundles the collaborators of one transform and
 * formats the statistics sent to the producer listener.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.util.Size
import java.io.Closeable
import java.io.OutputStream
import java.nio.ByteBuffer

typealias ExtraMap = Map<String, String>

class PictureFormat(@JvmField val mimeType: String)

/**
 * Closes the held value only when it is Closeable, then drops it, so a second close does nothing.
 */
class CloseableRef<T>(@JvmField var value: T?) : Closeable {
    override fun close() {
        (value as? Closeable)?.close()
        value = null
    }

    companion object {
        fun <T> of(value: T): CloseableRef<T> = CloseableRef(value)

        fun closeSafely(ref: CloseableRef<*>?) {
            ref?.close()
        }
    }
}

class EncodedImageData(@JvmField val ref: CloseableRef<ByteBuffer>) : Closeable {
    @JvmField
    var imageFormat: PictureFormat? = null

    @JvmField
    var colorSpace: ColorSpace? = null

    /**
     * Width and height stay -1 until metadata is parsed; parseMetadataIfNeeded takes a negative
     * width as that signal.
     */
    @JvmField
    var width = -1

    @JvmField
    var height = -1

    fun bytes(): ByteArray {
        // A duplicate has its own position, so copying out the remaining bytes leaves the shared
        // buffer's position untouched.
        val buffer = ref.value!!.duplicate()
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    fun parseMetadata() {
        val options = BitmapFactory.Options()
        // Bounds-only decode: BitmapFactory fills in size, MIME type and color space without
        // allocating pixels.
        options.inJustDecodeBounds = true
        val bytes = bytes()
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // An unknown MIME type keeps any format already set instead of clearing it.
        options.outMimeType?.let { imageFormat = PictureFormat(it) }
        colorSpace = options.outColorSpace
        width = options.outWidth
        height = options.outHeight
    }

    fun parseMetadataIfNeeded() {
        if (width < 0) parseMetadata()
    }

    override fun close() {
        CloseableRef.closeSafely(ref)
    }
}

interface ImageConsumer {
    fun onNewResult(flags: Int, image: EncodedImageData?)

    fun onFailure(e: Throwable)
}

interface ProducerListener {
    fun onProducerStart(context: ProducerContext, producerName: String)

    fun onProducerFinishWithSuccess(context: ProducerContext, producerName: String, extraMap: ExtraMap?)

    fun onProducerFinishWithFailure(context: ProducerContext, producerName: String, error: Throwable, extraMap: ExtraMap?)
}

class ImageRequest(@JvmField val rotationOptions: Int, @JvmField val resizeOptions: Size?)

class ProducerContext(@JvmField val producerListener: ProducerListener, @JvmField val imageRequest: ImageRequest)

class BufferFactory(@JvmField val pool: BufferPool)

class BufferOwner(@JvmField val bufferFactory: BufferFactory)

class TranscodeResult(@JvmField val status: Int, @JvmField val outputFormat: PictureFormat?)

class Transcoder(@JvmField val resizingEnabled: Boolean) {
    // Decodes, rotates by rotation degrees, scales down to fit resize when resizing is enabled and writes JPEG.
    fun transcode(image: EncodedImageData, output: OutputStream, rotation: Int, resize: Size?, colorSpace: ColorSpace?): TranscodeResult {
        val bytes = image.bytes()
        val options = BitmapFactory.Options()
        options.inPreferredColorSpace = colorSpace
        // Undecodable bytes give status 2 with no output format, and nothing is written.
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return TranscodeResult(2, null)
        // At 90 or 270 degrees the output's width and height are the source's swapped, so the fit
        // is computed on the turned size.
        val turned = rotation % 180 != 0
        val width = if (turned) source.height else source.width
        val height = if (turned) source.width else source.height
        // The factor is capped at 1, so images only shrink. Example: 400x200 turned 90 is 200x400,
        // and fitting 50x100 gives min(1, 0.25, 0.25) = 0.25, a 50x100 JPEG.
        val scale = if (resizingEnabled && resize != null) minOf(1f, resize.width.toFloat() / width, resize.height.toFloat() / height) else 1f
        val matrix = Matrix()
        matrix.postRotate(rotation.toFloat())
        matrix.postScale(scale, scale)
        Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).compress(Bitmap.CompressFormat.JPEG, 90, output)
        // Status 0 means the image was shrunk, 1 that it kept its size.
        return TranscodeResult(if (scale < 1f) 0 else 1, PictureFormat("image/jpeg"))
    }

    fun getIdentifier(): String = "BitmapTranscoder"
}

class TranscoderFactory {
    fun createImageTranscoder(format: PictureFormat?, resizingEnabled: Boolean): Transcoder = Transcoder(resizingEnabled)
}

class ImageTransformer(
    @JvmField val consumer: ImageConsumer,
    @JvmField val producerContext: ProducerContext,
    @JvmField val transcoderFactory: TranscoderFactory,
    @JvmField val resizingEnabled: Boolean,
    @JvmField val owner: BufferOwner,
) {
    /**
     * Sizes are formatted as WxH; a null resize request shows as the text null.
     */
    fun buildExtraMap(image: EncodedImageData, resizeOptions: Size?, result: TranscodeResult, id: String): ExtraMap = mapOf(
        "Original size" to image.width.toString() + "x" + image.height,
        "Requested size" to resizeOptions.toString(),
        "Transcoding result" to result.status.toString(),
        "Transcoder id" to id,
    )
}

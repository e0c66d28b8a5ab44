/*
 * Wraps one object in `value`, chosen by the integer `kind`, and puts many unrelated behaviours
 * behind the interfaces this class implements. Each constructor sets both fields, and each method
 * casts `value` to the one type it needs: a task, a `MediaCodec`, a buffer pool, a database
 * helper, a stack of rope pieces, an image producer or a lookup. Nothing checks `kind` except
 * `setException`. So a method called on a holder built for another purpose fails with
 * ClassCastException. `value` is the only mutable state, and the constructors are the only code
 * that assigns it.
 */
package unnamed

import android.media.MediaCodec
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.Window

import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JavaScriptExecutorFactory
import com.iptvora.player.MainActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedHashSet
import java.util.Objects
import java.util.Stack
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.asyncstorage.legacy_storage.StorageDb

class ObjectHolder : JobRunnable, DataEncoder, SplitStrategy, SegmentIndex, ReadinessCheck, DatabaseDriver, InputBufferQueue {
    /**
     * Set once by a constructor and never changed; among the methods, only `setException` reads
     * it.
     */
    @JvmField
    val kind: Int

    /**
     * Replaced only during construction; every method below reinterprets it with an unchecked
     * cast.
     */
    @JvmField
    var value: Any? = null

    constructor(kind: Int) {
        this.kind = kind
        // Maps the listed kinds to fresh empty containers. Any other kind, such as 5, gets an
        // empty `Stack`, which is the shape `append` expects.
        value = when (kind) {
            3 -> LinkedHashSet<Any>()
            4 -> EntryRegistry()
            12 -> KindedContainer(22)
            16 -> MutableTask()
            17 -> SimpleMutableTask()
            20 -> SparseArray<Any>()
            else -> Stack<Any>()
        }
    }

    // Leaves the value unset.
    constructor(kind: Int, noValue: Boolean) {
        this.kind = kind
    }

    constructor(kind: Int, value: Any?) {
        this.kind = kind
        this.value = value
    }

    /**
     * Kind 16 means a `MutableTask`; every other kind is treated as a `SimpleMutableTask`. The
     * first call wins: it marks the task complete, stores `e`, wakes waiters and notifies
     * listeners. A later call finds `complete` already true, leaves the lock and throws
     * IllegalStateException.
     */
    fun setException(e: Exception) {
        if (kind == 16) {
            val task = value as MutableTask
            synchronized(task.lock) {
                if (!task.complete) {
                    task.complete = true
                    task.exception = e
                    (task.lock as java.lang.Object).notifyAll()
                    task.notifyListeners()
                    return
                }
            }
            error("Cannot set the error on a completed task.")
        }
        val task = value as SimpleMutableTask
        synchronized(task.lock) {
            if (!task.complete) {
                task.complete = true
                task.exception = e
                (task.lock as java.lang.Object).notifyAll()
                task.notifyListeners()
                return
            }
        }
        error("Cannot set the error on a completed task.")
    }

    fun setResult(result: Any?) {
        // Requires a `MutableTask` value, as from kind 16. A `false` from `trySetResult` is turned
        // into IllegalStateException.
        if (!((value as MutableTask).trySetResult(result))) error("Cannot set the result of a completed task.")
    }

    fun cancel() {
        // Same pattern as `setResult`: a task that is already complete makes `trySetCanceled`
        // return false, and that becomes an exception.
        if (!(value as MutableTask).trySetCanceled()) error("Cannot cancel a completed task.")
    }


    override fun setParameters(params: Bundle) {
        (value as MediaCodec).setParameters(params)
    }

    override fun queueInputBuffer(index: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        (value as MediaCodec).queueInputBuffer(index,0,size, presentationTimeUs, flags)
    }

    override fun queueSecureInputBuffer(index: Int, info: CodecCryptoInfo, presentationTimeUs: Long, flags: Int) {
        (value as MediaCodec).queueSecureInputBuffer(index,0,info.frameworkCryptoInfo, presentationTimeUs,flags)
    }

    override fun flush() {

    }

    override fun release() {
    }

    /**
     * Copies the whole input stream to `file` through a 65536-byte array borrowed from the pool.
     * Returns true only if every write and the first close succeed. An IOException is logged at
     * debug level and yields false.
     */
    override fun encodeStreamToFile(data: Any?, file: File, options: EncodeOptions): Boolean {
        val data= data as InputStream
        var success = false
        val arrayPool= value as BufferPool
        val buffer: ByteArray = arrayPool.get(65536, ByteArray::class.java)
        var os: OutputStream? = null
        try {
            os = FileOutputStream(file)
            var read: Int
            // `read` can return fewer bytes than the buffer holds, so only that many bytes are
            // written; -1 ends the loop.
            while (data.read(buffer).also { read = it } != -1) {
                os.write(buffer, 0, read)
            }
            os.close()
            success = true
        } catch (e: IOException) {
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e)
            }
        } finally {
            if (os != null) {
                try {
                    os.close()
                } catch (e: IOException) {
                    // Do nothing.
                }
            }
            // In the `finally` block, so the borrowed array goes back to the pool on success and
            // on failure alike.
            arrayPool.put(buffer)
        }
        return success
    }

    /**
     * A helper with no database name accepts only ":memory:". A named helper accepts the exact
     * name or any name with the same last path segment. For example, helper "/data/x/notes.db"
     * accepts a request for "notes.db", because both end in "notes.db". Any other mismatch throws
     * IllegalStateException before the database is opened.
     */
    override fun openDatabase(name: String): DatabaseConnection? {
        val helper = value as DatabaseOpenHelper
        val databaseName = helper.databaseName
        if (databaseName == null) {
            if (name != ":memory:") {
                error("This driver is configured to open an in-memory database but a file-based named '" + name + "' was requested.")
            }
        } else if (databaseName != name && databaseName.substringAfterLast('/') != name.substringAfterLast('/')) {
            error("This driver is configured to open a database named '" + helper.databaseName + "' but '" + name + "' was requested.")
        }
        return HelperConnection(helper.writableDatabase)
    }

    /**
     * Kind 7: from API 30 the `KeyboardControllerApi30` variant is used, and the early return
     * skips the fallback.
     */
    constructor(view: View): this(7,false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            value = KeyboardControllerApi30(view)
            return
        }
        value = KeyboardController(view)
    }

    /**
     * Kind 23: first builds a kind-7 keyboard holder for `view`, then picks the insets controller
     * by SDK level. The checks run from newest to oldest, so the highest matching level wins.
     */
    constructor(window: Window, view: View): this(23, false) {
        val controller = ObjectHolder(view)
        value = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> InsetsControllerApi35(window, controller)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> InsetsControllerApi30(window, controller)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> InsetsControllerApi26(window, controller)
            else -> InsetsControllerApi20(window, controller)
        }
    }

    constructor(db: DatabaseOpenHelper): this(13, false) {
        value = db
    }

    constructor(context: MainActivity): this(8,false) {
        // `install()` runs before the controller is stored, so `value` only ever holds an
        // installed controller.
        val controller: SplashController = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) SplashControllerApi31(context) else SplashController(context)
        controller.install()
        value = controller
    }

    constructor(db: StorageDb) {
        kind = 10
        value = db.storage()
    }

    /**
     * Kind 0: both arguments are checked for null, but only the factory is kept.
     */
    constructor(factory: JavaScriptExecutorFactory, loader: JSBundleLoader) {
        kind = 0
        Objects.requireNonNull(factory)
        value = factory
        Objects.requireNonNull(loader)
    }

    constructor(threadFactory: WorkerThreadFactory) {
        kind = 18
        // No core threads and no real upper bound. The `SynchronousQueue` stores no tasks, so each
        // task goes straight to an idle thread or a new one, and threads idle for 60 s are
        // reclaimed.
        value = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue(), threadFactory)
    }

    /**
     * The overrides from here to `skip` ignore their arguments and return constants: ratio 1,
     * remaining time and duration 0, ready and seekable true, timestamp 0, rate 1 and nothing
     * skipped.
     */
    override fun getRatio(positionUs: Long, durationUs: Long): Long {
        return 1
    }

    override fun getRemainingUs(positionUs: Long, durationUs: Long): Long {
        return 0
    }

    override fun getDurationUs(positionUs: Long, durationUs: Long): Long {
        return 0
    }

    override fun clampPosition(positionUs: Long, durationUs: Long): Long {
        // Always reports the end of the range, whatever `positionUs` is.
        return durationUs
    }

    override fun getCurrentPositionUs(startTimeExtendedUs: Long, systemClockUsWhenResumed: Long): Long {
        return Long.MIN_VALUE + 1
    }

    override fun isReady(): Boolean {
        return true
    }

    override fun isSeekable(): Boolean {
        return true
    }

    override fun getTimestampUs(): Long {
        return 0
    }

    override fun getPlaybackRate(currentPositionUs: Long): Long {
        return 1
    }

    override fun skip(bytesToSkip: Long): Long {
        return 0
    }

    // Pushes a balanced piece onto the stack, first merging smaller trees so each depth bin stays balanced.
    fun append(piece: BinaryString) {
        if (piece.isBalanced()) {
            val length = piece.size()
            // A missing length gives -(insertionPoint)-1, which maps to insertionPoint-1: the
            // largest bin whose minimum is at or below `length`. For example, a length between the
            // entries at indexes 2 and 3 gets -4 back and lands in bin 2.
            val depthBin = Arrays.binarySearch(BinaryRope.minLengthByDepth, length).let { if (it < 0) -(it + 1) - 1 else it }
            val minLength= BinaryRope.minLengthByDepth[depthBin + 1]
            val stack: Stack<BinaryString> = value as Stack<BinaryString>
            // If the top piece already reaches the next bin's minimum, pushing keeps the stack
            // ordered, so no merge is needed.
            if(stack.isEmpty() || stack.peek().size() >= minLength) {
                stack.push(piece)
                return
            }
            val maxLength= BinaryRope.minLengthByDepth[depthBin];
            var newTree: BinaryString = stack.pop();
            // Older pieces lie deeper in the stack, so each popped piece becomes the left child
            // and text order is kept.
            while (!stack.isEmpty() && stack.peek().size() < maxLength) {
                val left= stack.pop();
                newTree = BinaryRope(left, newTree);
            }

            var tree= BinaryRope(newTree, piece);
            // Keeps absorbing stack tops that are shorter than the minimum for the growing tree's
            // next depth. Stops at the first top that is long enough.
            while (!stack.isEmpty()) {
                val treeDepth = Arrays.binarySearch(BinaryRope.minLengthByDepth, tree.totalLength).let { if (it < 0) -(it + 1) - 1 else it }
                val treeLength= BinaryRope.minLengthByDepth[treeDepth + 1]
                if (stack.peek().size() >= treeLength) break
                tree= BinaryRope(stack.pop(), tree)
            }
            stack.push(tree)
            return
        }
        // An unbalanced rope is split and its halves are appended left then right. An unbalanced
        // piece of any other type is rejected.
        if (piece is BinaryRope) {
            append(piece.left)
            append(piece.right)
            return
        }
        throw IllegalArgumentException("Has a new type of ByteString been created? Found " + piece.javaClass)
    }

    override fun getFrame(timeUs: Long): SegmentUri {
        // Returns the stored URI whatever `timeUs` is.
        return value as SegmentUri
    }

    override fun start() {}

    override fun shutdown() {}

    override fun produceResults(encodedImage: EncodedImageData?, newResultFlags: Int) {
        var flags = newResultFlags
        val producer= value as ImageTransformer
        val consumer= producer.consumer
        if (encodedImage == null) {
            // A null image skips transcoding and both listener calls; the consumer still gets the
            // flags.
            consumer.onNewResult(flags, null)
            return
        }
        val imageTranscoderFactory = producer.transcoderFactory
        encodedImage.parseMetadataIfNeeded()
        val imageTranscoder = imageTranscoderFactory.createImageTranscoder(encodedImage.imageFormat, producer.resizingEnabled)
        val producerContext = producer.producerContext
        val producerListener = producerContext.producerListener
        producerListener.onProducerStart(producerContext, "ResizeAndRotateProducer")
        val imageRequest = producerContext.imageRequest
        val bufferFactory = producer.owner.bufferFactory
        val pool = bufferFactory.pool as ChunkPool
        // The output stream starts at the pool's first bucket size.
        val outputStream = PooledOutputStream(pool, pool.bucketSizes[0])
        var extraMap: ExtraMap? = null
        try {
            encodedImage.parseMetadataIfNeeded()
            val transcodeResult = imageTranscoder.transcode(
                encodedImage,
                outputStream,
                imageRequest.rotationOptions,
                imageRequest.resizeOptions,
                encodedImage.colorSpace
            )
            val status: Int = transcodeResult.status
            // Status 2 goes to the catch below, which reports failure to the listener with
            // extraMap still null.
            if (status == 2) {
                throw RuntimeException("Error while transcoding the image")
            }
            extraMap = producer.buildExtraMap(
                encodedImage,
                imageRequest.resizeOptions,
                transcodeResult,
                imageTranscoder.getIdentifier()
            )
            // The intermediate result and this reference are closed in nested `finally` blocks
            // once `onNewResult` returns.
            val ref = CloseableRef.of(outputStream.toByteBuffer())
            try {
                val intermediateResult = EncodedImageData(ref)
                intermediateResult.imageFormat = transcodeResult.outputFormat
                try {
                    intermediateResult.parseMetadata()
                    producerListener.onProducerFinishWithSuccess(
                        producerContext,
                        "ResizeAndRotateProducer",
                        extraMap
                    )
                    // Any status other than 1 adds bit 16 to the flags passed on, so flags 1
                    // become 17.
                    if (status != 1) flags = flags or 16
                    consumer.onNewResult(
                        flags,
                        intermediateResult
                    )
                } finally {
                    intermediateResult.close()
                }
            } finally {
                CloseableRef.closeSafely(ref)
            }
        } catch (e: Exception) {
            // `extraMap` is still null if the failure came before `buildExtraMap`. The consumer
            // hears of the failure only when bit 1 of `flags` is set.
            producerListener.onProducerFinishWithFailure(producerContext, "ResizeAndRotateProducer", e, extraMap)
            if ((flags and 1) == 1) {
                consumer.onFailure(e)
            }
        } finally {
            // Runs on every path, including the null-image return above.
            outputStream.close()
        }
    }

    override fun findMatches(regex: TextSplitter, input: CharSequence): Iterator<*> {
        // Passes this holder into the iterator, which starts matching at index 0.
        return SplitIterator(this, regex, input, 0)
    }

    // Adds an entry without a value for every requested name the lookup did not return.
    suspend fun resolveAll(keys: ArrayList<String>): List<LookupEntry> {
        // Checks each key with a linear search of the lookup's results and appends an empty entry
        // for each key it cannot find, in key order. A key listed twice is added only once,
        // because the second search finds the entry already appended.
        var resolved= (value as EntryLookup).lookup(keys)
        keys.forEach {
            val found= resolved.find {item -> item.key == it }
            if(found == null) {
                resolved= resolved + LookupEntry(it, null)
            }
        }
        return resolved
    }

}

/*
 * Robolectric tests that pin down what each ObjectHolder constructor builds and what its methods
 * return. Native graphics mode lets bitmaps really encode and decode. Most tests pick a
 * constructor by its arguments, often an int code plus a collaborator. They then check the held
 * value or the calls' effects: task completion, codec input, pooled file copies, database opening,
 * controllers, storage lookup, worker threads, segment answers, rope appending, text splitting and
 * image transcoding. Callbacks are recorded as strings so a whole event sequence can be compared
 * at once.
 */
package unnamed

import android.app.Activity
import android.content.pm.ActivityInfo
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.util.Size
import android.view.View
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JavaScriptExecutorFactory
import com.iptvora.player.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Stack
import java.util.concurrent.Callable
import java.util.concurrent.ThreadPoolExecutor
import java.util.regex.Pattern
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.random.Random
import org.asyncstorage.legacy_storage.StorageDb
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ObjectHolderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startInstallsSplash() {
        app.applicationInfo.theme = android.R.style.Theme_Material_NoActionBar
        val launch = ActivityInfo()
        launch.name = MainActivity::class.java.name
        launch.packageName = app.packageName
        launch.theme = android.R.style.Theme_Material_Light
        // Registering the activity info lets Robolectric apply the launch theme when it builds
        // MainActivity.
        shadowOf(app.packageManager).addOrUpdateActivity(launch)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(android.R.style.Theme_Material_NoActionBar, activity.themeResId)
    }

    @Test
    fun tasksCompleteOnce() {
        // Code 16 yields a MutableTask; one listener counts how often it runs.
        val holder = ObjectHolder(16)
        val task = holder.value as MutableTask
        var runs = 0
        task.listeners.add(Runnable { runs++ })
        holder.setResult("done")
        // Every second completion attempt must throw IllegalStateException with its own message,
        // while the first result stays and the listener has run exactly once.
        mapOf<String, () -> Unit>(
            "Cannot set the result of a completed task." to { holder.setResult(1) },
            "Cannot cancel a completed task." to { holder.cancel() },
            "Cannot set the error on a completed task." to { holder.setException(Exception()) },
        ).forEach { (message, call) -> assertEquals(message, assertThrows(IllegalStateException::class.java) { call() }.message) }
        assertEquals("done", task.result)
        assertEquals(1, runs)
        // Cancelling a fresh task must mark it cancelled.
        assertTrue((ObjectHolder(16).also { it.cancel() }.value as MutableTask).cancelled)
        // Code 17 yields a SimpleMutableTask: the first error is stored, and a second error
        // throws.
        val simple = ObjectHolder(17)
        simple.setException(IOException())
        assertTrue((simple.value as SimpleMutableTask).exception is IOException)
        assertThrows(IllegalStateException::class.java) { simple.setException(Exception()) }
    }

    @Test
    fun codecTakesInput() {
        // An AAC decoder configured for 44.1 kHz stereo, started so it can hand out input slots.
        val codec = MediaCodec.createDecoderByType("audio/mp4a-latm")
        codec.configure(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), null, null, 0)
        codec.start()
        // Code 1 wraps the codec so the holder forwards input calls to it.
        val holder = ObjectHolder(1, codec)
        holder.setParameters(Bundle())
        val index = codec.dequeueInputBuffer(0)
        codec.getInputBuffer(index)!!.put(byteArrayOf(1, 2, 3))
        // Three bytes are queued at time 42. The loop spins until an output buffer appears, whose
        // size and time must match what was queued.
        holder.queueInputBuffer(index, 3, 42, 0)
        val info = MediaCodec.BufferInfo()
        while (codec.dequeueOutputBuffer(info, 0) < 0) continue
        assertEquals(3, info.size)
        assertEquals(42, info.presentationTimeUs)
        // A secure queue with an empty CryptoInfo only has to complete without throwing.
        holder.queueSecureInputBuffer(codec.dequeueInputBuffer(0), CodecCryptoInfo(MediaCodec.CryptoInfo()), 43, 0)
    }

    @Test
    fun encodeStreamToFileCopiesThroughPool() {
        val pool = BufferPool()
        val buffer = ByteArray(65536)
        // The pool is seeded with one 64 KiB array. The 200000 seeded random bytes are larger than
        // that array and repeat on every run.
        pool.put(buffer)
        val data = Random(1).nextBytes(200000)
        val file = File.createTempFile("encoded", null)
        val holder = ObjectHolder(2, pool)
        assertTrue(holder.encodeStreamToFile(data.inputStream(), file, EncodeOptions()))
        assertArrayEquals(data, file.readBytes())
        // After the copy the seeded array must be back in the pool.
        assertSame(buffer, pool.get(65536, ByteArray::class.java))
        // A path under a regular file cannot be created, so encoding must return false rather than
        // throw.
        assertFalse(holder.encodeStreamToFile(data.inputStream(), File(file, "child"), EncodeOptions()))
    }

    /**
     * A null name makes SQLiteOpenHelper open an in-memory database.
     */
    private fun helper(name: String?) = object : SQLiteOpenHelper(app, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {}

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    @Test
    fun openDatabaseByName() {
        // The holder opens only the helper's own database. A path that ends in the same file name
        // reaches it too, so table t exists there with zero rows.
        val files = ObjectHolder(helper("app.db"))
        (files.openDatabase("app.db") as HelperConnection).db.execSQL("CREATE TABLE t(x)")
        assertEquals(0, DatabaseUtils.queryNumEntries((files.openDatabase("/elsewhere/app.db") as HelperConnection).db, "t"))
        // Any other name throws, and the message names both databases.
        assertEquals("This driver is configured to open a database named 'app.db' but 'other.db' was requested.",
            assertThrows(IllegalStateException::class.java) { files.openDatabase("other.db") }.message)
        // An in-memory helper accepts :memory: and rejects any file name.
        val memory = ObjectHolder(helper(null))
        assertTrue((memory.openDatabase(":memory:") as HelperConnection).db.isOpen)
        assertEquals("This driver is configured to open an in-memory database but a file-based named 'app.db' was requested.",
            assertThrows(IllegalStateException::class.java) { memory.openDatabase("app.db") }.message)
    }

    @Test
    fun holdersForViewWindowAndFactory() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        // A view alone yields a keyboard controller for API 30 that keeps that view.
        assertSame(view, (ObjectHolder(view).value as KeyboardControllerApi30).view)
        // A window and a view yield the API 35 insets controller, whose keyboard holder has kind
        // 7.
        val insets = ObjectHolder(activity.window, view).value as InsetsControllerApi35
        assertEquals(7, insets.keyboardHolder.kind)
        val factory = object : JavaScriptExecutorFactory {}
        // An executor factory paired with a bundle loader yields the factory itself.
        assertSame(factory, ObjectHolder(factory, object : JSBundleLoader() {}).value)
    }

    @Test
    fun resolveAllAddsMissingKeys() {
        val db = StorageDb()
        db.entries["a"] = "1"
        db.entries["b"] = "2"
        db.entries["c"] = "3"
        val holder = ObjectHolder(db)
        var resolved: List<LookupEntry>? = null
        // The assertion reads resolved right after startCoroutine, so the whole call must finish
        // without suspending.
        suspend { holder.resolveAll(arrayListOf("x", "c", "a", "y", "x")) }
            .startCoroutine(Continuation(EmptyCoroutineContext) { resolved = it.getOrThrow() })
        // Stored a, b, c and requested x, c, a, y, x give a and c in stored order, then x and y
        // with null values, each missing key once.
        assertEquals(listOf("a" to "1", "c" to "3", "x" to null, "y" to null), resolved!!.map { it.key to it.value })
    }

    @Test
    fun workerPoolRunsOnFactoryThreads() {
        // A thread factory yields a ThreadPoolExecutor whose first thread is named worker-1 and is
        // a daemon.
        val pool = ObjectHolder(WorkerThreadFactory("worker", true)).value as ThreadPoolExecutor
        val thread = pool.submit(Callable { Thread.currentThread() }).get()
        assertEquals("worker-1", thread.name)
        assertTrue(thread.isDaemon)
    }

    @Test
    fun segmentIndexAnswersFixed() {
        val uri = SegmentUri()
        // Code 5 with a SegmentUri yields an index with fixed answers, checked here for one set of
        // arguments.
        val index = ObjectHolder(5, uri)
        // The expected values pair up in order with the calls; getCurrentPositionUs must give
        // Long.MIN_VALUE + 1.
        assertEquals(listOf(1L, 0L, 0L, 9L, Long.MIN_VALUE + 1, 0L, 1L, 0L), listOf(index.getRatio(3, 9), index.getRemainingUs(3, 9),
            index.getDurationUs(3, 9), index.clampPosition(3, 9), index.getCurrentPositionUs(3, 9), index.getTimestampUs(), index.getPlaybackRate(3), index.skip(3)))
        assertTrue(index.isReady() && index.isSeekable())
        assertSame(uri, index.getFrame(0))
    }

    /**
     * Flattens a rope left before right, so byte order can be compared with the leaves.
     */
    private fun bytesOf(piece: BinaryString): List<Byte> =
        if (piece is BinaryRope) bytesOf(piece.left) + bytesOf(piece.right) else piece.bytes.toList()

    @Test
    fun appendBalancesInOrder() {
        val holder = ObjectHolder(1)
        // Sixty leaves of 1 to 7 bytes (n % 7 + 1), whose bytes differ, so any reordering shows.
        val leaves = (1..60).map { n -> BinaryString(ByteArray(n % 7 + 1) { (n * 7 + it).toByte() }) }
        leaves.forEach { holder.append(it) }
        val stack = holder.value as Stack<BinaryString>
        // After the appends, every stacked piece is balanced, sizes shrink strictly from bottom to
        // top, and the bytes keep their order.
        assertTrue(stack.all { it.isBalanced() })
        assertTrue(stack.zipWithNext().all { (below, above) -> below.size() > above.size() })
        assertEquals(leaves.flatMap { it.bytes.toList() }, stack.flatMap { bytesOf(it) })
        // The one-byte leaves are n = 7, 14, 21, 28; chained leftward they form a depth-3 rope of
        // length 4, below the bound of 5.
        val chain = leaves.filter { it.size() == 1 }.take(4).reduce { left, right -> BinaryRope(left, right) }
        assertFalse(chain.isBalanced())
        val split = ObjectHolder(1)
        // Appending the unbalanced chain must split it up without changing its bytes.
        split.append(chain)
        assertEquals(bytesOf(chain), (split.value as Stack<BinaryString>).flatMap { bytesOf(it) })
        // An unbalanced BinaryString of an unknown subclass must be rejected with
        // IllegalArgumentException.
        val other = object : BinaryString(ByteArray(1)) {
            override fun isBalanced() = false
        }
        assertTrue(assertThrows(IllegalArgumentException::class.java) { holder.append(other) }.message!!.startsWith("Has a new type of ByteString been created?"))
    }

    @Test
    fun findMatchesSplitsText() {
        // ",\s*" on "a, b,,c," matches at offsets 1 to 3, 4, 5 and 7. This gives a, b, an empty
        // piece between the two commas, c, and an empty last piece after the final comma.
        val pieces = ObjectHolder(6).findMatches(TextSplitter(Pattern.compile(",\\s*")), "a, b,,c,").asSequence().toList()
        assertEquals(listOf("a", "b", "", "c", ""), pieces)
    }

    private fun image(bytes: ByteArray) = EncodedImageData(CloseableRef.of(ByteBuffer.wrap(bytes)))

    /**
     * Encodes a blank bitmap of the given size as PNG bytes.
     */
    private fun png(width: Int, height: Int): EncodedImageData {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return image(out.toByteArray())
    }

    /**
     * Runs code 9 around an ImageTransformer whose consumer and listener are the same recorder,
     * and returns the recorded events in order.
     */
    private fun transform(image: EncodedImageData?, flags: Int, rotation: Int = 0, size: Size? = null): List<String> {
        val events = ArrayList<String>()
        val callbacks = object : ImageConsumer, ProducerListener {
            // A result event records the flags and, for a non-null image, the MIME type and parsed
            // size.
            override fun onNewResult(flags: Int, image: EncodedImageData?) { events += "result $flags " + image?.let { it.imageFormat!!.mimeType + " " + it.width + "x" + it.height } }
            override fun onFailure(e: Throwable) { events += "consumer failure" }
            override fun onProducerStart(context: ProducerContext, producerName: String) { events += "start" }
            override fun onProducerFinishWithSuccess(context: ProducerContext, producerName: String, extraMap: ExtraMap?) { events += "success $extraMap" }
            override fun onProducerFinishWithFailure(context: ProducerContext, producerName: String, error: Throwable, extraMap: ExtraMap?) { events += "failure $extraMap" }
        }
        val context = ProducerContext(callbacks, ImageRequest(rotation, size))
        ObjectHolder(9, ImageTransformer(callbacks, context, TranscoderFactory(), true, BufferOwner(BufferFactory(ChunkPool(intArrayOf(1024)))))).produceResults(image, flags)
        return events
    }

    @Test
    fun produceResultsTranscodes() {
        // A 400x200 image turned 90 is 200x400 and scales by 0.25 to 50x100, so the status is 0.
        // The input flags 1 come out as 17.
        assertEquals(listOf("start", "success {Original size=400x200, Requested size=50x100, Transcoding result=0, Transcoder id=BitmapTranscoder}",
            "result 17 image/jpeg 50x100"), transform(png(400, 200), 1, 90, Size(50, 100)))
        // A 20x30 image turned 270 is 30x20 and already fits 50x100, so it keeps its size and the
        // flags 0 pass through.
        assertEquals("result 0 image/jpeg 30x20", transform(png(20, 30), 0, 270, Size(50, 100)).last())
        // A null image goes straight to the consumer with its flags and raises no listener events.
        assertEquals(listOf("result 5 null"), transform(null, 5))
        // Undecodable bytes report a failure with no extra map. With flags 1 the consumer also
        // receives onFailure; with flags 0 it does not.
        assertEquals(listOf("start", "failure null"), transform(image(byteArrayOf(1, 2, 3)), 0))
        assertEquals(listOf("start", "failure null", "consumer failure"), transform(image(byteArrayOf(1, 2, 3)), 1))
    }
}

/*
 * Recycles byte arrays and provides an output stream that writes into pooled arrays, growing by
 * trading them in. It also defines a connection type that wraps an SQLiteDatabase.
 */
package unnamed

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.OutputStream
import java.nio.ByteBuffer

typealias DatabaseOpenHelper = SQLiteOpenHelper

interface DatabaseConnection

class HelperConnection(@JvmField val db: SQLiteDatabase) : DatabaseConnection

open class BufferPool {
    private val free = ArrayList<ByteArray>()

    // Hands out the smallest free array of at least size bytes, or a new one.
    @Synchronized
    fun get(size: Int, type: Class<ByteArray>): ByteArray {
        // Best fit: with 64 KiB and 1 KiB arrays free, a request for 100 bytes takes the 1 KiB
        // one, so the array can be larger than asked.
        val found = free.filter { it.size >= size }.minByOrNull { it.size } ?: return ByteArray(size)
        free.remove(found)
        return found
    }

    @Synchronized
    fun put(array: ByteArray) {
        free.add(array)
    }
}

class ChunkPool(@JvmField val bucketSizes: IntArray) : BufferPool()

class PooledOutputStream(@JvmField val pool: BufferPool, capacity: Int) : OutputStream() {
    private var buffer: ByteArray? = pool.get(capacity, ByteArray::class.java)
    private var count = 0

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
        var current = buffer!!
        if (count + len > current.size) {
            // Grows to at least double: a 16-byte buffer holding 10 bytes that receives 20 more
            // moves to a 32-byte array, and the old array goes back to the pool.
            val grown = pool.get(maxOf(count + len, current.size * 2), ByteArray::class.java)
            current.copyInto(grown, 0, 0, count)
            pool.put(current)
            current = grown
            buffer = grown
        }
        b.copyInto(current, count, off, off + len)
        count += len
    }

    /**
     * Copies exactly count bytes, so the result does not see later writes or the pool's reuse of
     * the array.
     */
    fun toByteBuffer(): ByteBuffer = ByteBuffer.wrap(buffer!!.copyOf(count))

    override fun close() {
        buffer?.let { pool.put(it) }
        buffer = null
    }
}

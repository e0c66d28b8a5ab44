/*
 * Contracts for image jobs, file encoding, pattern splitting, media segment timing, readiness,
 * database opening and codec input queueing. They fix only signatures; positions and durations are
 * named in microseconds.
 */
package unnamed

import android.os.Bundle
import java.io.File

interface JobRunnable {
    fun start()
    fun shutdown()
    fun produceResults(encodedImage: EncodedImageData?, newResultFlags: Int)
}

interface DataEncoder {
    fun encodeStreamToFile(data: Any?, file: File, options: EncodeOptions): Boolean
}

interface SplitStrategy {
    fun findMatches(regex: TextSplitter, input: CharSequence): Iterator<*>
}

interface SegmentIndex {
    fun getRatio(positionUs: Long, durationUs: Long): Long
    fun getRemainingUs(positionUs: Long, durationUs: Long): Long
    fun getDurationUs(positionUs: Long, durationUs: Long): Long
    fun clampPosition(positionUs: Long, durationUs: Long): Long
    fun getCurrentPositionUs(startTimeExtendedUs: Long, systemClockUsWhenResumed: Long): Long
    fun isSeekable(): Boolean
    fun getTimestampUs(): Long
    fun getPlaybackRate(currentPositionUs: Long): Long
    fun skip(bytesToSkip: Long): Long
    fun getFrame(timeUs: Long): SegmentUri
}

interface ReadinessCheck {
    fun isReady(): Boolean
}

interface DatabaseDriver {
    fun openDatabase(name: String): DatabaseConnection?
}

/**
 * Indices are input buffer slots from MediaCodec.dequeueInputBuffer; presentation times are in
 * microseconds.
 */
interface InputBufferQueue {
    fun setParameters(params: Bundle)
    fun queueInputBuffer(index: Int, size: Int, presentationTimeUs: Long, flags: Int)
    fun queueSecureInputBuffer(index: Int, info: CodecCryptoInfo, presentationTimeUs: Long, flags: Int)
    fun flush()
    fun release()
}

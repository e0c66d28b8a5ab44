/*
 * Plain holder types that other code fills or reads, plus a few small Android helpers. The insets
 * controllers stack by API level: each subclass extends the one before, and all of them keep the
 * window and an ObjectHolder for the keyboard. The splash controllers switch the activity to its
 * application theme. From API 31 they also remove the system splash view as soon as its exit
 * animation is requested, so no exit animation plays. WorkerThreadFactory gives executor threads a
 * shared name prefix and a daemon flag.
 */
package unnamed

import android.app.Activity
import android.media.MediaCodec
import android.view.View
import android.view.Window
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class EntryRegistry

class KindedContainer(@JvmField val kind: Int)

class EncodeOptions

class SegmentUri

class CodecCryptoInfo(@JvmField val frameworkCryptoInfo: MediaCodec.CryptoInfo)

class LookupEntry(@JvmField val key: String, @JvmField val value: String?)

interface EntryLookup {
    suspend fun lookup(keys: List<String>): List<LookupEntry>
}

open class KeyboardController(@JvmField val view: View)

class KeyboardControllerApi30(view: View) : KeyboardController(view)

open class InsetsControllerApi20(@JvmField val window: Window, @JvmField val keyboardHolder: ObjectHolder)

open class InsetsControllerApi26(window: Window, keyboardHolder: ObjectHolder) : InsetsControllerApi20(window, keyboardHolder)

open class InsetsControllerApi30(window: Window, keyboardHolder: ObjectHolder) : InsetsControllerApi26(window, keyboardHolder)

class InsetsControllerApi35(window: Window, keyboardHolder: ObjectHolder) : InsetsControllerApi30(window, keyboardHolder)

// Before API 31 the launch theme's window is the splash; installing switches to the application's theme.
open class SplashController(@JvmField val activity: Activity) {
    open fun install() {
        activity.setTheme(activity.applicationInfo.theme)
    }
}

class SplashControllerApi31(activity: Activity) : SplashController(activity) {
    override fun install() {
        super.install()
        activity.splashScreen.setOnExitAnimationListener { it.remove() }
    }
}

class WorkerThreadFactory(@JvmField val name: String, @JvmField val daemon: Boolean) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread {
        // The counter is incremented before use, so a factory named worker makes worker-1, then
        // worker-2, and so on.
        val thread = Thread(runnable, name + "-" + count.incrementAndGet())
        thread.isDaemon = daemon
        return thread
    }
}

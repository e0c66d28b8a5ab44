package unnamed

import android.content.pm.ActivityInfo
import com.iptvora.player.MainActivity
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
        shadowOf(app.packageManager).addOrUpdateActivity(launch)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(android.R.style.Theme_Material_NoActionBar, activity.themeResId)
    }
}

package android.gpswox.com.gpswoxclientv3

import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.map.MapFragment
import android.os.Looper
import gpsserver.GpsServer
import org.jetbrains.anko.ankoExecutor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lets the background loads finish and runs what they post to the main thread. */
fun settle() = repeat(5) {
    ankoExecutor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The README's start: the GPS server stand-in and MainActivity, then what the map shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        GpsServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val map = (activity.supportFragmentManager.fragments[0] as MapFragment).mGoogleMap
        println("The map (type ${map.mapType}, compass ${map.uiSettings.isCompassEnabled}), camera at ${map.cameraPosition}, shows:")
        (map.markers + map.polygons + map.polylines).forEach { println("  $it") }
        GpsServer.stop()
    }
}

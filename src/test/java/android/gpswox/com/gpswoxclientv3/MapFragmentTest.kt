/*
 * Drives MainActivity under Robolectric against GpsServer and checks what the map shows through
 * mGoogleMap's recorded markers, polygons, polylines and camera. Each test starts the server and
 * the activity, then settles so background loads and their posted results finish before the
 * fragment is read. Taps are played by calling the listeners the map kept. Tests that change
 * server data edit GpsServer.data, then refetch or advance the main looper past the five-second
 * reload.
 */
package android.gpswox.com.gpswoxclientv3

import android.gpswox.com.gpswoxclientv3.mainScreen.views.MainActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.views.map.MapFragment
import android.gpswox.com.gpswoxclientv3.utils.helpers.LocationHelper
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import gpsserver.GpsServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var fragment: MapFragment
    /**
     * A getter, so each use reads the fragment's current map.
     */
    private val map get() = fragment.mGoogleMap
    /**
     * Titles in the order the markers were added.
     */
    private val titles get() = map.markers.map { it.title }

    @Before
    fun start() {
        // Started first so any load made during setup finds it running.
        GpsServer.start()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Lets the posted getMapAsync callback and the first loads run before the map is read.
        settle()
        // The MapFragment that onCreate put in android.R.id.content.
        fragment = activity.supportFragmentManager.fragments[0] as MapFragment
    }

    @After
    fun stop() {
        GpsServer.stop()
    }

    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun label() = (view(R.id.tvMarkerName) as TextView).text.toString()
    private fun marker(title: String) = map.markers.first { it.title == title }
    /**
     * Plays a tap through the map's stored marker listener; !! fails the test if none was set.
     */
    private fun tap(title: String) = map.markerClick!!.onMarkerClick(marker(title)).also { settle() }
    /**
     * ids are 1-based positions in the devices array, so device(3) is the third entry; edits
     * through it are what the following reload is expected to serve.
     */
    private fun device(id: Int) = GpsServer.data["devices"].asJsonArray[id - 1].asJsonObject

    /** Clicks a button, then an item of the dialog that it opens. */
    private fun choose(button: Int, item: Int) {
        // The click is expected to reach the activity's observer through the view model, which
        // opens the dialog that ShadowDialog then finds.
        view(button).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
        settle()
    }

    @Test
    fun startReadiesTheMapAndBindsItsButtons() {
        // The map is expected to come up with the compass off and every button bound.
        assertFalse(map.uiSettings.isCompassEnabled)
        for (id in listOf(R.id.fabMapType, R.id.fabNavigationDrawer, R.id.fabNotificationsDrawer, R.id.fabPlus, R.id.fabMinus))
            assertTrue(view(id).hasOnClickListeners())
        val mapView = view(R.id.mapView) as MapView
        // MapView here records only its last lifecycle call in state, so each assert checks that
        // the fragment forwards that call.
        controller.pause()
        assertEquals("paused", mapView.state)
        controller.resume()
        assertEquals("resumed", mapView.state)
        controller.pause().stop().destroy()
        assertEquals("destroyed", mapView.state)
    }

    @Test
    fun activeDevicesWithAPositionShowAndTheCameraFitsThem() {
        // At the start two devices sit close enough to show as one cluster titled "2".
        assertEquals(listOf("Depot", "2", "Car"), titles)
        // The target is the centre of the bounds fitted around what is shown.
        assertEquals(54.7925, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(24.596, map.cameraPosition.target.longitude, 1e-9)
        // Zooming in to 16 splits the cluster into Truck and Van.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(54.7, 25.3), 16f))
        assertEquals(listOf("Depot", "Truck", "Van", "Car"), titles)
    }

    @Test
    fun clusterTapZoomsToTheNextWholeLevel() {
        // A cluster tap is expected to land on 9, so the fitted start zoom lies from 8 up to below
        // 9.
        tap("2")
        assertEquals(9f, map.cameraPosition.zoom)
    }

    @Test
    fun deviceTapLabelsItAndTheCloseButtonClearsIt() {
        // Sets Car's speed on the server copy and refetches, so its label has a speed to show.
        device(3).addProperty("speed", 80)
        fragment.sharedViewModel.fetchDevices()
        settle()
        tap("Car")
        assertEquals("Car (80 kph)", label())
        // A device tap centres the camera on it at zoom 16.
        assertEquals(CameraPosition(LatLng(54.898, 23.903), 16f), map.cameraPosition)
        tap("Van")
        assertEquals("Van (31 mph)", label())
        // Opening the notifications drawer is expected to clear the selection and hide the label
        // card.
        view(R.id.fabNotificationsDrawer).performClick()
        settle()
        assertNull(fragment.sharedViewModel.observeSelectedDevice().value)
        assertEquals(View.INVISIBLE, view(R.id.cvMarkerNameContainer).visibility)
    }

    @Test
    fun reloadMovesTheSelectedDevice() {
        tap("Car")
        device(3).addProperty("lat", 55.0)
        device(3).addProperty("speed", 90)
        // Advancing five seconds fires the reload Runnable, and settle lets that load and its
        // posts finish; the selected Car must follow to its new place and speed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        settle()
        assertEquals(LatLng(55.0, 23.903), map.cameraPosition.target)
        assertEquals("Car (90 kph)", label())
    }

    @Test
    fun deviceSwitchHidesAndShowsIt() {
        // Position 5 of the layer-and-device dialog switches Car off: the server copy records
        // active 0 and its marker goes.
        choose(R.id.fabNavigationDrawer, 5)
        assertEquals(0, device(3)["device_data"].asJsonObject["active"].asInt)
        assertFalse("Car" in titles)
        choose(R.id.fabNavigationDrawer, 7)
        assertTrue("Car" in titles)
    }

    @Test
    fun infoWindowTapShowsDirectionsAndEmptyMapTapClearsAll() {
        // Picks the first event up front so the empty-map tap later can be checked to remove its
        // marker.
        choose(R.id.fabNotificationsDrawer, 0)
        tap("Car")
        val car = marker("Car")
        car.showInfoWindow()
        assertEquals("Car", (car.infoWindow as TextView).text)
        // An info window tap on a selected device is expected to show the directions button.
        map.infoWindowClick!!.onInfoWindowClick(car)
        settle()
        assertEquals(View.VISIBLE, view(R.id.fabDirections).visibility)
        view(R.id.fabDirections).performClick()
        // The geo URI carries Car's position as both centre and query, with zoom 8.
        assertEquals("geo:54.898,23.903?q=54.898,23.903&z=8", shadowOf(activity).nextStartedActivity.data.toString())
        // An empty-map tap is expected to drop the event marker, the selection and the bottom
        // navigation.
        map.mapClick!!.onMapClick(LatLng(0.0, 0.0))
        settle()
        assertFalse("Truck: overspeed" in titles)
        assertNull(fragment.sharedViewModel.observeSelectedDevice().value)
        // !! also checks that the status was set, not just left null.
        assertFalse(fragment.sharedViewModel.observeBottomNavigationStatus().value!!)
        assertNotEquals(View.VISIBLE, view(R.id.fabDirections).visibility)
    }

    @Test
    fun zoomButtons() {
        val zoom = map.cameraPosition.zoom
        // Camera updates apply at once here, so each click shows in cameraPosition without
        // settling; two minus clicks end one below the start.
        view(R.id.fabPlus).performClick()
        assertEquals(zoom + 1, map.cameraPosition.zoom)
        view(R.id.fabMinus).performClick()
        view(R.id.fabMinus).performClick()
        assertEquals(zoom - 1, map.cameraPosition.zoom)
    }

    @Test
    fun mapTypeChoice() {
        // Position 4 stores 5 in getMapType; the map is expected to stay normal with a dark style
        // from a raw resource.
        choose(R.id.fabMapType, 4)
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)
        assertTrue(map.style!!.json.contains("#212121"))
        // Position 2 stores 3, expected to show as satellite.
        choose(R.id.fabMapType, 2)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
    }

    @Test
    fun activeGeofencesAreDrawnOnceAndTheirSwitchHidesThem() {
        fragment.sharedViewModel.fetchGeofences()
        settle()
        // Exactly one polygon: only active geofences are expected on the map, and the name marker
        // sits at the average of its points.
        assertEquals(1, map.polygons.size)
        assertEquals(LatLng(54.69, 25.28), marker("Depot").position)
        // Position 0 is the geofences switch; unset counts as on, so the first pick hides polygon
        // and name marker without removing them.
        choose(R.id.fabNavigationDrawer, 0)
        assertFalse(map.polygons[0].isVisible || marker("Depot").isVisible)
        choose(R.id.fabNavigationDrawer, 0)
        assertTrue(map.polygons[0].isVisible && marker("Depot").isVisible)
    }

    @Test
    fun poiSwitchShowsAndRemovesThem() {
        fragment.sharedViewModel.fetchUserPois()
        settle()
        // Position 1 turns points of interest on, since the switch starts unset; "Fuel" must show
        // once with its downloaded bitmap, "Lost pin" not at all.
        choose(R.id.fabNavigationDrawer, 1)
        assertEquals(1, titles.count { it == "Fuel" })
        assertNotNull(marker("Fuel").icon!!.bitmap)
        assertFalse("Lost pin" in titles)
        choose(R.id.fabNavigationDrawer, 1)
        assertFalse("Fuel" in titles)
    }

    @Test
    fun tailSwitchDrawsAndRemovesThem() {
        // Position 2 turns tails on.
        choose(R.id.fabNavigationDrawer, 2)
        val devices = fragment.sharedViewModel.observeDevicesListForMarkers().value!!
        // Setting the same list twice must still leave one polyline each, not duplicates.
        repeat(2) { fragment.sharedViewModel.setDevicesMarkersList(devices) }
        settle()
        // Point counts of the drawn tails; devices without a tail still get an empty polyline.
        assertEquals(listOf(3, 2, 0, 0), map.polylines.map { it.points.size })
        choose(R.id.fabNavigationDrawer, 2)
        assertTrue(map.polylines.isEmpty())
    }

    @Test
    fun pickedNotificationIsMarkedWithoutDirections() {
        // Picking an event marks it with a title holding a colon, at zoom 10 with its info window
        // open, and its info window tap gives no directions.
        choose(R.id.fabNotificationsDrawer, 0)
        val event = marker("Truck: overspeed")
        assertEquals(10f, map.cameraPosition.zoom)
        assertNotNull(event.infoWindow)
        map.infoWindowClick!!.onInfoWindowClick(event)
        assertNotEquals(View.VISIBLE, view(R.id.fabDirections).visibility)
        // The second pick is expected to leave no marker title with a colon.
        choose(R.id.fabNotificationsDrawer, 1)
        assertFalse(titles.any { it!!.contains(":") })
    }

    @Test
    fun failedLoadShowsItsMessage() {
        // With the server stopped the next load fails with a refused connection, and its message
        // is expected in a toast.
        GpsServer.stop()
        fragment.sharedViewModel.fetchDevices()
        settle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"))
    }

    @Test
    fun coordinatesParse() {
        // An integer lng parses as 2.0.
        assertEquals(LatLng(1.5, 2.0), LocationHelper.getLatLngFromCoordinates("{\"lat\":1.5,\"lng\":2}"))
        // Free text, a missing lng, an array and null each give null rather than throwing.
        for (text in listOf("somewhere", "{\"lat\":1.5}", "[]", null)) assertNull(LocationHelper.getLatLngFromCoordinates(text))
        assertEquals(listOf(LatLng(1.0, 2.0), LatLng(3.0, 4.0)), LocationHelper.parseCoordinatesJson("[{\"lat\":1,\"lng\":2},{\"lat\":3,\"lng\":4}]"))
    }
}

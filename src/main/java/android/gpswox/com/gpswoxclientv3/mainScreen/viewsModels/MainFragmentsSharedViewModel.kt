/*
 * Holds the LiveData that the activity and map screen share, and loads the server's JSON into
 * them. Every load goes through load, which reads server_url plus a path on an Anko background
 * thread, parses it with Gson into the given class and hands it to a callback that posts the
 * result; any exception is posted to errorMessage instead. Devices reload themselves on the main
 * looper every five seconds until onCleared, while geofences, points of interest and events load
 * only when asked. The getters hand out the MutableLiveData itself, so callers may set values
 * directly.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels

import android.app.Application
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import java.net.URL

/** The state that the activity and its fragments share, and the GPS server's data. */
class MainFragmentsSharedViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Joined by plain concatenation with request paths and with point of interest icon paths, so
     * any separator must come from this string or the path.
     */
    private val server = application.getString(R.string.server_url)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance, so removeCallbacks can find and drop the pending reload.
     */
    private val reloadDevices = Runnable { fetchDevices() }
    private val mapType = MutableLiveData<Int>()
    private val navigationButtonClick = MutableLiveData<Int>()
    /**
     * The device the user picked; selectedDeviceNewInfo gets the copy with the same id from each
     * reload.
     */
    private val selectedDevice = MutableLiveData<Device?>()
    private val selectedDeviceNewInfo = MutableLiveData<Device>()
    /**
     * Both get the same list on each reload; setDevicesMarkersList replaces only the markers list.
     */
    private val devicesListForMarkers = MutableLiveData<List<Device>>()
    private val devicesCallResult = MutableLiveData<List<Device>>()
    /**
     * The device as the server returns it after setDeviceActive.
     */
    private val deviceActive = MutableLiveData<Device?>()
    private val geofences = MutableLiveData<List<Geofence>>()
    /**
     * The three layer switches stay null until first set; the activity reads a null geofences
     * switch as on.
     */
    private val geofencesStatus = MutableLiveData<Boolean>()
    private val poisList = MutableLiveData<List<MapIcon>>()
    private val poisStatus = MutableLiveData<Boolean>()
    private val tailsStatus = MutableLiveData<Boolean>()
    private val bottomNavigationStatus = MutableLiveData<Boolean>()
    private val selectedEvent = MutableLiveData<Event?>()
    private val events = MutableLiveData<List<Event>>()
    private val errorMessage = MutableLiveData<String>()

    fun getMapType() = mapType
    fun getNavigationButtonClick() = navigationButtonClick
    /**
     * The setters use value, so they must run on the main thread; load callbacks use postValue
     * because they run in the background.
     */
    fun setOnNavigationButtonClick(id: Int) { navigationButtonClick.value = id }
    fun observeSelectedDevice() = selectedDevice
    fun setSelectedDevice(device: Device?) { selectedDevice.value = device }
    fun observeSelectedDeviceNewInfo() = selectedDeviceNewInfo
    fun observeDevicesListForMarkers() = devicesListForMarkers
    fun setDevicesMarkersList(list: List<Device>) { devicesListForMarkers.value = list }
    fun getDevicesCallResult() = devicesCallResult
    fun getDeviceActive() = deviceActive
    fun geofences() = geofences
    fun geofencesStatus() = geofencesStatus
    fun observePoisList() = poisList
    fun observePoisStatus() = poisStatus
    fun observeTailStatus() = tailsStatus
    /**
     * Returns the same LiveData as observeTailStatus.
     */
    fun tailsStatus() = tailsStatus
    fun observeBottomNavigationStatus() = bottomNavigationStatus
    fun showBottomNavigation(show: Boolean) { bottomNavigationStatus.value = show }
    fun getSelectedEvent() = selectedEvent
    fun setNotificationClick(event: Event?) { selectedEvent.value = event }
    fun observeEvents() = events
    fun errorMessage() = errorMessage

    /** Loads the devices now and again every five seconds while this view model lives. */
    fun fetchDevices() {
        // Drops a pending reload before queuing the next, so an outside call to fetchDevices keeps
        // one five-second chain instead of starting a second.
        handler.removeCallbacks(reloadDevices)
        // Queued before the load runs, so reloads keep their pace even when a load fails or is
        // slow.
        handler.postDelayed(reloadDevices, 5000)
        load("devices", Array<Device>::class.java) { devices ->
            val list = devices.toList()
            devicesListForMarkers.postValue(list)
            devicesCallResult.postValue(list)
            // Looks up the selected id in the fresh array; when found, that new copy goes to
            // selectedDeviceNewInfo, otherwise nothing is posted.
            selectedDevice.value?.let { selected -> devices.find { it.id == selected.id }?.let(selectedDeviceNewInfo::postValue) }
        }
    }

    fun fetchGeofences() = load("geofences", Array<Geofence>::class.java) { geofences.postValue(it.toList()) }

    /**
     * Icons download one by one on the background thread before the list is posted, so the list
     * appears only once every icon has loaded, and one failing download sends the whole load to
     * errorMessage with no pois posted.
     */
    fun fetchUserPois() = load("pois", Array<MapIcon>::class.java) { pois ->
        for (poi in pois) poi.icon?.let {
            poi.iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeStream(URL(server + it).openStream()))
        }
        poisList.postValue(pois.toList())
    }

    fun fetchEvents() = load("events", Array<Event>::class.java) { events.postValue(it.toList()) }

    /** Asks the server to switch the device on or off, and hands on its fresh copy. */
    fun setDeviceActive(device: Device, active: Boolean) =
        load("devices/${device.id}/active?active=${if (active) 1 else 0}", Device::class.java) { deviceActive.postValue(it) }

    /**
     * The callback runs on the doAsync background thread, which is why results are posted rather
     * than set.
     */
    private fun <T> load(path: String, type: Class<T>, loaded: (T) -> Unit) = doAsync {
        try {
            // A body that Gson can't read as type throws here and ends in the catch just as a
            // network failure does.
            loaded(Gson().fromJson(URL(server + path).readText(), type))
        } catch (e: Exception) {
            // Also catches exceptions thrown by the callback; posts the message, or the
            // exception's text when it has none.
            errorMessage.postValue(e.message ?: e.toString())
        }
    }

    /**
     * Drops only the pending reload; a load already running still posts its result.
     */
    override fun onCleared() = handler.removeCallbacks(reloadDevices)
}

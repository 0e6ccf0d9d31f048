/*
 * Hosts a Google MapView and draws the tracked devices as clustered markers, with optional tails,
 * active geofences with text labels, user points of interest and one marker for a selected
 * notification event. Once the map is ready, observers are attached to an activity-scoped shared
 * view model, and then geofences and devices are fetched; every later change to the map is driven
 * by LiveData emissions. Drawn objects that have to be removed later are kept in a fragment-scoped
 * view model (POI markers, geofences) or in fields here (notification marker, tail polylines). The
 * code relies on onActivityCreated having set sharedViewModel before onMapReady runs, and on
 * mGoogleMap being assigned in onMapReady before any observer touches it.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views.map

import android.content.Intent
import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MapFragmentViewModel
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.geofences.FinalGeofence
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.gpswox.com.gpswoxclientv3.models.geofences.GeofenceWithText
import android.gpswox.com.gpswoxclientv3.models.notifications.Event
import android.gpswox.com.gpswoxclientv3.models.poi.userPois.MapIcon
import android.gpswox.com.gpswoxclientv3.utils.adapters.MapInfoViewAdapter
import android.gpswox.com.gpswoxclientv3.utils.helpers.LocationHelper
import android.gpswox.com.gpswoxclientv3.utils.map.MarkerObjectRender
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import kotlinx.android.synthetic.main.fragment_map.*
import kotlinx.android.synthetic.main.fragment_map.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import kotlin.math.floor

/**
 * Forwards lifecycle calls to its MapView, handles taps on empty map areas and redraws map content
 * whenever shared LiveData changes.
 */
class MapFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMapClickListener {

    /**
     * Set in onMapReady; setMapType does nothing until it is true.
     */
    private var isMapReady: Boolean = false
    private lateinit var rootView: View
    private var mMapView: MapView? = null
    /**
     * Cleared after the first automatic camera fit, so later device lists do not move the camera
     * again.
     */
    private var firstAutoZoom: Boolean = true
    /**
     * Created on the first device list emission and reused for every later one.
     */
    private var clusterManager: ClusterManager<Device>?=null
    lateinit var sharedViewModel: MainFragmentsSharedViewModel
    lateinit var mGoogleMap: GoogleMap
    /**
     * Active devices from the latest marker list; showTail reads it when tails are switched on.
     */
    private var deviceList: List<Device> = arrayListOf()
    lateinit var mapFragmentViewModel: MapFragmentViewModel
    private var notificationMarker: Marker? = null
    private var notificationMarkerPosition: LatLng? = null
    /**
     * Read when asynchronously built tails arrive, so switching tails off in the meantime stops
     * them from being drawn.
     */
    internal var showTail = false
    /**
     * MapView needs its host's lifecycle calls forwarded to it; onResume is called right away so
     * the map renders, and getMapAsync leads to onMapReady later.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_map, container, false)
        mMapView = rootView.findViewById(R.id.mapView) as MapView
        mMapView?.onCreate(savedInstanceState)
        mMapView?.onResume()
        mMapView?.getMapAsync(this)
        // These click handlers read sharedViewModel only when a button is tapped, by which point
        // onActivityCreated has set it.
        setNavigationButtonsClicksListeners()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
    }

    override fun onPause() {
        mMapView?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        mMapView?.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    /**
     * Each button sends its own view id to the shared view model, which decides what the click
     * means.
     */
    private fun setNavigationButtonsClicksListeners() {
        rootView.fabMapType.setOnClickListener {
            sharedViewModel.setOnNavigationButtonClick(fabMapType.id)
        }
        rootView.fabNavigationDrawer.setOnClickListener {
            sharedViewModel.setOnNavigationButtonClick(fabNavigationDrawer.id)
        }
        rootView.fabNotificationsDrawer.setOnClickListener {
            sharedViewModel.setOnNavigationButtonClick(fabNotificationsDrawer.id)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so every fragment of that activity gets the same instance.
        sharedViewModel = ViewModelProviders.of(activity!!).get(MainFragmentsSharedViewModel::class.java)
        mapFragmentViewModel = ViewModelProviders.of(this).get(MapFragmentViewModel::class.java)
    }

    /**
     * Listeners and the info window adapter are set first, then observers are attached, and only
     * then are geofences and devices fetched, so the fetched lists reach observers that are
     * already in place.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        isMapReady = true
        mGoogleMap = googleMap
        mGoogleMap.setMaxZoomPreference(20.06471f)
        mGoogleMap.uiSettings.isCompassEnabled = false
        mGoogleMap.setOnMapClickListener(this)
        prepareMapControls(mGoogleMap)
        mGoogleMap.setInfoWindowAdapter(MapInfoViewAdapter(context))
        mGoogleMap.uiSettings.isMapToolbarEnabled = false
        // Markers tagged with an Event (notification markers) do nothing here; any other marker,
        // such as a geofence label, shows the directions button for its position.
        mGoogleMap.setOnInfoWindowClickListener {
            it.let {marker->
                when(marker.tag){
                    is Event-> return@let
                    else ->{
                        val position = marker.position
                        showDirectionButton(position)
                    }
                }
            }
        }
        setObservers()
        fetchData()
    }

    private fun openAddress(postion: LatLng) {
        // For example, position (54.1, 25.3) gives "geo:54.1,25.3?q=54.1,25.3&z=8".
        val strUri = "geo:" + postion.latitude + "," + postion.longitude + "?q=" + postion.latitude + "," + postion.longitude + "&z=8"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(strUri))
        // Limits the intent to the Google Maps app package.
        intent.setPackage("com.google.android.apps.maps")
        startActivity(intent)
    }
    /**
     * Each call replaces the click listener, so the button always opens the position chosen most
     * recently.
     */
    private fun showDirectionButton(position: LatLng) {
        rootView.fabDirections.show()
        rootView.fabDirections.setOnClickListener {
            openAddress(position)
        }
    }

    private fun fetchData() {
        sharedViewModel.fetchGeofences()
        sharedViewModel.fetchDevices()
    }

    /**
     * A tap on an empty map area clears the notification marker, the device selection, the
     * selected event and the bottom panel.
     */
    override fun onMapClick(latLng: LatLng) {
        hideNotificationMarker()
        sharedViewModel.showBottomNavigation(false)
        sharedViewModel.setSelectedDevice(null)
        sharedViewModel.setNotificationClick(null)
        hideDirectionsButton()
    }

    internal fun hideDirectionsButton(){
        rootView.fabDirections.hide()
    }

    private fun setObservers() {
        sharedViewModel.getMapType().observe(viewLifecycleOwner, Observer {
            setMapType(it)
        })

        setNotificationClickObserver()
        setGeofencesObserver()
        setErrorMessageObserver()
        setGeofencesObserver()
        setGeofenceWithTextObserver()
        setGeofencesVisabilityObserver()
        setDevicesObserver()
        setMarkersObserver()
        setOnDeviceSelectObserver()
        setNotifButtonStateObserver()
        setPoisObserver()
        setTailObserver()
        // POIs are requested only after their observer is attached.
        sharedViewModel.fetchUserPois()
    }

    /**
     * An empty list is ignored, so markers already drawn and the existing status observer stay as
     * they are.
     */
    private fun setPoisObserver() {
        sharedViewModel.observePoisList().observe(viewLifecycleOwner, Observer {
            it?.let {mapIconList->
                if(mapIconList.size > 0)
                setPoisStatusObserver(mapIconList)
            }
        })
    }

    /**
     * True draws tails from the current deviceList, and false removes every tail.
     */
    private fun setTailObserver() {
        sharedViewModel.observeTailStatus().observe(viewLifecycleOwner, Observer {
            if(it)
                showTail()
            else
                hideTails()
        })
    }

    private fun setPoisStatusObserver(
        mapIconList: List<MapIcon>
    ) {
        // Each list emission replaces the status observer of the previous list.
        sharedViewModel.observePoisStatus().removeObservers(viewLifecycleOwner)
        // mapIconList is captured here, so each later status change shows or hides exactly this
        // list.
        sharedViewModel.observePoisStatus().observe(viewLifecycleOwner, Observer {
            if(it){
                showPois(mapIconList)
            }
            else{
                hidePois()
            }

        })
    }

    private fun hideTails() {
        showTail = false
        preparePolylineTails(null)
    }
    /**
     * showTail has to be set before preparePolylineTails, because the asynchronous result checks
     * it.
     */
    private fun showTail() {
        showTail = true
        preparePolylineTails(deviceList)

    }

    /**
     * Removes every POI marker stored in the fragment view model and resets the stored list, so a
     * repeated hide call has nothing left to remove.
     */
    private fun hidePois() {
        for (marker in mapFragmentViewModel.getPoisMarkerList()) {
            marker.remove()
        }
        mapFragmentViewModel.setPoisMarkersList(arrayListOf())
    }

    private fun showPois(mapIconsList: List<MapIcon>) {
        // Clearing first keeps repeated true emissions from stacking duplicate markers.
        hidePois()
        val poisMarkers = ArrayList<Marker>()
        for (mapIcon in mapIconsList) {
            // Icons whose coordinates the helper cannot turn into a LatLng are skipped.
            val latLngFromCoordinates = LocationHelper.getLatLngFromCoordinates(mapIcon.coordinates) ?: continue
            val marker = mGoogleMap.addMarker(MarkerOptions().title(mapIcon.name).position(latLngFromCoordinates).icon(mapIcon.iconBitmapDescriptor))
            marker?.let {
                poisMarkers.add(it)
            }
        }
        mapFragmentViewModel.setPoisMarkersList(poisMarkers)
    }

    /**
     * While the bottom panel is shown, the notifications button turns into a close button that
     * clears the selection and hides the panel; once hidden, the icon and the original click
     * behaviour are restored.
     */
    private fun setNotifButtonStateObserver() {
        sharedViewModel.observeBottomNavigationStatus().observe(this, Observer {
            if(it){
                requireView().fabNotificationsDrawer.setImageResource(R.drawable.ic_close_black)
                // Replaces the listener set in setNavigationButtonsClicksListeners for as long as
                // the panel is open.
                requireView().fabNotificationsDrawer.setOnClickListener {
                    sharedViewModel.setSelectedDevice(null)
                    sharedViewModel.showBottomNavigation(false)
                }
                hideDirectionsButton()
            }
            else {
                hideMarkerName()
                requireView().fabNotificationsDrawer.setImageResource(R.drawable.ic_notifications_primary)
                requireView().fabNotificationsDrawer.setOnClickListener {
                    sharedViewModel.setOnNavigationButtonClick(requireView().fabNotificationsDrawer.id)
                }
            }
        })
    }

    /**
     * Selecting a device opens the bottom panel, shows its name and speed, and centres the camera
     * on it at zoom 16; clearing the selection hides the label.
     */
    private fun setOnDeviceSelectObserver() {
        sharedViewModel.observeSelectedDevice().observe(viewLifecycleOwner, Observer {
            hideDirectionsButton()
            if(it != null){
                Log.i("MapFragment","setOnDeviceSelectObserver speed: "  +it.speed)
                sharedViewModel.showBottomNavigation(true)
                showMarkerNameAndSpeed(it.name, it.speed, it.unit_of_distance)
                zoomIn(LatLng(it.lat, it.lng))
            }
            else hideMarkerName()
        })
    }

    /**
     * Each device list emission resets the clusters, redraws tails for active devices, adds
     * devices to clusters, re-clusters and rewires the click handlers, and on the first usable
     * list fits the camera.
     */
    private fun setMarkersObserver() {
        sharedViewModel.observeDevicesListForMarkers().observe(viewLifecycleOwner, Observer {mList->
            if(clusterManager==null){
                clusterManager = ClusterManager(context, mGoogleMap)
            }else{
                clusterManager!!.clearItems()
            }
                // A new renderer is attached on every emission, bound to the current cluster
                // manager.
                clusterManager!!.renderer =
                    MarkerObjectRender(context, mGoogleMap, clusterManager!!)
                clusterManager!!.clearItems()
        
                // The cluster manager needs camera idle events to re-cluster after zooming, and
                // marker clicks so it can dispatch cluster and item clicks.
                mGoogleMap.setOnCameraIdleListener(clusterManager)
                mGoogleMap.setOnMarkerClickListener(clusterManager)
            // Only devices whose device_data.active equals 1 are kept: with active values 1, 0 and
            // a missing device_data, only the first device remains.
            mList.filter { it.device_data?.active == 1}.toMutableList().let{ activeDevices ->
                deviceList = activeDevices
                preparePolylineTails(activeDevices)
            }
           // A latitude of exactly 0.0 counts as no position; longitude is not checked at this
           // step.
           deviceList.filter { it.lat!=0.0 }.toMutableList().let {list->
               clusterManager?.addItems(list)
           }
            clusterManager?.cluster()


                // Zooms one level deeper, rounded down: zoom 7.4 becomes floor(8.4) = 8.0,
                // animated over 300 ms; returning true consumes the click.
                clusterManager?.setOnClusterClickListener { cluster ->
                   cluster.position?.let {
                       mGoogleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(it, floor(mGoogleMap.cameraPosition.zoom + 1)),300,null)
                    }
                    return@setOnClusterClickListener true
                }
    
                // Tapping a single device marker selects it, and the selection observer then zooms
                // to it.
                clusterManager?.setOnClusterItemClickListener {
                   sharedViewModel.setSelectedDevice(it)
                    return@setOnClusterItemClickListener true
                }

             // The automatic fit uses only devices whose latitude and longitude are both non-zero;
             // if none qualify, firstAutoZoom stays true so a later list can still trigger the
             // fit.
             deviceList.filter  {
                 (it.lng!=0.0) &&  (it.lat!=0.0) }.let {nonZerodevices ->
                 when {
                    nonZerodevices.isNotEmpty() -> {
                        if (nonZerodevices.isNotEmpty()) {

                            // Several devices get a bounds fit, and a single device is centred at
                            // zoom 8.
                            if (nonZerodevices.size > 1) {
                                if (firstAutoZoom) {
                                    val builder = LatLngBounds.Builder()
                                    nonZerodevices.forEach {

                                            builder.include(it.getPosition()) }
                                    val bounds = builder.build()
                                    val width = resources.displayMetrics.widthPixels
                                    val height = resources.displayMetrics.heightPixels
                                    // Padding is 10% of the screen width, for example 108 px on a
                                    // 1080 px wide screen.
                                    val padding = (width * 0.10).toInt()
                                    // The explicit width and height are the screen's pixel size,
                                    // not the map view's measured size.
                                    val cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
                                    mGoogleMap.animateCamera(cu)
                                    firstAutoZoom = false
                                }
                            } else {
                                if (firstAutoZoom) {
                                    val device = nonZerodevices[0]
                                    val cu: CameraUpdate = CameraUpdateFactory.newLatLngZoom(device.getPosition(), 8.0f)
                                    mGoogleMap.animateCamera(cu)
                                    firstAutoZoom = false
                                }
                            }
                        }
                    }
                }
            }
        })

        // Fresh data for the selected device recentres the camera and refreshes the label, but
        // only when a device with id above 0 is selected.
        sharedViewModel.observeSelectedDeviceNewInfo().observe(viewLifecycleOwner, Observer {
            sharedViewModel.observeSelectedDevice().value?.let { currentSelectedDevice ->
                if (currentSelectedDevice.id > 0) {
                    zoomIn(LatLng(it.lat, it.lng))
                    showMarkerNameAndSpeed(it.name,it.speed,it.unit_of_distance)
                }
            }
        })

        // An updated device replaces the entry with the same id in the marker list, and pushing
        // the list back makes the marker observer above redraw.
        sharedViewModel.getDeviceActive().observe(viewLifecycleOwner, Observer {device->
            device?.let {

                sharedViewModel.observeDevicesListForMarkers().value?.let {devicesList->
                    var currentDevice = devicesList.find { it.id == device.id }
                    // With list [A(1), B(2)] and incoming B'(2) the result is [A, B'], so the
                    // updated device moves to the end; a device with no match is simply appended.
                    val updatedDevicesList = devicesList.minus(currentDevice).plus(device).filterNotNull().toMutableList()
                    sharedViewModel.setDevicesMarkersList(updatedDevicesList)

                }

            }
        })
    }

    /**
     * With name "Truck", speed 42 and unit "km", the label reads "Truck (42 " + kph string + ")";
     * any unit other than "km" uses the mph string; a missing or zero speed shows only the name; a
     * blank name leaves the label unchanged and hidden.
     */
    private fun showMarkerNameAndSpeed(name: String?, speed: Int?, unit_of_distance: String?) {
        if(name!=null && name.isNotBlank()){
            if(speed!=null && speed > 0 && unit_of_distance!=null && unit_of_distance.isNotBlank()){
                if(unit_of_distance == "km"){
                    requireView().tvMarkerName.text = name +" (" + speed + " " + getString(R.string.kph)+")"

                }
                else{
                    requireView().tvMarkerName.text = name +" (" + speed + " " + getString(R.string.mph)+")"
                }
            }else{
                requireView().tvMarkerName.text = name
            }
            requireView().cvMarkerNameContainer.visibility = View.VISIBLE

        }

    }

    private fun hideMarkerName() {
        // INVISIBLE keeps the container's layout space while hiding it.
        requireView().cvMarkerNameContainer.visibility = View.INVISIBLE
    }

    /**
     * Old tails are removed at once on the main thread; the new polyline options are then built in
     * the background and drawn only if the result is still wanted.
     */
    private fun preparePolylineTails(devicesList: List<Device>?) {
//        first remove old tails if any
        if(previosDevicesList.size > 0){
            // Each device here had its polyline added by an earlier call.
            previosDevicesList.forEach {
                it.polyline?.let {polyline->
                    polyline.remove()
                }
            }
            previosDevicesList.clear()
        }
        // tails are built off the main thread and drawn only while tails are switched on, and
        // only for the latest call
        val request = ++tailsRequest
        doAsync {
            // A null list, as sent by hideTails, builds nothing, so only the removal above takes
            // effect.
            val tailsOptions = devicesList?.map { device -> device to LocationHelper.getTailPolylineOptions(device) }
            uiThread {
                // showTail is read when the result arrives, not when the work was queued. A
                // hideTails call or a newer list in between therefore stops these tails from
                // being drawn.
                if (showTail && tailsOptions != null && request == tailsRequest) {
                    for ((device, options) in tailsOptions) {
                        // The polyline is kept on the device, and the device is recorded, so the
                        // next call can remove it.
                        device.polyline = mGoogleMap.addPolyline(options)
                        previosDevicesList.add(device)
                    }
                }
            }
        }
    }
    /**
     * Devices whose tail polyline is currently on the map.
     */
    internal var previosDevicesList : MutableList<Device> = arrayListOf()
    private var tailsRequest = 0

    private fun setDevicesObserver() {
        sharedViewModel.getDevicesCallResult().observe(viewLifecycleOwner, Observer {

        })
    }

    /**
     * Switches drawn geofence polygons and their labels together; nothing happens before any
     * geofences have been drawn.
     */
    private fun setGeofencesVisabilityObserver() {
        sharedViewModel.geofencesStatus().observe(viewLifecycleOwner, Observer {
            mapFragmentViewModel.getGeofencesFinalList()?.let { geofencesFinalList ->
                for (geofence in geofencesFinalList) {
                    geofence.actualGeofence.isVisible = it
                    geofence.actualPolygonText.isVisible = it

                }
            }
        })
        sharedViewModel.tailsStatus().observe(viewLifecycleOwner, Observer {

        })
    }

    /**
     * Turns each prepared geofence into a polygon and a text marker on the map, taking visibility
     * from the current geofence status or defaulting to visible when no status has been set yet.
     */
    private fun setGeofenceWithTextObserver() {
        mapFragmentViewModel.getGeofencesWithText().observe(this, Observer { geofencesWithTextList ->
            val geofencesFinalList: ArrayList<FinalGeofence> = arrayListOf()
            for (geofence in geofencesWithTextList) {
//                if there are at least 3 points
                if (geofence.polygone.points.size > 2) {
                    val polygon = mGoogleMap.addPolygon(geofence.polygone)
                        val textMarker = mGoogleMap.addMarker(geofence.markerAsText)
                    // The geofence tag is not an Event, so clicking this label's info window shows
                    // the directions button.
                    textMarker?.tag = geofence
                    val finalGeofence = FinalGeofence(polygon, textMarker!!)
                    val status = sharedViewModel.geofencesStatus().value
                    if (status != null) {
                        finalGeofence.actualGeofence.isVisible = status
                        finalGeofence.actualPolygonText.isVisible = status
                    } else {
                        finalGeofence.actualGeofence.isVisible = true
                        finalGeofence.actualPolygonText.isVisible = true
                    }

                    geofencesFinalList.add(finalGeofence)
                    // The same growing list instance is stored after each geofence is added.
                    mapFragmentViewModel.setGeofencesList(geofencesFinalList)
                }
            }
        })
    }

    private fun setErrorMessageObserver() {
        sharedViewModel.errorMessage().observe(viewLifecycleOwner, Observer {
            Toast.makeText(requireActivity(), it, Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * Geofences are prepared only while none have been drawn; once the final list exists, later
     * emissions pass an empty list on, so nothing is drawn twice.
     */
    private fun setGeofencesObserver() {
        sharedViewModel.geofences().observe(viewLifecycleOwner, Observer {geofencesFetchedList->
            val geofenceWithTextList: ArrayList<GeofenceWithText> = arrayListOf()
            for (geofence in geofencesFetchedList) {
                if (geofencesFetchedList != null) {
                    if (mapFragmentViewModel.getGeofencesFinalList() == null) {
                        // Only active geofences (active equals 1) with non-empty coordinates are
                        // prepared.
                        if(geofence.coordinates != null && geofence.coordinates != "")
                            geofence.active?.let {
                            if(it==1)
                                geofenceWithTextList.add(prepareGeofences(geofence))
                        }

                    }
                }
            }
            mapFragmentViewModel.setGeofencesWithTextList(geofenceWithTextList)
        })
    }

    private fun prepareGeofences(gef: Geofence): GeofenceWithText {
        // The caller has already checked that coordinates is non-null and not empty.
        val list = LocationHelper.parseCoordinatesJson(gef.coordinates!!)
        val polygonTextMarkerOptions = LocationHelper.getPolygonTextMarkerOptions(gef, list)
        val polygonOptions = LocationHelper.getPolygonOptions(gef, list)
        return GeofenceWithText(polygonOptions, polygonTextMarkerOptions)

    }

    /**
     * Every emission removes the previous notification marker; a marker is then added only when
     * the event has both coordinates present and non-zero.
     */
    private fun setNotificationClickObserver() {
        sharedViewModel.getSelectedEvent().observe(viewLifecycleOwner, Observer {selectedEvent->
            hideDirectionsButton()
            hideNotificationMarker()

            selectedEvent?.let {event->
                val lat = event.latitude?.toDouble()
                val lon = event.longitude?.toDouble()
                val message = event.name
                if(lat!=null && lon!=null && lat!=0.0 && lon !=0.0){
                    notificationMarkerPosition = LatLng(lat, lon)
                    val locationIcon = BitmapDescriptorFactory.fromResource(R.drawable.test_marker)
                    val markerOptions = MarkerOptions()
                    notificationMarker =
                            mGoogleMap.addMarker(markerOptions.position(notificationMarkerPosition!!).title(message).snippet(message).icon(locationIcon))
                    // The Event tag makes the info window click handler ignore this marker.
                    notificationMarker!!.tag = event
                    // Uses the marker overload, which zooms to level 10 and then opens the info
                    // window.
                    zoomIn(notificationMarker!!)
                }
            }
        })
    }

    /**
     * Also hides the directions button, since it may point at the marker being removed.
     */
    private fun hideNotificationMarker() {
        hideDirectionsButton()
        notificationMarker?.let {
            it.hideInfoWindow()
            it.remove()
        }
    }

    private fun zoomIn(latLng: LatLng) {
        // Devices are shown at zoom 16.
        val cu: CameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16.0f)
        mGoogleMap.animateCamera(cu)
    }

    /**
     * The info window opens only after the animation finishes; if the animation is cancelled,
     * onCancel does nothing and the window stays closed.
     */
    private fun zoomIn(marker: Marker) {
                val cu: CameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.position, 10.0f)
                mGoogleMap.animateCamera(
                    cu,
                    object : GoogleMap.CancelableCallback {
                        override fun onFinish() {
                            marker.showInfoWindow()
                        }

                        override fun onCancel() {
                        }
                    }
                )
    }

    private fun zoomOut(latLng: LatLng) {
        // Centres on the given point at zoom 15.
        val cu: CameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15.0f)
        mGoogleMap.animateCamera(cu)
    }

    companion object {
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }

    /**
     * Each button moves the camera one zoom level in or out from the current level.
     */
    private fun prepareMapControls(googleMap: GoogleMap) {
        requireView().fabPlus.setOnClickListener {
            googleMap.animateCamera(CameraUpdateFactory.zoomIn())
        }
        requireView().fabMinus.setOnClickListener {
            googleMap.animateCamera(CameraUpdateFactory.zoomOut())
        }
    }

    /**
     * Values 1 and 5 both select the normal map, with the normal and dark raw styles respectively;
     * 2, 3 and 4 select hybrid, satellite and terrain; any other value, or a map that is not
     * ready, leaves the map unchanged.
     */
    private fun setMapType(mapType: Int?) {
        if (isMapReady) {

            when (mapType) {
                1 -> {
                    mGoogleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                    mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this.context!!, R.raw.normal_map_style));

                }
                2 -> {
                    mGoogleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
                3 -> {
                    mGoogleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
                4 -> {
                    mGoogleMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
                }
                5 -> {
                    mGoogleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                    mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this.context!!, R.raw.dark_map_style));

                }
            }
        }
    }
}

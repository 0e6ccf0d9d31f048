// Stand-in for the Google Maps SDK (play-services-maps), which needs the phone's Google Play services
// and renders the map: this one keeps what is drawn on it, applies camera updates at once, keeps the
// listeners it is given so that a caller can play a user's tap, and logs what it draws.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.maps.model.*
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

/** Web Mercator y of a latitude, 0 at the top of the world and 1 at its bottom. */
internal fun mercatorY(latitude: Double): Double {
    val phi = latitude * PI / 180
    return (1 - ln(tan(phi) + 1 / kotlin.math.cos(phi)) / PI) / 2
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class MapView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val map = GoogleMap()
    /** The last lifecycle call that the view was given. */
    var state = ""
        private set
    fun onCreate(savedInstanceState: Bundle?) { state = "created" }
    fun onResume() { state = "resumed" }
    fun onPause() { state = "paused" }
    fun onDestroy() { state = "destroyed" }
    /**
     * Empty here; the real MapView passes the call on to its map.
     */
    fun onLowMemory() {}
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class CameraUpdate(internal val move: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom) }
    fun zoomIn() = CameraUpdate { CameraPosition(it.target, it.zoom + 1) }
    fun zoomOut() = CameraUpdate { CameraPosition(it.target, it.zoom - 1) }
    /** The largest zoom at which the bounds fit the view less its padding (256 px a world at zoom 0). */
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) = CameraUpdate {
        val across = (bounds.northeast.longitude - bounds.southwest.longitude) / 360
        val down = abs(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude))
        val zoom = min(log2((width - 2 * padding) / 256.0 / across), log2((height - 2 * padding) / 256.0 / down))
        CameraPosition(bounds.center, zoom.toFloat())
    }
}

class GoogleMap {
    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }

    fun interface OnMapClickListener { fun onMapClick(latLng: LatLng) }
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    fun interface OnInfoWindowClickListener { fun onInfoWindowClick(marker: Marker) }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    interface InfoWindowAdapter { fun getInfoWindow(marker: Marker): View? }
    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }
    class UiSettings {
        var isCompassEnabled = true
        var isMapToolbarEnabled = true
    }

    val uiSettings = UiSettings()
    val markers = mutableListOf<Marker>()
    val polygons = mutableListOf<Polygon>()
    val polylines = mutableListOf<Polyline>()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    var mapType = MAP_TYPE_NORMAL
    var style: MapStyleOptions? = null
        private set
    private var maxZoom = 21f
    var mapClick: OnMapClickListener? = null
        private set
    var markerClick: OnMarkerClickListener? = null
        private set
    var infoWindowClick: OnInfoWindowClickListener? = null
        private set
    var infoWindowAdapter: InfoWindowAdapter? = null
        private set
    private var cameraIdle: OnCameraIdleListener? = null

    fun setMaxZoomPreference(zoom: Float) { maxZoom = zoom }
    /**
     * Returns nothing here; the real setMapStyle returns whether the style was applied.
     */
    fun setMapStyle(options: MapStyleOptions) { style = options }
    fun setOnMapClickListener(listener: OnMapClickListener) { mapClick = listener }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClick = listener }
    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener) { infoWindowClick = listener }
    fun setInfoWindowAdapter(adapter: InfoWindowAdapter) { infoWindowAdapter = adapter }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { cameraIdle = listener }

    fun addMarker(options: MarkerOptions): Marker? = draw(Marker(this, options), markers)
    fun addPolygon(options: PolygonOptions) = draw(Polygon(options.points, options.fillColor), polygons)
    fun addPolyline(options: PolylineOptions) = draw(Polyline(this, options.points), polylines)

    private fun <T> draw(shape: T, shapes: MutableList<T>): T {
        Log.i("GoogleMap", "draws $shape")
        return shape.also { shapes += it }
    }

    fun animateCamera(update: CameraUpdate, callback: CancelableCallback? = null) = animateCamera(update, 0, callback)

    /**
     * durationMs is ignored and the move applies at once, with OnCameraIdleListener and onFinish
     * called before returning; the real GoogleMap animates over the duration and calls them later.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
        cameraPosition = update.move(cameraPosition).let { it.copy(zoom = it.zoom.coerceIn(2f, maxZoom)) }
        Log.i("GoogleMap", "camera at $cameraPosition")
        cameraIdle?.onCameraIdle()
        callback?.onFinish()
    }
}

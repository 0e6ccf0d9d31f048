// Stand-in for the Google Maps SDK's model classes (play-services-maps): what the map stand-in draws.
package com.google.android.gms.maps.model

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.google.android.gms.maps.GoogleMap

/**
 * No range handling here; the real LatLng clamps latitude to -90..90 and wraps longitude into
 * -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    /**
     * A plain average; the real getCenter handles bounds that cross the 180th meridian.
     */
    val center get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(point: LatLng) = apply { points += point }
        fun build() = LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
    }
}

class BitmapDescriptor(val resourceId: Int = 0, val bitmap: Bitmap? = null)

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap = bitmap)
}

class MapStyleOptions(val json: String) {
    companion object {
        fun loadRawResourceStyle(context: Context, resourceId: Int) =
            MapStyleOptions(context.resources.openRawResource(resourceId).bufferedReader().readText())
    }
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(text: String?) = apply { title = text }
    fun snippet(text: String?) = apply { snippet = text }
    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }
}

class Marker(private val map: GoogleMap, options: MarkerOptions) {
    val position = options.position
    val title = options.title
    val snippet = options.snippet
    val icon = options.icon
    var tag: Any? = null
    var isVisible = true
    /** The window that the map's InfoWindowAdapter gave on the last showInfoWindow, while it is open. */
    var infoWindow: View? = null
        private set
    fun showInfoWindow() { infoWindow = map.infoWindowAdapter?.getInfoWindow(this) }
    fun hideInfoWindow() { infoWindow = null }
    fun remove() { map.markers -= this }
    override fun toString() = "marker '$title' at $position"
}

class PolygonOptions {
    val points = mutableListOf<LatLng>()
    var fillColor = 0
        private set
    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
    fun fillColor(color: Int) = apply { fillColor = color }
}

class Polygon(val points: List<LatLng>, val fillColor: Int) {
    var isVisible = true
    override fun toString() = "polygon of ${points.size} points, fill #%08x".format(fillColor)
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
}

class Polyline(private val map: GoogleMap, val points: List<LatLng>) {
    fun remove() { map.polylines -= this }
    override fun toString() = "polyline $points"
}

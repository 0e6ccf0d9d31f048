/*
 * Turns the server's coordinate JSON into LatLng points with Gson's JsonParser and builds map
 * options from them. Geofence options use the same points twice: as the polygon outline and,
 * averaged, as the spot for a marker showing the name. Tails are built straight from a device's
 * point list.
 */
package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.gpswox.com.gpswoxclientv3.models.devices.Device
import android.gpswox.com.gpswoxclientv3.models.geofences.Geofence
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.JsonElement
import com.google.gson.JsonParser

object LocationHelper {

    /** {"lat":54.68,"lng":25.27} gives its point; text that does not parse gives null. */
    fun getLatLngFromCoordinates(coordinates: String?): LatLng? =
        try { toLatLng(JsonParser.parseString(coordinates)) } catch (e: RuntimeException) { null }

    /** [{"lat":54.68,"lng":25.27}, ...] gives the geofence's points. */
    fun parseCoordinatesJson(coordinates: String) = JsonParser.parseString(coordinates).asJsonArray.map(::toLatLng)

    /**
     * Throws when the element is not an object or lacks lat or lng, since it["lat"] is then null;
     * getLatLngFromCoordinates turns that into null, parseCoordinatesJson lets it through.
     */
    private fun toLatLng(point: JsonElement) = point.asJsonObject.let { LatLng(it["lat"].asDouble, it["lng"].asDouble) }

    /**
     * Keeps the colour's RGB and forces alpha 0x40, so the default #1565C0 fills as 0x401565C0,
     * about a quarter opaque; colour text that Color.parseColor can't read throws.
     */
    fun getPolygonOptions(geofence: Geofence, points: List<LatLng>): PolygonOptions =
        PolygonOptions().addAll(points).fillColor(Color.parseColor(geofence.polygon_color ?: "#1565C0") and 0xFFFFFF or 0x40000000)

    /** The geofence's name, drawn as the icon of a marker at the middle of its points. */
    fun getPolygonTextMarkerOptions(geofence: Geofence, points: List<LatLng>): MarkerOptions {
        val name = geofence.name.orEmpty()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 32f }
        // The +1 keeps the width above zero for an empty name, which createBitmap would reject.
        val bitmap = Bitmap.createBitmap(paint.measureText(name).toInt() + 1, 40, Bitmap.Config.ARGB_8888)
        // Baseline 32 with 32 px text leaves the 8 px below for descenders.
        Canvas(bitmap).drawText(name, 0f, 32f, paint)
        // A plain average of the vertices, e.g. (54.68, 25.27) and (54.70, 25.29) give (54.69,
        // 25.28); an empty list gives NaN.
        val middle = LatLng(points.map { it.latitude }.average(), points.map { it.longitude }.average())
        return MarkerOptions().position(middle).title(name).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
    }

    /**
     * A missing tail gives a polyline with no points.
     */
    fun getTailPolylineOptions(device: Device): PolylineOptions = PolylineOptions().addAll(device.tail.orEmpty())
}

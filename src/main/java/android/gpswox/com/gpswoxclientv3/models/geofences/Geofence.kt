/*
 * Geofence models: the server's record, the options built from it, and the drawn polygon paired
 * with its name marker.
 */
package android.gpswox.com.gpswoxclientv3.models.geofences

import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions

// coordinates is JSON text: [{"lat":54.68,"lng":25.27}, ...]
class Geofence(val name: String? = null, val active: Int? = null, val coordinates: String? = null, val polygon_color: String? = null)

/**
 * Options not yet drawn; FinalGeofence holds what GoogleMap returned for them, which can be hidden
 * later.
 */
class GeofenceWithText(val polygone: PolygonOptions, val markerAsText: MarkerOptions)

class FinalGeofence(val actualGeofence: Polygon, val actualPolygonText: Marker)

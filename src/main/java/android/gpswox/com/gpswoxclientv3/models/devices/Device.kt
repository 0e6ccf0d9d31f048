package android.gpswox.com.gpswoxclientv3.models.devices

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.maps.android.clustering.ClusterItem

class Device(
    val id: Int = 0,
    val name: String? = null,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val speed: Int? = null,
    val unit_of_distance: String? = null,
    val device_data: DeviceData? = null,
    val tail: List<LatLng>? = null
) : ClusterItem {
    // The tail drawn for this device; it lives only while the app runs.
    @Transient var polyline: Polyline? = null

    override fun getPosition() = LatLng(lat, lng)
}

class DeviceData(val active: Int? = null)

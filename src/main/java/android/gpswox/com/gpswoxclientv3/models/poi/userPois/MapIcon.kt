package android.gpswox.com.gpswoxclientv3.models.poi.userPois

import com.google.android.gms.maps.model.BitmapDescriptor

// coordinates is JSON text: {"lat":54.68,"lng":25.27}; icon is the icon's path on the server.
class MapIcon(val name: String? = null, val coordinates: String? = null, val icon: String? = null) {
    @Transient var iconBitmapDescriptor: BitmapDescriptor? = null
}

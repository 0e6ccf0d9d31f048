// Stand-in for maps-utils' clustering (android-maps-utils), which runs only on the real maps SDK:
// grid clustering at the camera's zoom, and marker taps routed to the cluster and item listeners.
package com.google.maps.android.clustering

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.mercatorY
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import kotlin.math.floor
import kotlin.math.pow

interface ClusterItem {
    fun getPosition(): LatLng
}

class Cluster<T : ClusterItem>(val items: List<T>) {
    val position = LatLng(items.map { it.getPosition().latitude }.average(), items.map { it.getPosition().longitude }.average())
}

class ClusterManager<T : ClusterItem>(context: Context?, private val map: GoogleMap) :
    GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    fun interface OnClusterClickListener<T : ClusterItem> { fun onClusterClick(cluster: Cluster<T>): Boolean }
    fun interface OnClusterItemClickListener<T : ClusterItem> { fun onClusterItemClick(item: T): Boolean }

    private val items = mutableListOf<T>()
    private var clusterClick: OnClusterClickListener<T>? = null
    private var itemClick: OnClusterItemClickListener<T>? = null
    /** A new renderer takes the place of the old one, whose markers leave the map. */
    var renderer: DefaultClusterRenderer<T>? = null
        set(value) {
            field?.render(emptyList())
            field = value
        }

    fun setOnClusterClickListener(listener: OnClusterClickListener<T>) { clusterClick = listener }
    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<T>) { itemClick = listener }
    fun clearItems() = items.clear()
    fun addItems(newItems: Collection<T>) { items += newItems }

    /** Items that fall in one square of 100 px at the camera's zoom (256 px a world at zoom 0) form a cluster. */
    fun cluster() {
        val squares = 256 * 2.0.pow(map.cameraPosition.zoom.toDouble()) / 100
        renderer?.render(items.groupBy {
            floor((it.getPosition().longitude + 180) / 360 * squares) to floor(mercatorY(it.getPosition().latitude) * squares)
        }.values.map { Cluster(it) })
    }

    override fun onCameraIdle() = cluster()

    override fun onMarkerClick(marker: Marker): Boolean {
        val cluster = renderer?.clusterOf(marker) ?: return false
        return if (cluster.items.size == 1) itemClick?.onClusterItemClick(cluster.items[0]) ?: false
        else clusterClick?.onClusterClick(cluster) ?: false
    }
}

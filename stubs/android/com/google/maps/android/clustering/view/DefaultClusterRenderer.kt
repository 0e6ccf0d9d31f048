// Stand-in for maps-utils' DefaultClusterRenderer (android-maps-utils): one marker a cluster, titled
// with its size, or an item's own marker when the cluster holds one item.
package com.google.maps.android.clustering.view

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager

open class DefaultClusterRenderer<T : ClusterItem>(context: Context?, private val map: GoogleMap, clusterManager: ClusterManager<T>) {
    private val markers = mutableMapOf<Marker, Cluster<T>>()

    protected open fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions) {}

    internal fun render(clusters: List<Cluster<T>>) {
        markers.keys.forEach { it.remove() }
        markers.clear()
        for (cluster in clusters) {
            val options = MarkerOptions().position(cluster.position)
            // Two items already form a cluster marker here, whereas the library's renderer by
            // default clusters only from four items upward.
            if (cluster.items.size == 1) onBeforeClusterItemRendered(cluster.items[0], options)
            else options.title("${cluster.items.size}")
            map.addMarker(options)?.let { markers[it] = cluster }
        }
    }

    internal fun clusterOf(marker: Marker) = markers[marker]
}

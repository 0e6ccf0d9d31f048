/*
 * Renders each clustered Device as a marker titled with the device's name, leaving icons and
 * clusters to DefaultClusterRenderer.
 */
package android.gpswox.com.gpswoxclientv3.utils.map

import android.content.Context
import android.gpswox.com.gpswoxclientv3.models.devices.Device
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class MarkerObjectRender(context: Context?, map: GoogleMap, clusterManager: ClusterManager<Device>) :
    DefaultClusterRenderer<Device>(context, map, clusterManager) {

    /**
     * Only the title is set; a null name leaves the marker untitled.
     */
    override fun onBeforeClusterItemRendered(item: Device, markerOptions: MarkerOptions) {
        markerOptions.title(item.name)
    }
}

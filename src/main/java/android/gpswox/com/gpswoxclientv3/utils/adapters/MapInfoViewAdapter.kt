package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/** An info window with the marker's title and, when it says more, its snippet. */
class MapInfoViewAdapter(private val context: Context?) : GoogleMap.InfoWindowAdapter {
    override fun getInfoWindow(marker: Marker): View = TextView(context).apply {
        text = listOfNotNull(marker.title, marker.snippet).distinct().joinToString("\n")
        setBackgroundColor(Color.WHITE)
        setPadding(16, 16, 16, 16)
    }
}

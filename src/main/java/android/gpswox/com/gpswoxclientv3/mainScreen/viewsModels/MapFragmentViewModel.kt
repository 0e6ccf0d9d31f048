/*
 * Keeps the map objects drawn for points of interest and geofences in a ViewModel, so they stay at
 * hand to hide or remove later.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels

import android.gpswox.com.gpswoxclientv3.models.geofences.FinalGeofence
import android.gpswox.com.gpswoxclientv3.models.geofences.GeofenceWithText
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.Marker

class MapFragmentViewModel : ViewModel() {
    /**
     * Plain fields, not LiveData: setting them notifies nobody.
     */
    private var poisMarkerList: List<Marker> = arrayListOf()
    private var geofencesFinalList: List<FinalGeofence>? = null
    /**
     * The only observable value here; its setter uses value, so it must be called on the main
     * thread.
     */
    private val geofencesWithText = MutableLiveData<List<GeofenceWithText>>()

    fun getPoisMarkerList() = poisMarkerList
    fun setPoisMarkersList(list: List<Marker>) { poisMarkerList = list }

    /** null until the geofences are drawn. */
    fun getGeofencesFinalList() = geofencesFinalList
    fun setGeofencesList(list: List<FinalGeofence>) { geofencesFinalList = list }

    fun getGeofencesWithText(): LiveData<List<GeofenceWithText>> = geofencesWithText
    fun setGeofencesWithTextList(list: List<GeofenceWithText>) { geofencesWithText.value = list }
}

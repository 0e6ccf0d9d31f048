/*
 * Puts the map fragment on screen and answers the navigation button ids that arrive through
 * MainFragmentsSharedViewModel by opening dialogs. A picked map type, a flipped layer or device
 * switch and a picked event all go back as values set on that view model, so the activity keeps no
 * state besides the view model reference. The events dialog is opened by the events LiveData, not
 * by the button, so it appears only after fetchEvents has loaded a list.
 */
package android.gpswox.com.gpswoxclientv3.mainScreen.views

import android.gpswox.com.gpswoxclientv3.R
import android.gpswox.com.gpswoxclientv3.mainScreen.views.map.MapFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

/** Shows the map and opens what its navigation buttons ask for. */
class MainActivity : AppCompatActivity() {
    /**
     * Taken from ViewModelProviders.of(this), so the activity's fragments that ask for it with the
     * activity get this same instance and its LiveData.
     */
    private lateinit var sharedViewModel: MainFragmentsSharedViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedViewModel = ViewModelProviders.of(this).get(MainFragmentsSharedViewModel::class.java)
        // Only on a first start: after recreation the fragment manager restores the MapFragment
        // itself, and replacing it again would throw the restored one away.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, MapFragment.newInstance()).commit()
        // With the activity as owner, ids are delivered only while it is at least started.
        sharedViewModel.getNavigationButtonClick().observe(this, Observer {
            when (it) {
                // The stored value is the picked position plus one, so the first entry of
                // map_types gives 1, and position 4 gives 5.
                R.id.fabMapType -> AlertDialog.Builder(this)
                    .setItems(R.array.map_types) { _, which -> sharedViewModel.getMapType().value = which + 1 }.show()
                R.id.fabNavigationDrawer -> showNavigationMenu()
                // Only starts the load; the dialog opens from the events observer below once the
                // list arrives, and never if the load fails.
                R.id.fabNotificationsDrawer -> sharedViewModel.fetchEvents()
            }
        })
        // Each new events list opens a dialog, and a pick selects the event at that position in
        // the same list; a null name shows as an empty row.
        sharedViewModel.observeEvents().observe(this, Observer { events ->
            AlertDialog.Builder(this).setItems(events.map { it.name.orEmpty() }.toTypedArray()) { _, which ->
                sharedViewModel.setNotificationClick(events[which])
            }.show()
        })
    }

    /** Switches for the geofences (on until set), the points of interest, the tails, then each device. */
    private fun showNavigationMenu() {
        // Reads the last posted list directly; before the first device load ends it is null, and
        // only the layer switches show.
        val devices = sharedViewModel.observeDevicesListForMarkers().value.orEmpty()
        // The first entries of map_layers must line up with this order, since a clicked position
        // below layers.size indexes this list.
        val layers = listOf(sharedViewModel.geofencesStatus(), sharedViewModel.observePoisStatus(), sharedViewModel.tailsStatus())
        val names = resources.getStringArray(R.array.map_layers).toList() + devices.map { it.name.orEmpty() }
        // A layer not yet set counts as on only at index 0, the geofences; a device is checked
        // only when device_data.active is exactly 1, so a missing device_data shows as off.
        val checked = layers.mapIndexed { i, status -> status.value ?: (i == 0) } + devices.map { it.device_data?.active == 1 }
        // Each checkbox change acts at once: layer positions set that layer's LiveData, later ones
        // call setDeviceActive with the device at position minus layers.size, e.g. position 5 with
        // three layers gives devices[2].
        AlertDialog.Builder(this).setMultiChoiceItems(names.toTypedArray(), checked.toBooleanArray()) { _, which, isChecked ->
            if (which < layers.size) layers[which].value = isChecked
            else sharedViewModel.setDeviceActive(devices[which - layers.size], isChecked)
        }.show()
    }
}

/*
 * Turns Wi-Fi and Bluetooth on/off status into a flow: each collection sends an immediate
 * snapshot, re-reads both radios whenever the system broadcasts a state change for either one, and
 * suppresses snapshots equal to the previous one.
 */
package dev.mesh.chat.features.mesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import dev.mesh.chat.features.chat.RadioState
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Tracks whether Wi-Fi and Bluetooth are enabled.
 */
class RadioMonitor(context: Context) {

    private val app = context.applicationContext

    /**
     * Each collector registers its own receiver, and the first snapshot is sent before
     * registration so a value arrives even if no broadcast ever does.
     */
    val states: Flow<RadioState> = callbackFlow {
        trySend(current())
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                trySend(current())
            }
        }
        val filter = IntentFilter().apply {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Suspends until the collector cancels, then unregisters the receiver.
        awaitClose { app.unregisterReceiver(receiver) }
    }.distinctUntilChanged()

    private fun current(): RadioState {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val btManager = app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // A missing system service or adapter reads as off, since null never equals true.
        return RadioState(
            wifiOn = wifi?.isWifiEnabled == true,
            bluetoothOn = btManager?.adapter?.isEnabled == true,
        )
    }
}

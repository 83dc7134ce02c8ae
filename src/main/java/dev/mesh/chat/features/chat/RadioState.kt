package dev.mesh.chat.features.chat

/** On/off state of the two radios the mesh transport needs. */
data class RadioState(val wifiOn: Boolean, val bluetoothOn: Boolean) {
    /**
     * Either radio alone is enough; false only when both are off.
     */
    val anyOn: Boolean get() = wifiOn || bluetoothOn
}

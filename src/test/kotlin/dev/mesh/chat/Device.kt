package dev.mesh.chat

import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import dev.mesh.chat.features.mesh.NearbyTransport
import dev.mesh.core.ChatMessage
import dev.mesh.core.Identity
import dev.mesh.core.LinkSender
import dev.mesh.core.MeshListener
import dev.mesh.core.MeshNode
import kotlinx.coroutines.MainScope
import org.robolectric.Shadows.shadowOf

/** A second device in one run: the project's NearbyTransport and MeshNode on a new identity. */
class Device(context: Context, name: String, maxLinks: Int = 5) {
    val messages = mutableListOf<ChatMessage>()
    private lateinit var transport: NearbyTransport
    val node = MeshNode(
        Identity.generate(),
        name,
        LinkSender { linkId, data -> transport.send(linkId, data) },
        object : MeshListener {
            override fun onMessage(message: ChatMessage) { messages += message }
        },
    )

    init {
        val callbacks = object : NearbyTransport.Callbacks {
            override fun onLinkUp(linkId: String) = node.onLinkUp(linkId)
            override fun onLinkDown(linkId: String) = node.onLinkDown(linkId)
            override fun onData(linkId: String, data: ByteArray) = node.onReceive(linkId, data)
            override fun onError(message: String) = error(message)
        }
        transport = NearbyTransport(context, node.id.hex, MainScope(), callbacks, maxLinks)
        transport.start()
    }

    fun stop() = transport.stop()
}

/** Runs what the main looper holds: the stand-in's callbacks and the Task listeners. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Sets the radios as the settings would, without the broadcast that tells the app of it. */
@Suppress("DEPRECATION")
fun setRadios(context: Context, wifi: Boolean, bluetooth: Boolean) {
    context.getSystemService(WifiManager::class.java)!!.setWifiEnabled(wifi)
    shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(bluetooth)
}

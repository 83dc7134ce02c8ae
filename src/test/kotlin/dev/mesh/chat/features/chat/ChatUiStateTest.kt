/*
 * Tests reduceChatState, which turns permission, radio, transport, message and target inputs into
 * one ChatUiState. reduce fixes the own name, a single peer Bob and one link, so each case varies
 * only the inputs it is about.
 */
package dev.mesh.chat.features.chat

import dev.mesh.core.ChatMessage
import dev.mesh.core.PeerId
import dev.mesh.core.PeerInfo
import dev.mesh.core.TransportState
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatUiStateTest {
    private val me = PeerId.parseOrNull("a".repeat(32))!!
    private val bob = PeerId.parseOrNull("b".repeat(32))!!
    /**
     * Bluetooth alone counts as radios on.
     */
    private val on = RadioState(wifiOn = false, bluetoothOn = true)

    private fun reduce(
        permission: PermissionStatus = PermissionStatus.GRANTED,
        radios: RadioState = on,
        transport: TransportState = TransportState.Running,
        messages: List<ChatMessage> = emptyList(),
        target: PeerId? = null,
    ) = reduceChatState(permission, radios, transport, "Я", messages, listOf(PeerInfo(bob, "Боб", 0, true, false)), 1, target)

    @Test
    fun permissionsComeFirstThenRadiosThenTheTransport() {
        // An UNKNOWN permission outranks a failed transport and yields Starting.
        assertEquals(ChatUiState.Starting, reduce(PermissionStatus.UNKNOWN, transport = TransportState.Failed("x")))
        // A permanent denial is reported ahead of both radios being off.
        assertEquals(ChatUiState.PermissionRequired(true), reduce(PermissionStatus.PERMANENTLY_DENIED, RadioState(false, false)))
        assertEquals(ChatUiState.RadiosOff, reduce(radios = RadioState(false, false), transport = TransportState.Failed("x")))
        assertEquals(ChatUiState.Failure("x"), reduce(transport = TransportState.Failed("x")))
        assertEquals(ChatUiState.Starting, reduce(transport = TransportState.Stopped))
    }

    @Test
    fun eachViewShowsItsOwnMessagesAndAMissingTargetFallsBackToBroadcast() {
        fun message(text: String, from: PeerId, to: PeerId?, outgoing: Boolean) = ChatMessage(text, from, "", to, text, 0, outgoing)
        val all = listOf(
            message("room", bob, null, false),
            message("to bob", me, bob, true),
            message("from bob", bob, me, false),
            message("to carol", me, PeerId.parseOrNull("c".repeat(32)), true),
        )
        val thread = reduce(messages = all, target = bob) as ChatUiState.Ready
        // Bob's thread keeps both directions between me and Bob and drops both the room message
        // and the one to Carol.
        assertEquals(listOf("to bob", "from bob"), thread.messages.map { it.text })
        // me is not in the peer list, so selecting it falls back to broadcast, with a null target
        // and only the room message.
        val gone = reduce(messages = all, target = me) as ChatUiState.Ready
        assertEquals(null to listOf("room"), gone.target to gone.messages.map { it.text })
    }
}

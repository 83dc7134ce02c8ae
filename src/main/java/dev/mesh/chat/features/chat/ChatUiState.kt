package dev.mesh.chat.features.chat

import dev.mesh.core.ChatMessage
import dev.mesh.core.PeerId
import dev.mesh.core.PeerInfo
import dev.mesh.core.TransportState

/** Everything the chat screen can render. */
sealed interface ChatUiState {
    /**
     * Shown while permission is still unknown and also while the transport is stopped.
     */
    data object Starting : ChatUiState
    /**
     * True only for PERMANENTLY_DENIED.
     */
    data class PermissionRequired(val permanentlyDenied: Boolean) : ChatUiState {
        val message: String get() = if (permanentlyDenied) {
            "Доступ к устройствам рядом запрещён. Разрешите его в настройках приложения."
        } else {
            "Чтобы найти устройства рядом, нужен доступ к Bluetooth, Wi-Fi и местоположению."
        }
    }
    data object RadiosOff : ChatUiState
    data class Failure(val message: String) : ChatUiState
    data class Ready(
        val ownName: String,
        val messages: List<ChatMessage>,
        val peers: List<PeerInfo>,
        val directLinks: Int,
        /** The selected peer, or null for broadcast. */
        val target: PeerInfo?,
    ) : ChatUiState
}

/** Pure reduction from raw inputs to what the screen renders. */
fun reduceChatState(
    permission: PermissionStatus,
    radios: RadioState,
    transport: TransportState,
    ownName: String,
    messages: List<ChatMessage>,
    peers: List<PeerInfo>,
    directLinks: Int,
    targetId: PeerId?,
): ChatUiState = when {
    // Order: permissions first, then radios, then engine problems; only Ready shows a live conversation.
    permission == PermissionStatus.UNKNOWN -> ChatUiState.Starting
    permission == PermissionStatus.DENIED -> ChatUiState.PermissionRequired(permanentlyDenied = false)
    permission == PermissionStatus.PERMANENTLY_DENIED ->
        ChatUiState.PermissionRequired(permanentlyDenied = true)
    !radios.anyOn -> ChatUiState.RadiosOff
    transport is TransportState.Failed -> ChatUiState.Failure(transport.message)
    // Stopped is shown as Starting; every other non-failed transport state yields Ready.
    transport is TransportState.Stopped -> ChatUiState.Starting
    else -> {
        // A selected peer missing from peers resolves to null, so the view falls back to
        // broadcast.
        val target = targetId?.let { id -> peers.firstOrNull { it.id == id } }
        ChatUiState.Ready(
            ownName = ownName,
            messages = visibleMessages(messages, target?.id),
            peers = peers,
            directLinks = directLinks,
            target = target,
        )
    }
}

/** Messages belonging to the current view: the broadcast room, or one private thread. */
fun visibleMessages(all: List<ChatMessage>, target: PeerId?): List<ChatMessage> = if (target == null) {
    all.filter { it.to == null }
} else {
    // Outgoing messages match the thread by recipient, incoming ones by sender; broadcasts never
    // appear here.
    all.filter { it.to != null && if (it.outgoing) it.to == target else it.from == target }
}

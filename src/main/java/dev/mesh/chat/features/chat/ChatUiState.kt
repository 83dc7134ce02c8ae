package dev.mesh.chat.features.chat

import dev.mesh.core.ChatMessage
import dev.mesh.core.PeerInfo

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

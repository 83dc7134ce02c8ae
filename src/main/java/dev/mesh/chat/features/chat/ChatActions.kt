package dev.mesh.chat.features.chat

import dev.mesh.core.PeerId

/** All user intents of the chat screen. */
data class ChatActions(
    val onSend: (String) -> Unit,
    val onSelectTarget: (PeerId?) -> Unit,
    val onRename: (String) -> Unit,
    val onRequestPermissions: () -> Unit,
    val onOpenAppSettings: () -> Unit,
    val onOpenRadioSettings: () -> Unit,
    val onRetry: () -> Unit,
)

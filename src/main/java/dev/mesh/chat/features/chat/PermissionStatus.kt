package dev.mesh.chat.features.chat

/** Permission state the chat host feeds in. */
enum class PermissionStatus { UNKNOWN, GRANTED, DENIED, PERMANENTLY_DENIED }

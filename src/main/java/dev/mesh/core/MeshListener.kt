package dev.mesh.core

/** Callbacks from the node. */
interface MeshListener {
    /**
     * Empty default bodies let a listener override only the callbacks it needs.
     */
    fun onMessage(message: ChatMessage) {}
    fun onPeersChanged() {}
}

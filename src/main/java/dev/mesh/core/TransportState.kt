package dev.mesh.core

/** What the mesh transport is doing. */
sealed interface TransportState {
    /** Not started, or stopped; shown as starting. */
    data object Stopped : TransportState

    /** Advertising and discovering. */
    data object Running : TransportState

    data class Failed(val message: String) : TransportState
}

package dev.mesh.core

/** Counters of rejected and relayed packets. */
data class MeshStats(
    val malformed: Int,
    val badSignature: Int,
    val duplicates: Int,
    val stale: Int,
    val rateLimited: Int,
    val unreadable: Int,
    val relayed: Int,
)

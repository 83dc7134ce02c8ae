package dev.mesh.core

/** Why a send was rejected. */
enum class RejectReason { EMPTY, TOO_LONG, UNKNOWN_PEER, SELF }

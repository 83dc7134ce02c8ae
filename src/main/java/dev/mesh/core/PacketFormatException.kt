package dev.mesh.core

/** Thrown when inbound bytes are not a well-formed packet. */
class PacketFormatException(message: String) : Exception(message)

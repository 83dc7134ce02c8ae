package dev.mesh.chat.features.mesh

import android.content.Context
import dev.mesh.core.Identity
import java.io.File

/** Keeps this device's identity and chosen display name in the app's private storage. */
class IdentityStorage(context: Context) {
    private val identityFile = File(context.filesDir, "identity.bin")
    private val nameFile = File(context.filesDir, "name.txt")

    /** The stored identity; a new one is stored when the record is missing or unreadable. */
    fun loadIdentity(): Identity =
        identityFile.takeIf { it.exists() }?.let { Identity.deserialize(it.readBytes()) }
            ?: Identity.generate().also { identityFile.writeBytes(it.serialize()) }

    var name: String
        get() = if (nameFile.exists()) nameFile.readText() else ""
        set(value) = nameFile.writeText(value)
}

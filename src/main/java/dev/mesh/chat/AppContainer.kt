/*
 * Creates the app-wide radio monitor and mesh repository once, handing the repository identity
 * storage and a shared coroutine scope.
 */
package dev.mesh.chat

import android.app.Application
import dev.mesh.chat.features.mesh.IdentityStorage
import dev.mesh.chat.features.mesh.MeshRepository
import dev.mesh.chat.features.mesh.RadioMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Holds the app-scoped instances and their dependencies. */
class AppContainer(app: Application) {
    /**
     * SupervisorJob stops one failing child coroutine from cancelling its siblings in this scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val radioMonitor = RadioMonitor(app)
    val meshRepository = MeshRepository(app, IdentityStorage(app), appScope)
}

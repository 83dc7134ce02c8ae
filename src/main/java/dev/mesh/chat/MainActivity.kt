/*
 * Hosts the Compose chat screen and connects its view model to the platform. UI actions either
 * call view model methods directly or start intents and the permission request, and the launcher
 * callback sorts the result into a PermissionStatus for the view model. onStart rechecks
 * permissions and reports foreground, and onStop reports background, so the view model learns of
 * permission changes made while the activity was hidden.
 */
package dev.mesh.chat

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.mesh.chat.core.MeshPermissions
import dev.mesh.chat.features.chat.ChatActions
import dev.mesh.chat.features.chat.ChatScreen
import dev.mesh.chat.features.chat.ChatViewModel
import dev.mesh.chat.features.chat.PermissionStatus

class MainActivity : ComponentActivity() {
    /**
     * Runs lazily on first access, after MeshApp.onCreate has set the container.
     */
    private val viewModel: ChatViewModel by viewModels {
        val c = (application as MeshApp).container
        ChatViewModel.Factory(c.meshRepository, c.radioMonitor.states)
    }

    /**
     * Registered at construction because launchers must be registered before the activity is
     * started.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val status = when {
            // Example: {A=true, B=false} gives PERMANENTLY_DENIED if B's rationale is false and
            // DENIED if it is true; an empty map counts as GRANTED because all() on an empty
            // collection is true.
            results.values.all { it } -> PermissionStatus.GRANTED
            // A false rationale for a denied permission means the system will no longer show the
            // prompt, so only settings can grant it. A granted one never shows a rationale.
            results.any { (permission, granted) -> !granted && !shouldShowRequestPermissionRationale(permission) } ->
                PermissionStatus.PERMANENTLY_DENIED
            else -> PermissionStatus.DENIED
        }
        viewModel.onPermission(status)
    }

    /**
     * Recomputed from the running SDK level on each access.
     */
    private val permissions: Array<String>
        get() = MeshPermissions.required(Build.VERSION.SDK_INT).toTypedArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                // Rebuilt on each recomposition; remember keeps the method references stable,
                // while the permission and settings lambdas are new each time.
                val actions = ChatActions(
                    onSend = remember(viewModel) { viewModel::send },
                    onSelectTarget = remember(viewModel) { viewModel::selectTarget },
                    onRename = remember(viewModel) { viewModel::rename },
                    onRequestPermissions = { permissionLauncher.launch(permissions) },
                    onOpenAppSettings = {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null),
                            ),
                        )
                    },
                    onOpenRadioSettings = {
                        startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                    },
                    onRetry = remember(viewModel) { viewModel::retry },
                )
                ChatScreen(state, viewModel.events, actions)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // A permission revoked in settings while the activity was stopped is reported through
        // onPermissionLost.
        val granted = permissions.all { ContextCompat.checkSelfPermission(this, it) ==
            PackageManager.PERMISSION_GRANTED }
        if (granted) viewModel.onPermission(PermissionStatus.GRANTED)
        else viewModel.onPermissionLost()
        viewModel.onForeground(true)
    }

    override fun onStop() {
        // Sent before super.onStop, the reverse of onStart's order.
        viewModel.onForeground(false)
        super.onStop()
    }
}

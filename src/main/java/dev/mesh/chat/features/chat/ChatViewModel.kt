/*
 * Backs the chat screen by merging permission, radio, foreground and repository flows into one
 * ChatUiState through reduceChatState. A separate collector started in init starts the repository
 * only while permission is granted, a radio is on and the screen is in the foreground, and stops
 * it otherwise. Sending reads the current target and turns a rejected send into a one-shot Notice
 * event rather than a state change.
 */
package dev.mesh.chat.features.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dev.mesh.chat.features.mesh.MeshRepository
import dev.mesh.core.ChatMessage
import dev.mesh.core.PeerId
import dev.mesh.core.PeerInfo
import dev.mesh.core.RejectReason
import dev.mesh.core.SendResult
import dev.mesh.core.TransportState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ChatViewModel(
    private val repo: MeshRepository,
    radios: Flow<RadioState>,
) : ViewModel() {

    private val permission = MutableStateFlow(PermissionStatus.UNKNOWN)
    private val foreground = MutableStateFlow(false)
    /**
     * Null means no peer is selected, so send goes to everyone.
     */
    private val targetId = MutableStateFlow<PeerId?>(null)

    /**
     * Events are not replayed, so a Notice emitted while nothing collects events is lost.
     */
    private val _events = MutableSharedFlow<ChatEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<ChatEvent> = _events.asSharedFlow()

    /**
     * Eagerly keeps this running with no screen subscribed, so the start/stop collector still sees
     * radio changes. The initial both-off value keeps the repository stopped until radios report
     * otherwise.
     */
    private val radioState: StateFlow<RadioState> =
        radios.stateIn(viewModelScope, SharingStarted.Eagerly, RadioState(false, false))

    // Bundles the repository's mesh flows into a single value for the UI state combine.
    private data class MeshInputs(
        val transport: TransportState,
        val name: String,
        val messages: List<ChatMessage>,
        val peers: List<PeerInfo>,
        val directLinks: Int,
    )

    /**
     * Emits only after all five repository flows have each produced a value, then again whenever
     * any of them changes.
     */
    private val meshInputs: Flow<MeshInputs> =
        combine(repo.state, repo.ownName, repo.messages, repo.peers, repo.directLinks) { transport, name, messages, peers, directLinks ->
            MeshInputs(transport, name, messages, peers, directLinks)
        }

    /**
     * Shows Starting until the first combined value arrives, and keeps upstream collection alive
     * for five seconds after the last subscriber leaves.
     */
    val uiState: StateFlow<ChatUiState> =
        combine(
            permission,
            radioState,
            meshInputs,
            targetId,
        ) { perm, radio, mesh, id ->
            reduceChatState(
                permission = perm,
                radios = radio,
                transport = mesh.transport,
                ownName = mesh.name,
                messages = mesh.messages,
                peers = mesh.peers,
                directLinks = mesh.directLinks,
                targetId = id,
            )
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChatUiState.Starting)

    init {
        viewModelScope.launch {
            // Example: with permission granted and a radio on, foreground going false then true
            // yields false then true, so stop and then start. Repeated equal results are dropped
            // by distinctUntilChanged, so start and stop are not called again.
            combine(permission, radioState, foreground) { perm, radio, fg ->
                perm == PermissionStatus.GRANTED && radio.anyOn && fg
            }
                .distinctUntilChanged()
                .collect { should ->
                    if (should) repo.start() else repo.stop()
                }
        }
    }

    fun onPermission(status: PermissionStatus) { permission.value = status }

    /**
     * PERMANENTLY_DENIED is kept, and any other status, GRANTED included, becomes DENIED.
     */
    fun onPermissionLost() {
        permission.update { current ->
            if (current == PermissionStatus.PERMANENTLY_DENIED) current else PermissionStatus.DENIED
        }
    }

    fun onForeground(value: Boolean) { foreground.value = value }

    fun selectTarget(id: PeerId?) { targetId.value = id }

    fun retry() {
        // Stops and then starts in the same coroutine without checking the permission, radio or
        // foreground conditions.
        viewModelScope.launch { repo.stop(); repo.start() }
    }

    fun rename(name: String) {
        viewModelScope.launch { repo.rename(name) }
    }

    fun send(text: String) {
        viewModelScope.launch {
            // The target is read when sending. A selected peer missing from the peer list goes as
            // null, to everyone, as the screen shows it.
            val to = targetId.value?.takeIf { id -> repo.peers.value.any { it.id == id } }
            val result = repo.send(text, to)
            // Only a rejected send produces feedback, and every other result is silent.
            if (result is SendResult.Rejected) {
                val msg = when (result.reason) {
                    RejectReason.EMPTY -> "Пустое сообщение"
                    RejectReason.TOO_LONG -> "Сообщение слишком длинное"
                    RejectReason.UNKNOWN_PEER -> "Собеседник ещё не найден"
                    RejectReason.SELF -> "Нельзя написать самому себе"
                }
                _events.emit(ChatEvent.Notice(msg))
            }
        }
    }

    class Factory(
        private val repo: MeshRepository,
        private val radios: Flow<RadioState>,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatViewModel(repo, radios) as T
    }
}

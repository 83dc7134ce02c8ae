/*
 * Renders the chat UI from a ChatUiState and forwards user input to ChatActions callbacks.
 * ChatScreen collects the events flow into snackbars and picks one full-screen view per state.
 * Only the Ready state shows the chat itself, through ReadyContent, which lays out a header, peer
 * target chips, the message list and a composer. Bubble draws one message. The screen keeps only
 * local UI state (draft text, rename dialog, scroll position); everything else comes in through
 * state.
 */
package dev.mesh.chat.features.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.mesh.core.ChatMessage
import dev.mesh.core.Names
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.Flow

@Composable
fun ChatScreen(state: ChatUiState, events: Flow<ChatEvent>, actions: ChatActions) {
    val snack = remember { SnackbarHostState() }
    // Keyed on the flow instance, so collection restarts only when a different flow is passed.
    // showSnackbar suspends until the snackbar is dismissed, so events are shown one at a time, in
    // order, and later ones wait.
    LaunchedEffect(events) { events.collect { snack.showSnackbar(it.message) } }
    // The status bar and keyboard insets keep the header and the composer row visible while
    // typing.
    Scaffold(Modifier.statusBarsPadding().imePadding(), snackbarHost = { SnackbarHost(snack) }) { p ->
        Box(Modifier.padding(p).fillMaxSize()) {
            when (state) {
                ChatUiState.Starting -> Centered {
                    CircularProgressIndicator(); Spacer(Modifier.height(16.dp)); Text("Запускаю Bluetooth, Wi-Fi и пир-обнаружение")
                }
                ChatUiState.RadiosOff -> Centered {
                    Text("Нужно включить Bluetooth или Wi-Fi. Chat работает напрямую между рядом находящимися устройствами."); Spacer(Modifier.height(16.dp))
                    // This button opens the radio settings through onOpenRadioSettings; it does
                    // not restart startup itself.
                    Button(actions.onOpenRadioSettings, Modifier.heightIn(min = 48.dp)) { Text("Повторить") }
                }
                is ChatUiState.PermissionRequired -> Centered { Text(state.message); Spacer(Modifier.height(16.dp))
                    // Only the app's settings can grant a permanently denied permission.
                    val onClick = if (state.permanentlyDenied) actions.onOpenAppSettings else actions.onRequestPermissions
                    Button(onClick, Modifier.heightIn(min = 48.dp)) { Text("Продолжить") }
                }
                is ChatUiState.Failure -> Centered { Text(state.message); Spacer(Modifier.height(16.dp))
                    Button(actions.onRetry, Modifier.heightIn(min = 48.dp)) { Text("Повторить") }
                }
                is ChatUiState.Ready -> ReadyContent(state, actions)
            }
        }
    }
}
/**
 * Fills the available space and centres its content. It is used for every non-Ready state and for
 * the empty-chat placeholder.
 */
@Composable private fun Centered(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { content() }
}

@Composable private fun ReadyContent(state: ChatUiState.Ready, actions: ChatActions) {
    // rememberSaveable keeps the dialog flag and the unsent draft across configuration changes.
    var showRename by rememberSaveable { mutableStateOf(false) }
    var text by rememberSaveable { mutableStateOf("") }
    // Created once and reused for every bubble, giving 24-hour times such as 14:05. The default
    // locale is read only when this is first remembered.
    val format = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // A keyed list keeps its first visible item when one is inserted before it, so it is
    // scrolled back to the bottom each time the newest message changes.
    val listState = rememberLazyListState()
    // The key is the newest message's id, so appending a message relaunches the effect, while a
    // recomposition with the same list does not. With reverseLayout, index 0 is the bottom item,
    // which is the newest message. The key is null when the list is empty.
    LaunchedEffect(state.messages.lastOrNull()?.id) { listState.scrollToItem(0) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text("iMesh", style = MaterialTheme.typography.titleLarge); Text("${state.ownName} · рядом: ${state.directLinks}", style = MaterialTheme.typography.bodySmall) }
            TextButton(onClick = { showRename = true }, Modifier.heightIn(min = 48.dp)) { Text("Имя") }
        }
        LazyRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null target means broadcast to everyone nearby, so this chip is selected exactly
            // when no peer is chosen.
            item { FilterChip(state.target == null, { actions.onSelectTarget(null) }, { Text("Всем рядом") }, Modifier.heightIn(min = 48.dp)) }
            // Peer ids must be unique within the row, because duplicate keys throw. The key is the
            // id's hex, since a Bundle cannot hold the PeerId value class.
            items(state.peers, key = { it.id.hex }) { peer ->
                FilterChip(state.target == peer, { actions.onSelectTarget(peer.id) }, {
                    // Direct wins over bidirectional, and anything else is labelled as reached
                    // through the mesh.
                    val label = if (peer.isDirect) "прямой" else if (peer.bidirectional) "двусторонний" else "через mesh"
                    Text("${peer.name} · $label")
                }, Modifier.heightIn(min = 48.dp))
            }
        }
        // Shown only when there are zero direct links.
        if (state.directLinks == 0) Text("Рядом никого нет. Сообщения подождут в очереди и уйдут, когда кто-то появится.", Modifier.fillMaxWidth().padding(16.dp), style = MaterialTheme.typography.bodySmall)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The placeholder text depends on whether a private target is selected.
            if (state.messages.isEmpty()) Centered { Text(if (state.target == null) "Сообщений пока нет" else "Личных сообщений пока нет") }
            else LazyColumn(state = listState, contentPadding = PaddingValues(12.dp), reverseLayout = true, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // messages is kept oldest-first; asReversed gives a reversed view, and
                // reverseLayout draws item 0 at the bottom. Together they put the newest message
                // at the bottom. Message ids must be unique, because they are the item keys.
                items(state.messages.asReversed(), key = { it.id }) { Bubble(it, format.format(it.timestampMs)) }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The draft is capped at 2,000 chars, so a longer paste is cut off at that length.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(2_000) },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(fontSize = 16.sp),
                placeholder = { Text(if (state.target == null) "Всем рядом" else "Лично: ${state.target.name}") },
                maxLines = 4,
            )
            Spacer(Modifier.width(8.dp))
            // Enabled only for non-blank text. The draft goes to onSend untrimmed and is cleared
            // right away, whatever happens to the send.
            Button(onClick = { actions.onSend(text); text = "" }, Modifier.height(48.dp), enabled = text.isNotBlank()) { Text("Отправить") }
        }
    }
    if (showRename) {
        // Plain remember inside the if is discarded when the dialog closes, so each opening starts
        // from the current ownName. After a configuration change the dialog stays open but the
        // typed name resets.
        var name by remember { mutableStateOf(state.ownName) }
        // The name goes to onRename as typed, capped at Names.MAX_CHARS chars, with no blank check here.
        AlertDialog(onDismissRequest = { showRename = false }, confirmButton = { TextButton({ actions.onRename(name); showRename = false }, Modifier.heightIn(min = 48.dp)) { Text("Ок") } }, dismissButton = { TextButton({ showRename = false }, Modifier.heightIn(min = 48.dp)) { Text("Отмена") } }, title = { Text("Имя в чате") }, text = { OutlinedTextField(name, { name = it.take(Names.MAX_CHARS) }, textStyle = TextStyle(fontSize = 16.sp), singleLine = true) })
    }
}
/**
 * The header reads "Вы" for outgoing messages, otherwise the sender's name, '#' and its short id,
 * then the time. It gains " · личное" only when message.to is non-null.
 */
@Composable private fun Bubble(message: ChatMessage, time: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) { Text(
            "${if (message.outgoing) "Вы" else "${message.fromName}#${message.from.short}"} · $time${message.to?.let { " · личное" } ?: ""}",
            style = MaterialTheme.typography.labelSmall,
        )
            // The message body is drawn below the header line, in a larger style.
            Text(message.text, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

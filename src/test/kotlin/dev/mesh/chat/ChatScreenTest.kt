/*
 * Drives MainActivity under Robolectric through permission, radio, transport and chat scenarios.
 * Permission answers are faked as the activity result of the system request. Radios are flipped
 * with setRadios and announced by a broadcast. Peers are Device instances in the same process that
 * link to the app's transport. show polls the screen for a text, and idle drains the main looper
 * before a Device is inspected.
 */
package dev.mesh.chat

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import dev.mesh.chat.core.MeshPermissions
import dev.mesh.chat.features.chat.ChatViewModel
import dev.mesh.chat.features.mesh.IdentityStorage
import dev.mesh.core.PeerId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Computed for the SDK the test runs at; the assertion in answerPermissionRequest checks the
     * app requests this same list.
     */
    private val permissions = MeshPermissions.required(Build.VERSION.SDK_INT).toTypedArray()

    private fun show(text: String) {
        // Fails after 5 seconds if no node contains the text; substring matching lets callers pass
        // a prefix such as the "рядом: " counter label.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Granted, then the activity stopped and started again, as after a visit to the settings. */
    private fun restartGranted() {
        shadowOf(app).grantPermissions(*permissions)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        show("рядом: ")
    }

    /**
     * Answers the button's request the way the system does, which also ends the request: [granted]
     * are granted, the others refused.
     */
    private fun answerPermissionRequest(granted: List<String>) {
        compose.onNodeWithText("Продолжить").performClick()
        // Checks the app requested the whole list in exactly this order, which the result arrays
        // built below rely on.
        assertEquals(permissions.toList(), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        // Follows the permission request result format: the names, and for each name 0 when
        // granted or -1 when refused, in the same order.
        val results = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { if (permissions[it] in granted) 0 else -1 })
        // Takes the pending request the activity started for a result, so receiveResult delivers
        // to the launcher that sent it.
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, results)
    }

    @Test
    fun grantingThePermissionsLeadsToReady() {
        answerPermissionRequest(granted = permissions.toList())
        show("Рядом никого нет")
    }

    @Test
    fun aPlainDenialAsksAgain() {
        // Every permission is allowed a rationale, so this refusal counts as a plain one and the
        // prompt comes back.
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        answerPermissionRequest(granted = emptyList())
        show("Чтобы найти устройства рядом")
        // The others granted and one refused for the first time: a granted one shows no rationale.
        val others = permissions.dropLast(1)
        others.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        answerPermissionRequest(granted = others)
        show("Чтобы найти устройства рядом")
        answerPermissionRequest(granted = permissions.toList())
        // Drains every started activity, so a settings intent from any point of this test fails
        // the next assertion.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
        assertFalse(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in started)
        show("Рядом никого нет")
    }

    @Test
    fun aPermanentDenialOpensTheAppSettings() {
        // No rationale is set here, unlike in aPlainDenialAsksAgain, so this refusal is read as
        // permanent.
        answerPermissionRequest(granted = emptyList())
        show("Разрешите его в настройках")
        compose.onNodeWithText("Продолжить").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), intent.data)
    }

    @Test
    fun radiosOffOpensTheirSettingsAndTurningOneOnLeadsToReady() {
        restartGranted()
        setRadios(app, wifi = false, bluetooth = false)
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION))
        show("Нужно включить Bluetooth или Wi-Fi")
        compose.onNodeWithText("Повторить").performClick()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // One radio is enough: Wi-Fi alone brings back the ready screen with a count of 0.
        setRadios(app, wifi = true, bluetooth = false)
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION))
        show("рядом: 0")
    }

    @Test
    fun theMeshRunsOnlyInTheForeground() {
        restartGranted()
        val b = Device(app, "Боб")
        // The count reaches 1 once the Device's transport links to the app's.
        show("рядом: 1")
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Drains the looper so the teardown reaches the Device before its link count is read.
        idle()
        assertEquals(0, b.node.linkCount())
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        show("рядом: 1")
    }

    @Test
    fun broadcastShowsOnBothSides() {
        restartGranted()
        val b = Device(app, "Боб")
        show("Боб · прямой")
        b.node.sendBroadcast("привет")
        // The incoming broadcast is labelled with the sender's name and short id.
        show("Боб#${b.node.id.short} · ")
        send("ответ")
        show("Вы · ")
        // The Device records a delivery only after the looper runs.
        idle()
        assertEquals("ответ", b.messages.single().text)
    }

    @Test
    fun theNewestMessageShowsAtTheBottomOfAFullList() {
        restartGranted()
        // Three-line bubbles, written with nobody near, fill the room past the screen's height.
        repeat(8) { send("ждёт $it\n".repeat(3)) }
        val b = Device(app, "Боб")
        show("Боб · прямой")
        send("моё новое")
        // assertIsDisplayed fails unless the list has scrolled to the newest message.
        compose.onNodeWithText("моё новое").assertIsDisplayed()
        b.node.sendBroadcast("от Боба")
        show("от Боба")
        compose.onNodeWithText("от Боба").assertIsDisplayed()
    }

    /**
     * Types into the single node with a set-text action, then waits for idle so the send lands
     * before the next step.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Отправить").performClick()
        compose.waitForIdle()
    }

    @Test
    fun privateMessageShowsInItsThreadOnly() {
        restartGranted()
        val b = Device(app, "Боб")
        // Clicking the peer's entry selects it as the private target and opens its thread.
        compose.onNodeWithText("Боб", substring = true).performClick()
        show("Личных сообщений пока нет")
        compose.onNodeWithText("Лично: Боб").performTextInput("тайна")
        compose.onNodeWithText("Отправить").performClick()
        show("тайна")
        compose.onNodeWithText("личное", substring = true).assertExists()
        idle()
        // The message that reaches Bob is addressed to Bob's id rather than sent as a broadcast.
        assertEquals(b.node.id, b.messages.single().to)
        compose.onNodeWithText("Всем рядом").performClick()
        // Back in the room, none of the private thread shows.
        show("Сообщений пока нет")
    }

    @Test
    fun peerLabelsTellDirectFromMeshAndBidirectional() {
        // B links to C first, and C has no slot left, so the app links to B alone.
        Device(app, "Боб")
        val c = Device(app, "Вера", maxLinks = 1)
        idle()
        restartGranted()
        c.node.sendBroadcast("я тут")
        show("Вера · через mesh")
        compose.onNodeWithText("Боб · прямой").assertExists()
        send("всем")
        idle()
        // A new IdentityStorage reads the identity file the app uses, giving the app's id without
        // touching the repository.
        c.node.sendPrivate(IdentityStorage(app).loadIdentity().id, "лично тебе")
        // Once messages have gone both ways, Vera's label changes from the mesh label to the
        // two-way one.
        show("Вера · двусторонний")
    }

    @Test
    fun rejectedSendsShowTheirNotice() {
        restartGranted()
        // Gets the activity's own ChatViewModel, so sends go in without the text field.
        val vm = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
        vm.send(" ")
        show("Пустое сообщение")
        // 2,001 characters is long enough to draw the too-long notice.
        vm.send("я".repeat(2_001))
        show("Сообщение слишком длинное")
    }

    @Test
    fun aSelectionMissingFromThePeersIsSentToEveryone() {
        restartGranted()
        // As after the selected peer has left the list: the screen shows "Всем рядом" selected.
        ViewModelProvider(compose.activity)[ChatViewModel::class.java].selectTarget(PeerId.parseOrNull("0".repeat(32)))
        send("кто здесь")
        show("Вы · ")
    }

    @Test
    fun renameChangesTheHeader() {
        restartGranted()
        compose.onNodeWithText("Имя").performClick()
        // The padding spaces check that the header shows the trimmed name.
        compose.onNodeWithText("anon").performTextReplacement("  Алиса  ")
        compose.onNodeWithText("Ок").performClick()
        show("Алиса · рядом: 0")
    }

    @Test
    fun aTransportFailureShowsItsTextAndRetryBringsReadyBack() {
        restartGranted()
        // The radios go off before their broadcast arrives, so only the transport sees it.
        setRadios(app, wifi = false, bluetooth = false)
        // The restart restarts the transport while the radios are off, and no state-change
        // broadcast has been sent.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        show("8007: radio off")
        setRadios(app, wifi = true, bluetooth = false)
        // With Wi-Fi back on, the retry button alone brings the count back.
        compose.onNodeWithText("Повторить").performClick()
        show("рядом: 0")
    }
}

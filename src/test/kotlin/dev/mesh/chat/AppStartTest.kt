/*
 * Launches MainActivity under Robolectric and checks the application class, app name and launcher
 * icon. It then prints every text node on the first screen and expects the permission prompt.
 */
package dev.mesh.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1, and the README's start command: prints what the first screen says. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsFromTheManifest() {
        val app = RuntimeEnvironment.getApplication()
        // The failure message shows the actual class if another application class runs.
        assertTrue("app is ${app.javaClass}", app is MeshApp)
        assertEquals("iMesh", app.getString(R.string.app_name))
        assertEquals(R.mipmap.ic_launcher, app.applicationInfo.icon)
        compose.waitForIdle()
        // An empty substring matches every node that has text, so this collects all texts on
        // screen in tree order.
        val texts = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        println("First screen: " + texts.joinToString(" | "))
        // A new install has no permission yet.
        compose.onNodeWithText("Чтобы найти устройства рядом", substring = true).assertExists()
    }
}

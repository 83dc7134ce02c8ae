/*
 * Exercises the app container's MeshRepository against Device peers in one Robolectric process,
 * with idle draining the main looper between steps. chain builds the line A - B - C so that
 * relaying and private routing can be checked across one hop. Other tests cover the offline
 * buffer, renaming, the persisted identity and transport errors.
 */
package dev.mesh.chat.features.mesh

import dev.mesh.chat.Device
import dev.mesh.chat.MeshApp
import dev.mesh.chat.idle
import dev.mesh.chat.setRadios
import dev.mesh.core.SendResult
import dev.mesh.core.TransportState
import java.io.File
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeshRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every test starts this shared repository, either directly or through chain.
     */
    private val repo = (app as MeshApp).container.meshRepository

    /** B links to C first, and C has no slot left, so the app (A) links to B alone: A - B - C. */
    private fun chain(): Pair<Device, Device> {
        val b = Device(app, "Боб")
        val c = Device(app, "Вера", maxLinks = 1)
        // Idles before repo.start so that B and C use up C's single slot on each other first.
        idle()
        repo.start()
        idle()
        assertEquals(1, repo.directLinks.value)
        assertEquals(listOf(b.node.id), repo.peers.value.map { it.id })
        return b to c
    }

    @Test
    fun broadcastGoesBothWays() {
        repo.start()
        val b = Device(app, "Боб")
        idle()
        assertTrue(repo.send("привет", null) is SendResult.Sent)
        b.node.sendBroadcast("здравствуй")
        idle()
        assertEquals("привет", b.messages.single().text)
        // The sent message comes first because send appends it before the reply arrives.
        assertEquals(listOf("привет" to true, "здравствуй" to false), repo.messages.value.map { it.text to it.outgoing })
        assertEquals("Боб", repo.messages.value.last().fromName)
    }

    @Test
    fun privateMessageIsReadOnlyByItsPeer() {
        val (b, c) = chain()
        // C's broadcast lets A learn of C through B before A addresses C privately.
        c.node.sendBroadcast("я тут")
        idle()
        val sent = repo.send("секрет", c.node.id) as SendResult.Sent
        idle()
        // B carries the private message on to C, but only C's broadcast is delivered to B.
        assertEquals(listOf("я тут"), b.messages.map { it.text })
        assertEquals(sent.message.id, c.messages.single().id)
        assertEquals("секрет" to c.node.id, c.messages.single().let { it.text to it.to })
    }

    @Test
    fun broadcastIsRelayedAcrossTheMesh() {
        val (b, c) = chain()
        repo.send("всем", null)
        idle()
        assertEquals(listOf("всем"), b.messages.map { it.text })
        assertEquals(listOf("всем"), c.messages.map { it.text })
        // B forwarded A's broadcast to C, giving a relay count of 1.
        assertEquals(1, b.node.stats().relayed)
    }

    @Test
    fun messageWrittenWithNobodyNearLeavesWhenALinkComesUp() {
        repo.start()
        idle()
        // The send succeeds with 0 links, and the node keeps the message.
        assertEquals(0, (repo.send("потом", null) as SendResult.Sent).links)
        // stop and start keep the same node, so its buffer still holds the message when B links.
        repo.stop()
        repo.start()
        val b = Device(app, "Боб")
        idle()
        assertEquals(listOf("потом"), b.messages.map { it.text })
    }

    @Test
    fun renameReachesThePeerAndSurvivesARestart() {
        repo.start()
        val b = Device(app, "Боб")
        idle()
        // The padding spaces and the right-to-left override are removed, leaving the plain name.
        repo.rename("  Алиса \u202E ")
        idle()
        assertEquals("Алиса", repo.ownName.value)
        assertEquals("Алиса", b.node.peers().single().name)
        // A second repository reads the stored name, which shows that rename persisted it.
        val again = MeshRepository(app, IdentityStorage(app), MainScope())
        again.start()
        assertEquals("Алиса", again.ownName.value)
    }

    @Test
    fun identityIsKeptAcrossARestartAndAnUnreadableOneReplaced() {
        val b = Device(app, "Боб")
        repo.start()
        idle()
        val id = b.node.peers().single().id
        repo.stop()
        // The new repository loads the same identity file, so B still sees one direct peer with
        // the old id.
        MeshRepository(app, IdentityStorage(app), MainScope()).start()
        idle()
        assertEquals(listOf(id to true), b.node.peers().map { it.id to it.isDirect })

        // Three bytes do not deserialize, so loadIdentity generates and stores a new identity, and
        // the next load returns that same one.
        File(app.filesDir, "identity.bin").writeBytes(byteArrayOf(1, 2, 3))
        val fresh = IdentityStorage(app).loadIdentity().id
        assertNotEquals(id, fresh)
        assertEquals(fresh, IdentityStorage(app).loadIdentity().id)
    }

    @Test
    fun transportErrorShowsAsFailedAndRetryClearsIt() {
        setRadios(app, wifi = false, bluetooth = false)
        repo.start()
        idle()
        assertEquals(TransportState.Failed("discovery: 8007: radio off"), repo.state.value)
        setRadios(app, wifi = true, bluetooth = false)
        // stop then start is the retry: start sets Running again, and with Wi-Fi on the transport
        // no longer fails.
        repo.stop()
        repo.start()
        idle()
        assertEquals(TransportState.Running, repo.state.value)
    }
}

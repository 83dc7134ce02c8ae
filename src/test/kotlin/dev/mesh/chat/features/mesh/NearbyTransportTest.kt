/*
 * Links two NearbyTransport instances in one process. A Recorder logs link events as strings and
 * keeps the received payloads. The test checks that exactly one link forms, bytes pass from b to
 * a, stop tears the link down on both sides, and a send on a dead link returns false.
 */
package dev.mesh.chat.features.mesh

import dev.mesh.chat.idle
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NearbyTransportTest {
    private class Recorder : NearbyTransport.Callbacks {
        val events = mutableListOf<String>()
        val data = mutableListOf<ByteArray>()
        override fun onLinkUp(linkId: String) { events += "up $linkId" }
        override fun onLinkDown(linkId: String) { events += "down $linkId" }
        override fun onData(linkId: String, data: ByteArray) { this.data += data }
        override fun onError(message: String) { events += "error $message" }
    }

    @Test
    fun twoTransportsLinkOnceCarryBytesAndTearDown() {
        val app = RuntimeEnvironment.getApplication()
        // Both transports share one MainScope, cancelled at the end so no work outlives the test.
        val scope = MainScope()
        val a = Recorder()
        val b = Recorder()
        val ta = NearbyTransport(app, "a".repeat(32), scope, a)
        val tb = NearbyTransport(app, "b".repeat(32), scope, b)
        ta.start()
        tb.start()
        idle()
        // One link each: only the larger id asked, so no second request collided with it.
        val linkOfA = a.events.single().removePrefix("up ")
        val linkOfB = b.events.single().removePrefix("up ")
        assertEquals(true, tb.send(linkOfB, byteArrayOf(1, 2, 3)))
        idle()
        assertArrayEquals(byteArrayOf(1, 2, 3), a.data.single())
        tb.stop()
        idle()
        assertEquals(listOf("up $linkOfA", "down $linkOfA"), a.events)
        assertEquals(listOf("up $linkOfB", "down $linkOfB"), b.events)
        // After stop, tb no longer has the link, so send returns false.
        assertEquals(false, tb.send(linkOfB, byteArrayOf(4)))
        scope.cancel()
    }
}

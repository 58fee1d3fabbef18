/*
 * firstRunToWrite stamps now and the current version, keeps an already stored version, and returns
 * null once a first-run time exists.
 */
package app.zonal.access

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FirstRunTest {
    @Test
    fun firstRunIsStampedOnceAndKeepsAStoredVersion() {
        assertEquals(FirstRunWrite(1_000, 7), firstRunToWrite(null, null, 1_000, 7))
        assertEquals(FirstRunWrite(1_000, 3), firstRunToWrite(null, 3, 1_000, 7))
        assertNull(firstRunToWrite(500, null, 1_000, 7))
    }
}

/*
 * Checks under Robolectric that the outline helpers pass their arguments into the platform and JDK
 * objects they build. It also checks that the class-value cache hands back one reusable exception
 * copier per class and that the two listener casts let null through.
 */
package com.GardeRa.jinpengcar

import androidx.core.os.`Profiling$$ExternalSyntheticApiModelOutline0`
import java.io.IOException
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`
import okio.NioSystemFileSystemExternalSyntheticApiModelOutline0 as Outline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The synthetic outline helpers build the framework and JDK types they stand for. */
@RunWith(RobolectricTestRunner::class)
class OutlineHelpersTest {
    @Test
    fun outlinesBuildTheirTypes() {
        val missing = Outline.createNoSuchFileException("a.txt", "b.txt", "gone")
        assertEquals(listOf("a.txt", "b.txt", "gone"), listOf(missing.file, missing.otherFile, missing.reason))
        // createCollectionItemInfo's first argument becomes rowIndex, so the 3 given first comes
        // back as the row index.
        assertEquals(3, Outline.createCollectionItemInfo(3, 1, 2, 1, true).rowIndex)
        assertEquals(4, Outline.createCollectionInfo(4, 2, false).rowCount)
        Outline.createCloseGuard().close()

        val cache = `ClassValueCtorCache$cache$1`()
        val copy = Outline.getCachedValue(cache, IOException::class.java)
        // A second lookup for the same class must return the very same object, not an equal new
        // one, which is why assertSame is used.
        assertSame(copy, Outline.getCachedValue(cache, IOException::class.java))
        @Suppress("UNCHECKED_CAST")
        val copied = (copy as (Throwable) -> Throwable?)(IOException("disk"))!!
        assertEquals("disk", copied.message)

        // Both casts give back null for a null argument rather than failing.
        assertNull(`Profiling$$ExternalSyntheticApiModelOutline0`.asOnHeaderDecodedListener(null))
        assertNull(`Profiling$$ExternalSyntheticApiModelOutline0`.asOutcomeReceiver(null))
    }
}

/*
 * Plain JUnit tests, without Robolectric, for the APM sampling, UUID and file-deletion helpers and
 * for SoftApUploadResponse.isSuccess, each probed at its edge cases.
 */
package com.GardeRa.jinpengcar

import com.aliyun.emas.apm.util.FileUtils
import com.aliyun.emas.apm.util.SampleUtils
import com.aliyun.emas.apm.util.UUIDUtils
import java.nio.file.Files
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsTest {
    @Test
    fun sampleRateZeroNeverHitsAndOneAlwaysHits() {
        // Rates 0.0 and 1.0 are the bounds, so the result must be fixed however the random draw
        // falls.
        assertFalse(SampleUtils.hitSample(0.0))
        assertTrue(SampleUtils.hitSample(1.0))
    }

    @Test
    fun uuidsAreDistinct32LowercaseAlphanumerics() {
        val first = UUIDUtils.getUUID()
        assertTrue(first, first.matches(Regex("[0-9a-z]{32}")))
        assertNotEquals(first, UUIDUtils.getUUID())
    }

    @Test
    fun deleteRemovesAWholeDirectoryTree() {
        val root = Files.createTempDirectory("apm-files").toFile()
        root.resolve("logs/2024").mkdirs()
        root.resolve("logs/2024/crash.txt").writeText("trace")
        root.resolve("session.json").writeText("{}")

        // The tree holds a nested folder with a file plus a top-level file, so delete must empty
        // directories before removing them.
        FileUtils.delete(root)
        assertFalse(root.exists())
    }

    @Test
    fun softApUploadSucceedsOnlyOnA2xxThatDoesNotSayOtherwise() {
        // A non-2xx status fails even with an ok body, while a 2xx with a blank body passes. A
        // JSON body with success false fails despite code 0, and a status given as an object
        // fails.
        assertFalse(SoftApUploadResponse.isSuccess(500, "ok"))
        assertTrue(SoftApUploadResponse.isSuccess(204, "  "))
        assertTrue(SoftApUploadResponse.isSuccess(200, "OK"))
        assertFalse(SoftApUploadResponse.isSuccess(200, """{"success":false,"code":0}"""))
        assertTrue(SoftApUploadResponse.isSuccess(200, """{"code":0}"""))
        assertTrue(SoftApUploadResponse.isSuccess(200, """{"status":"success"}"""))
        assertFalse(SoftApUploadResponse.isSuccess(200, """{"status":{"state":"ok"}}"""))
    }
}

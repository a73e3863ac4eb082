/*
 * Queues diagnostic log records on disk, one file per record in a single directory. Each file is
 * named by a zero-padded millisecond time plus a sequence number, so sorting by name gives write
 * order. append writes a record to a .tmp file and then renames it to .json. Because pending lists
 * only .json files, it never returns a record that is still being written. Callers list records
 * with pending, load each with read, and delete a record with acknowledge once it has been
 * handled. Every method except read holds the instance monitor.
 */
package com.telvator.bdpr.instrument.internal

import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * 诊断日志的本地文件队列：一条记录一个文件，文件名按写入时间排序，最早的在前。
 * 超过条数、字节数或保留天数的旧记录由 trim 删除。
 */
internal class DebugLogStore(
    private val directory: File,
    private val maxRecords: Int = 2_000,
    private val maxBytes: Long = 16L * 1024 * 1024,
    private val maxAgeMs: Long = 7L * 24 * 60 * 60 * 1000,
) {
    /**
     * Tells apart records written in the same millisecond. Only its value modulo 1_000_000 goes
     * into the name, so it always fits the six-digit field.
     */
    private val sequence = AtomicLong()

    /** Writes one record through a temporary file; returns the record, or null when it cannot be stored. */
    @Synchronized
    fun append(bytes: ByteArray): File? = runCatching {
        // A record larger than maxBytes could never survive trim, so it is refused here. If the
        // directory is missing it is created, and a failed mkdirs returns null.
        if (bytes.size > maxBytes || !(directory.isDirectory || directory.mkdirs())) return null
        // For example, a write at 1234 ms that is the 42nd append is named "0000000001234-000042".
        // Zero padding keeps name order the same as numeric order.
        val name = String.format(Locale.US, "%013d-%06d", System.currentTimeMillis(), sequence.incrementAndGet() % 1_000_000)
        val temporary = File(directory, "$name.tmp")
        temporary.writeBytes(bytes)
        val record = File(directory, "$name$SUFFIX")
        // If the rename fails, the temporary file is removed and no record is returned.
        if (!temporary.renameTo(record)) {
            temporary.delete()
            return null
        }
        trim()
        record
    }.getOrNull()

    @Synchronized
    fun pending(): List<File> =
        directory.listFiles { file -> file.name.endsWith(SUFFIX) }?.sortedBy { it.name } ?: emptyList()

    fun read(file: File): ByteArray? = runCatching { file.readBytes() }.getOrNull()

    @Synchronized
    fun acknowledge(file: File) {
        file.delete()
    }

    /** Drops expired records, then the oldest ones until both the count and the byte limit hold. */
    @Synchronized
    fun trim() {
        val now = System.currentTimeMillis()
        // Expired files are deleted while the list is filtered. The surviving list keeps pending's
        // name order, so index 0 is always the oldest record.
        val records = pending().filterTo(ArrayList()) { file ->
            (now - file.lastModified() <= maxAgeMs).also { keep -> if (!keep) file.delete() }
        }
        var total = records.sumOf { it.length() }
        // For example, with 2_003 records and maxRecords 2_000, the three oldest are deleted. The
        // byte total is lowered with each deletion until both limits hold.
        while (records.isNotEmpty() && (records.size > maxRecords || total > maxBytes)) {
            val oldest = records.removeAt(0)
            total -= oldest.length()
            oldest.delete()
        }
    }

    @Synchronized
    fun clear() {
        directory.listFiles()?.forEach { it.delete() }
    }

    @Synchronized
    fun stats(): Map<String, Any?> {
        val records = pending()
        return mapOf(
            "pendingRecords" to records.size,
            "pendingBytes" to records.sumOf { it.length() },
            "oldestRecordAgeMs" to records.firstOrNull()?.let { System.currentTimeMillis() - it.lastModified() },
        )
    }

    private companion object {
        const val SUFFIX = ".json"
    }
}

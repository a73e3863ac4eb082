/*
 * Builds Android accessibility collection descriptors and java.nio.file exceptions, reads a
 * class-keyed cache, and offers methods that do nothing. No state is shared and no call order
 * matters: each factory passes its arguments unchanged to a constructor and returns a new object.
 */
package okio

import android.util.CloseGuard
import android.view.accessibility.AccessibilityNodeInfo
import java.nio.file.FileSystemException
import java.nio.file.FileSystemLoopException
import java.nio.file.NoSuchFileException
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

// Static helpers that construct API-level-specific framework types, plus no-op placeholders.
public object NioSystemFileSystemExternalSyntheticApiModelOutline0 {
    /**
     * Returns Unit with no side effects, as do doNothingTwo, doNothingThree and doNothingFour.
     */
    @kotlin.jvm.JvmStatic public fun doNothing(): Unit = Unit
    /**
     * Each call builds a new CloseGuard, and this object keeps no reference to it.
     */
    @kotlin.jvm.JvmStatic public fun createCloseGuard() = CloseGuard()
    @kotlin.jvm.JvmStatic public fun doNothingTwo(): Unit = Unit
    /**
     * Uses the cache's indexing operator with type as the key, and returns the result as is, which
     * may be null.
     */
    @kotlin.jvm.JvmStatic public fun getCachedValue(cache: `ClassValueCtorCache$cache$1`, type: Class<*>): Any? = cache[type]
    @kotlin.jvm.JvmStatic public fun doNothingThree(): Unit = Unit
    @kotlin.jvm.JvmStatic public fun doNothingFour(): Unit = Unit
    /**
     * This five-argument constructor is public only from API level 30.
     */
    @kotlin.jvm.JvmStatic public fun createCollectionItemInfo(rowIndex:Int, rowSpan:Int, colIndex:Int, colSpan:Int, heading:Boolean) = AccessibilityNodeInfo.CollectionItemInfo(rowIndex, rowSpan, colIndex, colSpan, heading)
    /**
     * For example, arguments (3, 2, false) describe a flat grid of three rows and two columns.
     */
    @kotlin.jvm.JvmStatic public fun createCollectionInfo(rowCount:Int, columnCount:Int, hierarchical:Boolean) = AccessibilityNodeInfo.CollectionInfo(rowCount, columnCount, hierarchical)
    @kotlin.jvm.JvmStatic public fun createFileSystemException(file:String?) = FileSystemException(file)
    /**
     * Any of the three strings may be null, and each is passed to the exception as given.
     */
    @kotlin.jvm.JvmStatic public fun createNoSuchFileException(file:String?, other:String?, reason:String?) = NoSuchFileException(file, other, reason)
    @kotlin.jvm.JvmStatic public fun createFileSystemLoopException(file:String?) = FileSystemLoopException(file)
}

/*
 * Deletes a file or a whole directory tree, and ignores a target that does not exist.
 */
package com.aliyun.emas.apm.util

import java.io.File

/**
 * @description: File 工具类
 **/

object FileUtils {

    fun delete(target: File) {
        if (target.exists()) {
            if (target.isDirectory) {
                // Children are visited before their parent, so each directory is already empty
                // when its turn comes.
                target.walkBottomUp().forEach {
                    it.delete()
                }
            } else {
                target.delete()
            }
        }
    }
}

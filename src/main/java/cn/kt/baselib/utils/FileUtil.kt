package cn.kt.baselib.utils

import java.io.File

object FileUtil {
    /** The file at [path]; a "file://" prefix is dropped. */
    fun toFile(path: String): File = File(path.removePrefix("file://"))
}

package io.dcloud.uniapp.util

import java.io.File

object DHFile {

    /** The whole file, or null when it is missing or unreadable. */
    fun readAll(path: String): ByteArray? {
        return try {
            // The whole file is read into memory; a directory also fails and gives null.
            File(path).readBytes()
        } catch (e: Exception) {
            null
        }
    }
}

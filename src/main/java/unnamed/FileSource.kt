/*
 * Parses the file through DataParser until close() sets the flag, after which readFile throws
 * IllegalStateException.
 */
package unnamed

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean

open class FileSource(val file: File) : ReadScope {
    val closed = AtomicBoolean(false)
    
    final override fun close() {
        closed.set(true)
    }

    open suspend fun readFile(): StoredData {
        if (closed.get()) {
            error("This scope has already been closed.")
        }
        return try {
            FileInputStream(file).use { DataParser.parse(it) }
        } catch (e: FileNotFoundException) {
            // A missing file yields StoredData(true); if the file exists despite the exception,
            // parsing is retried once.
            if (file.exists()) {
                FileInputStream(file).use { DataParser.parse(it) }
            } else {
                StoredData(true)
            }
        }
    }
}

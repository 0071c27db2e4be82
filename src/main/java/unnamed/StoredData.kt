package unnamed

import java.io.InputStream

/** Data read from a file; [missing] is true when there was no file to read. */
class StoredData(val missing: Boolean, val bytes: ByteArray = ByteArray(0))

/** Reads the whole stream as stored data. */
object DataParser {
    fun parse(input: InputStream): StoredData = StoredData(false, input.readBytes())
}

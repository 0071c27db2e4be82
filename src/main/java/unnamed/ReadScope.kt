package unnamed

/** A scope that reads stored data until it is closed. */
interface ReadScope {
    fun close()
}

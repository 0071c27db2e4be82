package unnamed

/** A store whose state is read, and whose version tells how far it has been written. */
interface StateStore {
    suspend fun readState(requireLock: Boolean): State
    fun versionSource(): VersionSource
}

fun interface VersionSource {
    fun currentVersion(): Int
}

/** A store's state at a version. */
open class State(val version: Int)

/** The state when reading failed: the error, at the store's current version. */
class ReadFailure(val error: Throwable, version: Int) : State(version)

/** The state a read block gives, and whether it was read under the lock. */
class StateResult(val state: State, val locked: Boolean)

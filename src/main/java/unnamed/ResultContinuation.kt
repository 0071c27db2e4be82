package unnamed

/**
 * Builds the block that reads the store's state; if reading throws, the result is a
 * [ReadFailure] holding the error and the current version.
 */
fun StateStore.readStateBlock(): suspend () -> StateResult = {
    val state: State = try {
        readState(true)
    } catch (e: Throwable) {
        ReadFailure(e, versionSource().currentVersion())
    }
    StateResult(state, true)
}

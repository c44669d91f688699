package ir.calvedor.car

/** Progress of a sent port command. */
internal enum class CommandProgressState { DONE, WAITING, FAILED }

package ir.calvedor.car

/** Outcome stages of a port command. */
enum class CommandResultKind {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal values.
     */
    QUEUED,
    REQUEST_SENT,
    FIRMWARE_CONFIRMED,
    SEND_FAILED,
    FIRMWARE_FAILED,
    FIRMWARE_UNRESPONSIVE,
}

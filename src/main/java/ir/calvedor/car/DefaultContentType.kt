package ir.calvedor.car

// Default content type: every item maps to null.
private object DefaultContentType : (Any?) -> Any? {
    /**
     * All items share the null content type, so any composition can be reused for any item.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}

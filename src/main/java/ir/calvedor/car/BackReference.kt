package ir.calvedor.car

/** Bound reference to [CarViewModel.back]. */
private class BackReference(private val vm: CarViewModel) : () -> Boolean {
    /**
     * Passes back the Boolean from vm.back() unchanged to the caller.
     */
    override fun invoke(): Boolean = vm.back()
}

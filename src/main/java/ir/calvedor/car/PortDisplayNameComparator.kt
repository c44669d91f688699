/*
 * Orders ports by display name length, longest first, so names of equal length compare as equal.
 */
package ir.calvedor.car

import ir.calvedor.car.data.Port

class PortDisplayNameComparator : Comparator<Port> {
    override fun compare(a: Port, b: Port): Int =
        compareValues(b.displayName.length, a.displayName.length)
}

/*
 * Lets an item-based span function serve an index-based lazy grid: each call looks up items[index]
 * and passes the scope through unchanged.
 */
package ir.calvedor.car

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanWrapper(private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>, private val items: List<Any>): Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span.invoke(scope, items[index])
}

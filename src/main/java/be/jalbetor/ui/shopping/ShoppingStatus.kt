package be.jalbetor.ui.shopping

/**
 * What the Shopping List screen is showing, derived from the list and the state of the
 * last read. [detail] is an optional second line under the [headline].
 */
data class ShoppingStatus(
    val headline: String,
    val detail: String?,
    val items: List<ShoppingItem>,
    val freshness: Freshness,
    val stale: Boolean,
    val trouble: Trouble?,
)

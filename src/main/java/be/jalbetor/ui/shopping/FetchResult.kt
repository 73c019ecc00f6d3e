package be.jalbetor.ui.shopping

/**
 * Result of [ShoppingList.fetch]: either the items or the [Trouble] that
 * prevented getting them.
 */
sealed interface FetchResult {
    /**
     * On success the items come from the parser, which drops entries whose id or value is blank.
     */
    data class Ok(val items: List<ShoppingItem>) : FetchResult
    /**
     * Carries no items; a last-good list is read separately through cached().
     */
    data class Failed(val trouble: Trouble) : FetchResult
}

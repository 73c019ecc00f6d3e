package be.jalbetor.ui.shopping

/**
 * The shopping list surface. The composables never see where the list comes from.
 */
interface ShoppingList {
    val isConfigured: Boolean

    /** Pull a fresh read of the list and return the outcome. */
    suspend fun fetch(): FetchResult

    /** Mark the item with this id as done. */
    suspend fun complete(id: String): Boolean

    /** Append an item to the list. */
    suspend fun add(value: String): Boolean

    /** The last stored read of the list. */
    fun cached(): List<ShoppingItem>

    /** When the last stored read happened, or null if there is none. */
    fun cachedAtMs(): Long?
}

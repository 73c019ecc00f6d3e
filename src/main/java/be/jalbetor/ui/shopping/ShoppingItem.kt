package be.jalbetor.ui.shopping

/** One shopping list entry: its id and its text. */
data class ShoppingItem(val id: String, val value: String)

package be.jalbetor.ui

import androidx.compose.runtime.MutableState

import be.jalbetor.ui.shopping.HttpShoppingList
import be.jalbetor.ui.shopping.ShoppingItem
import be.jalbetor.ui.shopping.Trouble

/**
 * Add a shopping item optimistically: the caller has put [pending] into the list, and
 * the remote add runs after that. On success the list is refreshed; on a remote
 * failure the optimistic add is rolled back (the item is removed again) and the
 * trouble is set to unreachable.
 */
suspend fun addShoppingItem(
  shopping: HttpShoppingList,
  value: String,
  refreshShopping: () -> Unit,
  shopItems: MutableState<List<ShoppingItem>>,
  pending: ShoppingItem,
  shopTrouble: MutableState<Trouble?>,
) {
  // Only the text is sent; pending exists only locally.
  if (shopping.add(value)) {
    refreshShopping()
  } else {
    // Removes by id, so items added meanwhile stay, but any other item sharing pending's id also
    // goes.
    shopItems.value = shopItems.value.filterNot { it.id == pending.id }
    shopTrouble.value = Trouble.UNREACHABLE
  }
}

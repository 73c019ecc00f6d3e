package be.jalbetor.ui

import androidx.compose.runtime.MutableState

import be.jalbetor.ui.shopping.HttpShoppingList
import be.jalbetor.ui.shopping.ShoppingItem
import be.jalbetor.ui.shopping.Trouble

/**
 * Complete a shopping item on the remote list. On success the list is refreshed; on
 * remote failure the pre-completion [before] list is restored and the trouble is set
 * to unreachable.
 */
suspend fun completeShoppingItem(
  shopping: HttpShoppingList,
  item: ShoppingItem,
  before: List<ShoppingItem>,
  refreshShopping: () -> Unit,
  shopItems: MutableState<List<ShoppingItem>>,
  shopTrouble: MutableState<Trouble?>,
) {
  // Only a true result counts as success; false takes the rollback path.
  if (shopping.complete(item.id)) {
    refreshShopping()
  } else {
    // Restores the whole snapshot, so any other list changes made since it was taken are dropped
    // too.
    shopItems.value = before
    shopTrouble.value = Trouble.UNREACHABLE
  }
}

package be.jalbetor.ui

import androidx.compose.runtime.MutableState

import be.jalbetor.ui.shopping.FetchResult
import be.jalbetor.ui.shopping.HttpShoppingList
import be.jalbetor.ui.shopping.ShoppingItem
import be.jalbetor.ui.shopping.Trouble

/**
 * Fetch the shopping list: on success store the items and when the cache was
 * refreshed, and clear the trouble; on failure store its Trouble. Then clear the
 * refreshing flag.
 */
suspend fun loadShopping(
  shopping: HttpShoppingList,
  shopItems: MutableState<List<ShoppingItem>>,
  shopLoadedAt: MutableState<Long?>,
  shopTrouble: MutableState<Trouble?>,
  shopRefreshing: MutableState<Boolean>,
) {
  // On failure the previous items and load time stay as they were.
  when (val fetched: FetchResult = shopping.fetch()) {
    is FetchResult.Ok -> {
      shopItems.value = fetched.items
      // Read after fetch, so the timestamp goes with the items just stored.
      shopLoadedAt.value = shopping.cachedAtMs()
      shopTrouble.value = null
    }
    is FetchResult.Failed -> shopTrouble.value = fetched.trouble
  }
  // Reached after either result; an exception from fetch skips it.
  shopRefreshing.value = false
}

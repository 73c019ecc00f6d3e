package be.jalbetor.ui

/**
 * Refresh the shopping list on launch.
 */
fun refreshShoppingOnLaunch(refreshShopping: () -> Unit) {
    // Invokes the callback synchronously, exactly once per call, with no arguments.
    refreshShopping()
}

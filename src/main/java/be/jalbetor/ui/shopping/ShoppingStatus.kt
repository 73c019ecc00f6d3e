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

/**
 * Resolve what the screen says from the four facts it has: the cached list, when it
 * was fetched, the loading flag, and the trouble the last read hit.
 */
fun shoppingStatusFor(
    items: List<ShoppingItem>,
    loadedAtMs: Long?,
    nowMs: Long,
    loading: Boolean,
    trouble: Trouble?,
): ShoppingStatus {
    // Connection trouble is named exactly rather than shown as "can't reach". The list
    // still shows, labelled with its age.
    if (trouble == Trouble.SESSION_EXPIRED || trouble == Trouble.NOT_SET_UP) {
        // Session and setup trouble are checked before the null load time, so they are named even
        // when nothing was ever loaded.
        val headline =
            if (trouble == Trouble.SESSION_EXPIRED)
                "Jalbetor can't see the shopping list any more."
            else "The shopping list isn't connected yet."
        // With no earlier read there is no age to quote, and freshness drops to NONE.
        val detail =
            if (loadedAtMs != null)
                "Showing the list from ${agePhrase(nowMs - loadedAtMs)}. Ask Alex to reconnect it."
            else "Ask Alex to connect it."
        return ShoppingStatus(
            headline = headline,
            detail = detail,
            items = items,
            freshness = if (loadedAtMs != null) Freshness.CACHED else Freshness.NONE,
            stale = true,
            trouble = trouble,
        )
    }

    // UNREACHABLE with no read lands here and gets the plain not-loaded wording; only the trouble
    // field carries it.
    if (loadedAtMs == null) {
        // Nothing has been loaded yet.
        val head = if (loading) "Fetching the shopping list…" else "Jalbetor hasn't loaded the list yet."
        val detail = if (loading) null else "Pull down to try again."
        return ShoppingStatus(
            headline = head,
            detail = detail,
            items = emptyList(),
            freshness = Freshness.NONE,
            stale = true,
            trouble = trouble,
        )
    }

    // A load time ahead of nowMs gives a negative age, which agePhrase reads as "a moment ago".
    val ageMs = nowMs - loadedAtMs
    if (trouble == Trouble.UNREACHABLE) {
        return ShoppingStatus(
            headline = countPhrase(items.size, trailing = false),
            detail = "Can't reach Jalbetor right now — this is the list from ${agePhrase(ageMs)}.",
            items = items,
            freshness = Freshness.CACHED,
            stale = true,
            trouble = Trouble.UNREACHABLE,
        )
    }
    // Every Trouble value has returned above, so trouble is null from here and the read counts as
    // live.
    if (items.isEmpty()) {
        return ShoppingStatus(
            headline = "Nothing on the shopping list.",
            detail = null,
            items = emptyList(),
            freshness = Freshness.LIVE,
            stale = false,
            trouble = null,
        )
    }
    return ShoppingStatus(
        headline = countPhrase(items.size, trailing = true),
        detail = null,
        items = items,
        freshness = Freshness.LIVE,
        stale = false,
        trouble = null,
    )
}

private fun countPhrase(n: Int, trailing: Boolean): String {
    val words =
        when {
            n == 0 -> "Nothing on the shopping list"
            n == 1 -> "One thing to buy"
            else -> "$n things to buy"
        }
    return if (trailing) "$words." else "$words."
}

/**
 * How an age reads back: minutes under the hour, hours under the day, then
 * "yesterday", then days.
 */
fun agePhrase(ms: Long): String {
    // Integer division floors: 119 minutes reads "an hour ago", 150 reads "2 hours ago", 2879
    // "yesterday", 2880 "2 days ago".
    val mins = ms / 60_000
    return when {
        mins < 1 -> "a moment ago"
        mins < 2 -> "a minute ago"
        mins < 60 -> "$mins minutes ago"
        mins < 120 -> "an hour ago"
        mins < 24 * 60 -> "${mins / 60} hours ago"
        mins < 2 * 24 * 60 -> "yesterday"
        else -> "${mins / (24 * 60)} days ago"
    }
}

/** The home screen's single sentence about the shopping list. */
fun homeSentence(status: ShoppingStatus): String {
    // Order matters: stale is also true when nothing has loaded, so the NONE check must precede
    // both stale cases.
    return when {
        status.trouble == Trouble.SESSION_EXPIRED -> "The shopping list needs reconnecting."
        status.trouble == Trouble.NOT_SET_UP -> "The shopping list isn't set up."
        status.freshness == Freshness.NONE -> "The shopping list hasn't loaded."
        status.stale && status.items.isEmpty() -> "Can't reach the shopping list."
        status.stale -> "${status.items.size} to buy, from an older copy."
        status.items.isEmpty() -> "Nothing to buy."
        status.items.size == 1 -> "One thing to buy."
        else -> "${status.items.size} things to buy."
    }
}

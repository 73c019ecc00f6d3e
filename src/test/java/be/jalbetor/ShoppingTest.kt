/*
 * Tests the shopping list at two levels. The UI tests launch the app against a backend from
 * AppDriver and seed or read items over its HTTP API. They then check that the app's optimistic
 * adds and tick-offs appear at once and are rolled back when the server stops answering. The unit
 * tests point HttpShoppingList at canned servers to map each HTTP answer to a FetchResult. They
 * also check the pure functions that turn items, their age and any trouble into the headline, the
 * home sentence and the age phrase.
 */
package be.jalbetor

import be.jalbetor.AppDriver.Companion.answering
import be.jalbetor.AppDriver.Companion.backend
import be.jalbetor.AppDriver.Companion.http
import be.jalbetor.AppDriver.Companion.launch
import be.jalbetor.device.DeviceCredential
import be.jalbetor.ui.shopping.FetchResult
import be.jalbetor.ui.shopping.Freshness
import be.jalbetor.ui.shopping.HttpShoppingList
import be.jalbetor.ui.shopping.ShoppingItem
import be.jalbetor.ui.shopping.Trouble
import be.jalbetor.ui.shopping.agePhrase
import be.jalbetor.ui.shopping.homeSentence
import be.jalbetor.ui.shopping.shoppingStatusFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShoppingTest {
    /**
     * Runs after every test, so no launched app or backend carries over into the next one.
     */
    @After fun close() = AppDriver.closeAll()

    /**
     * The value goes into the JSON body verbatim, and a created item must come back as 201.
     */
    private fun add(b: AppDriver.Backend, value: String) =
        assertEquals(201, http("POST", "${b.url}/api/v1/shopping", b.token, """{"value":"$value"}""").first)

    private fun serverList(b: AppDriver.Backend) = http("GET", "${b.url}/api/v1/shopping", b.token).second

    @Test
    fun showsTheListRefreshesItAndKeepsTheCachedCopy() {
        val b = backend()
        add(b, "milk")
        add(b, "eggs")
        val app = launch().signIn(b.url, b.token)
        // The home screen sums up the list in one sentence, and that sentence is also what opens
        // the list.
        app.waitFor("2 things to buy.")
        app.click("2 things to buy.")
        assertTrue(app.shows("Shopping") && app.shows("milk") && app.shows("eggs"))
        add(b, "bread")
        app.click("Refresh")
        app.waitFor("3 things to buy.")
        assertTrue(app.shows("bread"))

        // Stopping the server and relaunching shows that the last list survives a restart and is
        // shown as an older copy.
        b.stop()
        AppDriver.closeAll()
        val again = launch()
        again.waitFor("3 to buy, from an older copy.")
        again.click("3 to buy, from an older copy.")
        assertTrue(again.shows("Can't reach Jalbetor right now — this is the list from a moment ago."))
        assertTrue(again.shows("milk") && again.shows("older copy"))
    }

    @Test
    fun addShowsAtOnceAndIsTakenBackWhenTheServerFails() {
        val b = backend()
        val app = launch().signIn(b.url, b.token)
        app.click("Nothing to buy.")
        // The surrounding spaces are trimmed before the item is shown and sent, since the server
        // copy matches "apples" with its quotes.
        app.type("Add an item", "  apples ")
        app.done("Add an item")
        assertTrue(app.shows("apples"))
        app.waitFor("One thing to buy.")
        assertTrue(serverList(b).contains("\"apples\""))

        b.stop()
        // With the server down, the item is shown optimistically and then taken back once the add
        // fails.
        app.type("Add an item", "pears")
        app.done("Add an item")
        app.waitFor("Can't reach Jalbetor right now")
        assertFalse(app.shows("pears"))
        assertTrue(app.shows("apples"))
    }

    @Test
    fun tickingOffRemovesAtOnceAndComesBackWhenTheServerFails() {
        val b = backend()
        add(b, "milk")
        add(b, "eggs")
        val app = launch().signIn(b.url, b.token)
        app.click("2 things to buy.")
        // A tick-off removes the row before the server answers, and the count follows once the
        // server confirms it.
        app.click("milk")
        assertFalse(app.shows("milk"))
        app.waitFor("One thing to buy.")
        assertFalse(serverList(b).contains("milk"))

        b.stop()
        // When the server has gone, the tick-off fails and the row comes back.
        app.click("eggs")
        app.waitFor("Can't reach Jalbetor right now")
        assertTrue(app.shows("eggs"))
    }

    @Test
    fun httpShoppingListMapsEveryAnswer() = runBlocking {
        val cred = DeviceCredential(AppDriver.app)
        val list = HttpShoppingList(AppDriver.app, cred)
        // A fresh credential has no token, so the fetch fails without any request being made.
        assertEquals(FetchResult.Failed(Trouble.NOT_SET_UP), list.fetch())   // no token yet
        // Saves the token "t" together with the URL of a server that gives every request the same
        // status and body.
        fun at(code: Int, body: String = "") = cred.save("t", answering(code, body))
        // Items with a blank value or without an id are dropped, so only milk survives.
        at(200, """{"items":[{"id":"1","value":"milk"},{"id":"2","value":" "},{"value":"x"}]}""")
        assertEquals(FetchResult.Ok(listOf(ShoppingItem("1", "milk"))), list.fetch())
        // HTTP 424 maps to an expired session.
        at(424)
        assertEquals(FetchResult.Failed(Trouble.SESSION_EXPIRED), list.fetch())
        // 401, 403 and 503 are all read as the list not being set up.
        for (code in listOf(401, 403, 503)) {
            at(code)
            assertEquals(FetchResult.Failed(Trouble.NOT_SET_UP), list.fetch())
        }
        // A 500, or a 200 whose body isn't JSON, counts as unreachable.
        at(500)
        assertEquals(FetchResult.Failed(Trouble.UNREACHABLE), list.fetch())
        at(200, "<html>")
        assertEquals(FetchResult.Failed(Trouble.UNREACHABLE), list.fetch())
        assertEquals(listOf(ShoppingItem("1", "milk")), list.cached())   // the last good list stays
        at(404)
        assertTrue(list.complete("gone"))   // an unknown id counts as done
        at(500)
        // A 500 makes both complete and add report failure.
        assertFalse(list.complete("1"))
        assertFalse(list.add("eggs"))
    }

    @Test
    fun statusAndHomeSentenceFollowFreshnessAndTrouble() {
        val items = listOf(ShoppingItem("1", "milk"), ShoppingItem("2", "eggs"))
        // now is 600 000 ms, so a list fetched at 0 is "10 minutes ago".
        val now = 10 * 60_000L
        fun status(items: List<ShoppingItem>, at: Long?, loading: Boolean, trouble: Trouble?) =
            shoppingStatusFor(items, at, now, loading, trouble)

        // Items together with a trouble mark the list CACHED, and the detail names its age.
        status(items, 0L, false, Trouble.SESSION_EXPIRED).let {
            assertEquals("Jalbetor can't see the shopping list any more.", it.headline)
            assertEquals("Showing the list from 10 minutes ago. Ask Alex to reconnect it.", it.detail)
            assertEquals(Freshness.CACHED, it.freshness)
            assertEquals("The shopping list needs reconnecting.", homeSentence(it))
        }
        // With no items and no fetch time, freshness is NONE whatever the trouble.
        status(emptyList(), null, false, Trouble.NOT_SET_UP).let {
            assertEquals("The shopping list isn't connected yet.", it.headline)
            assertEquals("Ask Alex to connect it.", it.detail)
            assertEquals(Freshness.NONE, it.freshness)
            assertEquals("The shopping list isn't set up.", homeSentence(it))
        }
        // Loading with nothing yet in hand gives the fetching headline.
        assertEquals("Fetching the shopping list…", status(emptyList(), null, true, null).headline)
        status(emptyList(), null, false, Trouble.UNREACHABLE).let {
            assertEquals("Jalbetor hasn't loaded the list yet.", it.headline)
            assertEquals("The shopping list hasn't loaded.", homeSentence(it))
        }
        // A list one minute old keeps its item count through an outage but turns CACHED, and the
        // home sentence says it is an older copy.
        status(items, now - 60_000, false, Trouble.UNREACHABLE).let {
            assertEquals("2 things to buy.", it.headline)
            assertEquals(Freshness.CACHED, it.freshness)
            assertEquals("2 to buy, from an older copy.", homeSentence(it))
        }
        // An empty list that was fetched just now still says it can't reach the list when the
        // server is unreachable.
        assertEquals("Can't reach the shopping list.", homeSentence(status(emptyList(), now, false, Trouble.UNREACHABLE)))
        status(emptyList(), now, false, null).let {
            assertEquals("Nothing on the shopping list.", it.headline)
            assertEquals("Nothing to buy.", homeSentence(it))
        }
        assertEquals("One thing to buy.", homeSentence(status(items.take(1), now, false, null)))
        // Items fetched at now with no trouble count as LIVE.
        status(items, now, false, null).let {
            assertEquals("2 things to buy.", it.headline)
            assertEquals(Freshness.LIVE, it.freshness)
            assertEquals("2 things to buy.", homeSentence(it))
        }
    }

    @Test
    fun agePhraseBoundaries() {
        val min = 60_000L
        // Negative ages and anything under a minute read as a moment ago.
        assertEquals("a moment ago", agePhrase(-5_000))
        assertEquals("a moment ago", agePhrase(min - 1))
        assertEquals("a minute ago", agePhrase(min))
        assertEquals("2 minutes ago", agePhrase(2 * min))
        assertEquals("59 minutes ago", agePhrase(60 * min - 1))
        // Hours are floored: 119 minutes is still an hour.
        assertEquals("an hour ago", agePhrase(119 * min))
        assertEquals("2 hours ago", agePhrase(120 * min))
        assertEquals("23 hours ago", agePhrase(24 * 60 * min - 1))
        // A day up to just under two days reads as yesterday, and whole days follow from 48 h on.
        assertEquals("yesterday", agePhrase(24 * 60 * min))
        assertEquals("yesterday", agePhrase(48 * 60 * min - 1))
        assertEquals("2 days ago", agePhrase(48 * 60 * min))
    }
}

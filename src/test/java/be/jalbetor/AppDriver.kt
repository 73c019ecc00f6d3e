package be.jalbetor

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import be.jalbetor.ui.MainActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Test helper: the app as Robolectric runs it, driven through its semantics tree as a user would. */
class AppDriver private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /** Lets the main looper run for [ms] of Robolectric time (frames, delays, posted results). */
    fun settle(ms: Long = 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun roots(): List<ViewRootForTest> {
        val views = mutableListOf<View>(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { views += it }
        return views.mapNotNull(::composeRoot)
    }

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        roots().forEach {
            walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    private fun SemanticsNode.words(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes(merged = false).map { it.words() }.filter { it.isNotBlank() }

    fun shows(text: String): Boolean = texts().any { text in it }

    private fun node(text: String): SemanticsNode =
        nodes(merged = true).lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            ?: throw AssertionError("no \"$text\" on screen: ${texts()}")

    fun click(text: String) {
        val onClick = node(text).config.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("\"$text\" is not clickable")
        onClick()
        settle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    /** The keyboard's Done on the text field labelled [label]. */
    fun done(label: String) {
        node(label).config[SemanticsActions.OnImeAction].action!!()
        settle()
    }

    /** Runs the looper until [text] shows, while the app's background threads do their work. */
    fun waitFor(text: String, stepMs: Long = 100, timeoutMs: Long = 20_000): AppDriver {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!shows(text)) {
            if (System.nanoTime() > end) throw AssertionError("\"$text\" never showed: ${texts()}")
            settle(stepMs)
            Thread.sleep(10)
        }
        return this
    }

    /** Diagnostics' manual sign-in: URL and token typed in, Save, then back to Home. */
    fun signIn(url: String, token: String, expect: String = "Signed in as"): AppDriver {
        click("⚙")
        type("Jalbetor URL", url)
        type("Device token (paste to replace)", token)
        click("Save")
        waitFor(expect)
        click("Back")
        return this
    }

    /** Diagnostics' URL field and Save, with no token typed: the app talks to [url] from now on. */
    fun pointAt(url: String): AppDriver {
        click("⚙")
        type("Jalbetor URL", url)
        click("Save")
        return this
    }

    companion object {
        val app: Application get() = ApplicationProvider.getApplicationContext()

        /** Starts MainActivity as the launcher (or [intent], e.g. an enrol link) would. */
        fun launch(intent: Intent? = null): AppDriver {
            val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            return AppDriver(Robolectric.buildActivity(MainActivity::class.java, start).setup()).also {
                running += it
                it.settle(1000)
            }
        }

        private val running = mutableListOf<AppDriver>()

        /**
         * Closes every activity a test started and lets its last work land, so that nothing of it
         * runs on the next test's main looper (call it from @After).
         */
        fun closeAll() {
            running.forEach { it.controller.pause().stop().destroy() }
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            running.clear()
        }

        /** Starts the backend replacement in stubs/ and returns its base URL and first device token. */
        fun backend(label: String = "Robin's phone", pairingSeconds: Int = 300): Backend {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(java, "stubs/JalbetorBackend.java", "0", label, "$pairingSeconds")
                .redirectErrorStream(true).start()
            val lines = process.inputStream.bufferedReader()
            val url = lines.readLine().substringAfter("listening on ")
            val token = lines.readLine().substringAfter(": ")
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            return Backend(url, token, process)
        }

        /** One request as another device would send it: the status and the body. */
        fun http(method: String, url: String, token: String? = null, body: String? = null): Pair<Int, String> {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = method
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
            return code to text
        }

        /** A server on 127.0.0.1 that answers every request with [code] and [body]; its base URL. */
        fun answering(code: Int, body: String): String {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { ex ->
                ex.requestBody.readAllBytes()
                val out = body.toByteArray()
                ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            server.start()
            return "http://127.0.0.1:${server.address.port}"
        }

        /** A base URL where nothing listens. */
        fun nothingListening(): String = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}" }
    }

    data class Backend(val url: String, val token: String, val process: Process) {
        fun stop() {
            process.destroy()
            process.waitFor()
        }
    }
}

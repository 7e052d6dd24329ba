package com.lorbevan.tv.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.input.InputManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowChoreographer
import stubs.server.StubServers

/**
 * The start command's host: Robolectric plays the TV device. It starts the stub servers, launches the
 * app's launcher activity, then reads remote-control words (stdin, or the file given as the first
 * argument), one a line, and after each prints the texts on screen, the focused one, and writes a
 * screenshot under target/screens/.
 */
fun main(args: Array<String>) {
    val base = StubServers.start(Integer.getInteger("lorbevan.stubPort", 8090))
    System.setProperty("lorbevan.serverBase", base)
    println("stub servers: $base")
    args.firstOrNull()?.takeIf { it.isNotBlank() }?.let { System.setProperty("lorbevan.script", it) }
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println("host failed: ${it.trace}") }
    StubServers.stop()
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    private lateinit var controller: ActivityController<out Activity>
    private var shot = 0

    @Test
    fun run() {
        HostDecoders.register()
        // A TV: never in touch mode, frames drawn only as the clock moves (an endless animation
        // can't hold the host), and a D-pad remote that the system knows.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ShadowChoreographer.setPaused(true)
        val inputManager = ApplicationProvider.getApplicationContext<Context>().getSystemService(InputManager::class.java)
        shadowOf(inputManager).addInputDevice(remote)
        launch()
        report("START")
        val script = System.getProperty("lorbevan.script")
        val input = if (script != null) File(script).bufferedReader() else BufferedReader(InputStreamReader(System.`in`))
        input.useLines { lines ->
            for (raw in lines) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                val word = line.substringBefore(' ').uppercase()
                val rest = line.substringAfter(' ', "")
                when (word) {
                    "UP" -> press(KeyEvent.KEYCODE_DPAD_UP)
                    "DOWN" -> press(KeyEvent.KEYCODE_DPAD_DOWN)
                    "LEFT" -> press(KeyEvent.KEYCODE_DPAD_LEFT)
                    "RIGHT" -> press(KeyEvent.KEYCODE_DPAD_RIGHT)
                    "OK" -> press(KeyEvent.KEYCODE_DPAD_CENTER)
                    "BACK" -> press(KeyEvent.KEYCODE_BACK)
                    "LONG_OK" -> press(KeyEvent.KEYCODE_DPAD_CENTER, holdMs = 600)
                    "FF_HOLD" -> press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, holdMs = 800)
                    "TEXT" -> type(rest)
                    "WAIT" -> settle(rest.toLongOrNull() ?: 1000)
                    "RESTART" -> {
                        controller.pause().stop().destroy()
                        launch()
                    }
                    "QUIT" -> return
                    else -> println("unknown word: $line")
                }
                report(line)
                // The app closed its activity (Salir): the system destroys it and the TV is back home.
                if (activity().isFinishing) {
                    controller.pause().stop().destroy()
                    println("app finished")
                    return
                }
            }
        }
    }

    /** Starts the activity that the manifest names as the launcher, as the TV home screen does. */
    private fun launch() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out Activity>
        controller = Robolectric.buildActivity(type, intent.setClassName(context, info.name)).setup()
        // The first frame attaches the window; then it takes the focus, as a launched activity's does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        controller.windowFocusChanged(true)
        report("LAUNCH")
        settle(1500)
    }

    private fun activity(): Activity = controller.get()

    /**
     * Runs [ms] milliseconds of the app's clock in 16 ms frames, and lets the app's background
     * threads run at least as long.
     */
    private fun settle(ms: Long) {
        repeat(((ms + 15) / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // The frame's traversal, which Robolectric's window never draws: lay out what it composed.
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(16)
        }
    }

    private fun press(code: Int, holdMs: Long = 0) {
        val down = SystemClock.uptimeMillis()
        send(remoteKey(down, down, KeyEvent.ACTION_DOWN, code, 0))
        var repeat = 0
        var held = 0L
        while (held < holdMs) {
            settle(50)
            held += 50
            // A held remote key repeats its down event, as a real device does.
            val now = SystemClock.uptimeMillis()
            send(remoteKey(down, now, KeyEvent.ACTION_DOWN, code, ++repeat))
        }
        val up = SystemClock.uptimeMillis()
        send(remoteKey(down, up, KeyEvent.ACTION_UP, code, 0))
        settle(400)
    }

    /** Hands [event] to the window's input stages, as the system does: what no view takes moves focus. */
    private fun send(event: KeyEvent) {
        activity().window.decorView.viewRootImpl.dispatchInputEvent(event)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A key event as the TV remote's D-pad sends it (text fields let such keys move focus). */
    private fun remoteKey(down: Long, time: Long, action: Int, code: Int, repeat: Int) = KeyEvent(
        down, time, action, code, repeat, 0, REMOTE_ID, 0, 0, REMOTE_SOURCES,
    ).also { shadowOf(it).setDevice(remote) }

    private companion object {
        const val REMOTE_ID = 7
        const val REMOTE_SOURCES = InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD
        val remote: InputDevice = InputDeviceBuilder.newBuilder().setId(REMOTE_ID).setName("remote")
            .setSources(REMOTE_SOURCES).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build()
    }

    /** Types [text] at the end of the focused text field. */
    private fun type(text: String) {
        val node = roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsActions.SetText in it.config }
        if (node == null) {
            println("no focused text field")
            return
        }
        val old = node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(old + text))
        settle(400)
    }

    private fun report(word: String) {
        // The picture first: drawing lays out what the last frame changed, and the texts follow it.
        val file = screenshot(word)
        val texts = mutableListOf<String>()
        var focused: String? = null
        for (root in roots()) {
            all(root.semanticsOwner.unmergedRootSemanticsNode).forEach { texts += textsOf(it) }
            // In the merged tree a focused button or row carries the texts of its children.
            all(root.semanticsOwner.rootSemanticsNode)
                .filter { it.config.getOrNull(SemanticsProperties.Focused) == true }
                .forEach { focused = textsOf(it).joinToString(" ").ifEmpty { "(no text)" } }
        }
        println("> $word")
        println("screen: " + texts.filter { it.isNotBlank() }.joinToString(" | "))
        println("focus: ${focused ?: "(none)"}")
        println("png: $file")
        // A screen of the system that the app opens (install permission, installer) is not drawn here.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            ?.let { println("started: ${it.action ?: it.component}") }
        System.out.flush()
    }

    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun all(node: SemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { all(it) }

    /** Every Compose root on screen: the activity's and any dialog's window. */
    private fun roots(): List<RootForTest> {
        val global = WindowManagerGlobal.getInstance()
        val views = global.viewRootNames.mapNotNull { global.getRootView(it) }.ifEmpty {
            listOf(activity().window.decorView)
        }
        return views.flatMap { composeRoots(it) }
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenshot(word: String): String {
        val dir = File("target/screens").apply { mkdirs() }
        val name = "%03d-%s.png".format(++shot, word.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(30))
        val file = File(dir, name)
        val decor = activity().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }
}

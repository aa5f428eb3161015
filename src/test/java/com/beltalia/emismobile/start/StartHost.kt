package com.beltalia.emismobile.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.Checkable
import android.widget.EditText
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.authenticationmanager.login.LoginFragment
import com.beltalia.emismobile.testing.FragmentHost
import com.beltalia.emismobile.testing.WebSignIn
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start: runs the manifest's Application and launcher activity under Robolectric (the app's host
 * here) and reads a person's actions from standard input, one a line:
 *   tap ID|TEXT   type ID TEXT   menu ID|TITLE   drawer [ID|TEXT]   back   wait [MS]   screen
 *   shot FILE.png   open ACTIVITY-CLASS|FRAGMENT-CLASS [key=value ...]   signin USER PASSWORD   quit
 * Started by tools/start.sh (`main` below), not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHost {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val current get() = stack.lastOrNull()?.get()

    @Test
    fun run() {
        com.beltalia.emismobile.testing.FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.className
        val launcherClass = launcher?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (launcherClass == null) println("The launcher activity $launcher is not in the build yet: use 'open'.")
        else launch(Intent(app, launcherClass))
        settle()
        printScreen()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == "quit") break
            try {
                command(line)
            } catch (e: Throwable) {
                println("error: $e")
                e.printStackTrace(System.out)
            }
        }
        stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    private fun command(line: String) {
        val parts = line.split(" ", limit = 2)
        val arg = parts.getOrNull(1)?.trim() ?: ""
        when (parts[0]) {
            // as a finger does: the touch goes to the nearest clickable view around what is named
            "tap" -> find(arg)?.let { generateSequence(it) { v -> v.parent as? View }.firstOrNull { v -> v.isClickable } ?: it }
                ?.let { it.performClick(); settle(); println("tapped ${describe(it)}") }
            "type" -> {
                val (name, text) = arg.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                (find(name) as? TextView)?.let { it.requestFocus(); it.text = ""; (it as? EditText)?.append(text) ?: it.setText(text); settle() }
            }
            "menu" -> menu(arg)
            "drawer" -> {
                val drawer = roots().firstNotNullOfOrNull { all(it).filterIsInstance<DrawerLayout>().firstOrNull() }
                if (drawer == null) println("no drawer on this screen") else {
                    drawer.openDrawer(GravityCompat.START); settle()
                    if (arg.isNotEmpty()) find(arg)?.let { it.performClick(); settle() }
                }
            }
            "back" -> { current?.let { if (!it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) || !it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))) it.onBackPressed() }; settle() }
            "wait" -> settle(arg.toLongOrNull() ?: 2000)
            "screen" -> printScreen()
            "shot" -> shot(arg.ifEmpty { "screen.png" })
            "open" -> open(arg)
            "signin" -> {
                val (user, password) = arg.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                val web = roots().flatMap { all(it) }.filterIsInstance<WebView>().firstOrNull()
                if (web == null) println("no web page on screen") else { WebSignIn.signIn(web, user, password); settle(3000) }
            }
            else -> println("unknown command: ${parts[0]}")
        }
    }

    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }

    private fun open(arg: String) {
        val words = arg.split(" ")
        val cls = Class.forName(words[0])
        val extras = Bundle().apply { words.drop(1).map { it.split("=", limit = 2) }.forEach { putString(it[0], it.getOrElse(1) { "" }) } }
        val app = RuntimeEnvironment.getApplication()
        if (Activity::class.java.isAssignableFrom(cls)) launch(Intent(app, cls).putExtras(extras))
        else {
            launch(Intent(app, FragmentHost::class.java))
            val fragment = cls.getDeclaredConstructor().newInstance() as Fragment
            fragment.arguments = extras
            // LoginFragment is found by its tag "Login", as LoginActivity adds it
            (current as FragmentHost).show(fragment, if (cls == LoginFragment::class.java) "Login" else cls.simpleName)
        }
        settle()
    }

    private fun menu(arg: String) {
        val activity = current ?: return
        val menu = shadowOf(activity).optionsMenu
        val item = (0 until (menu?.size() ?: 0)).map { menu!!.getItem(it) }
            .firstOrNull { idName(it.itemId) == arg || it.title?.toString().equals(arg, true) }
        if (item == null) println("no menu item '$arg'") else { activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item); settle() }
    }

    /** Runs the main looper and gives background work time, then follows activities started or finished. */
    private fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            followActivities()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun followActivities() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component == null) { println("(intent sent: ${next.action} ${next.data ?: ""})"); continue }
            launch(next)
        }
        while (stack.isNotEmpty() && current!!.isFinishing) {
            runCatching { stack.removeAt(stack.size - 1).pause().stop().destroy() }
            stack.lastOrNull()?.let { runCatching { it.restart().resume() } }
            if (stack.isEmpty()) println("(the last activity finished)")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        // the current activity's window (the largest) first, its dialogs over it after; the activities below are hidden
        val token = current?.window?.attributes?.token
        return (field.get(global) as List<View>).filter { it.isShown && (it.layoutParams as? WindowManager.LayoutParams)?.token == token }
            .sortedByDescending { it.width * it.height }
    }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun find(key: String): View? {
        val views = roots().reversed().flatMap { all(it) }.filter { it.isShown }
        val found = views.firstOrNull { idName(it.id) == key }
            ?: views.firstOrNull { (it as? TextView)?.text?.toString().equals(key, true) }
            ?: views.firstOrNull { it.contentDescription?.toString().equals(key, true) }
        if (found == null) println("no view '$key' on screen")
        return found
    }

    private fun idName(id: Int): String? =
        if (id == View.NO_ID) null else runCatching { current!!.resources.getResourceEntryName(id) }.getOrNull()

    private fun describe(v: View): String = buildString {
        append(v.javaClass.simpleName)
        idName(v.id)?.let { append(" #").append(it) }
        (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { append(" \"").append(it.toString().replace("\n", "\\n")).append('"') }
        if (v is TextView && v !is EditText && v.text.isNullOrEmpty()) v.hint?.let { append(" hint=\"").append(it).append('"') }
        if (v is EditText) v.hint?.let { append(" hint=\"").append(it).append('"') }
        if (v is Checkable) append(if (v.isChecked) " [checked]" else " [unchecked]")
        if (!v.isEnabled) append(" [disabled]")
    }

    private fun printScreen() {
        println("== ${current?.javaClass?.name ?: "no activity"} (title: ${current?.title ?: ""})")
        roots().forEach { root -> print(root, 0) }
    }

    private fun print(v: View, depth: Int) {
        if (!v.isShown) return
        val interesting = v.id != View.NO_ID || v is TextView || v is Checkable
        if (interesting) println("  ".repeat(depth) + describe(v))
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { print(g.getChildAt(it), if (interesting) depth + 1 else depth) } }
    }

    private fun shot(path: String) {
        val root = roots().firstOrNull() ?: return println("nothing on screen")
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots().forEach { r -> canvas.save(); val loc = IntArray(2); r.getLocationOnScreen(loc); canvas.translate(loc[0].toFloat(), loc[1].toFloat()); r.draw(canvas); canvas.restore() }
        FileOutputStream(File(path)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${File(path).absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartHost::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

package com.beltalia.emismobile.start

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.Checkable
import android.widget.EditText
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.beltalia.emismobile.authenticationmanager.login.LoginFragment
import com.beltalia.emismobile.testing.FragmentHost
import com.beltalia.emismobile.testing.PostcodeGeocoder
import com.beltalia.emismobile.testing.WebSignIn
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowFilter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration

/**
 * The start: runs the manifest's Application and launcher activity under Robolectric (the app's host
 * here) on a phone-sized screen and reads a person's actions from standard input, one a line:
 *   tap ID|TEXT   type ID TEXT   key ID search|done|go|next|send|enter   swipe ID|TEXT left|right|up|down
 *   drag ID X,Y X,Y ...   menu [ID|TITLE]   drawer [ID|TEXT]   back   wait [MS]   clock +MINUTES
 *   allow   deny   location LAT LNG   network off|on   screen   shot FILE.png
 *   open ACTIVITY-CLASS|FRAGMENT-CLASS [key=value ...]   signin USER PASSWORD   quit
 * A view is named by id name, text or content description; "NAME in ANCHOR" is the nearest NAME around ANCHOR.
 * As a phone does (with a screen lock set), it shows every window of the activity (dialogs, popups), touches
 * rather than clicks, lets its clock run, hands activity results back, answers the camera with a plain picture,
 * asks on permission requests and geocodes the stand-in's postcodes (PostcodeGeocoder).
 * Started by tools/start.sh [key=value ...] (`main` below: string extras for the launcher activity), not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [PostcodeGeocoder::class, StartHost.Task::class, StartHost.Filtering::class])
class StartHost {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val current get() = stack.lastOrNull()?.get()
    private var last: Activity? = null
    private val display by lazy { RuntimeEnvironment.getApplication().resources.displayMetrics.let { Canvas(Bitmap.createBitmap(it.widthPixels, it.heightPixels, Bitmap.Config.ARGB_8888)) } }
    /** An activity started for a result: the activity that asked and its request. */
    private val callers = HashMap<Activity, Pair<ActivityController<out Activity>, Intent>>()
    private val asked = HashSet<ShadowActivity.PermissionsRequest>()
    private var prompt: ShadowActivity.PermissionsRequest? = null
    private var toasts = 0
    private var network: NetworkInfo? = null
    private val online = ProxySelector.getDefault()

    @Test
    fun run() {
        com.beltalia.emismobile.testing.FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true) // the phone has a screen lock
        // frames come at the display's rate as the clock runs (else each frame runs the next at once: an animation can spin)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.className
        val launcherClass = launcher?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (launcherClass == null) println("The launcher activity $launcher is not in the build yet: use 'open'.")
        else launch(Intent(Intent.ACTION_MAIN).setClass(app, launcherClass).putExtras(extras(launchExtras))) // as a launcher or `am start -e key value` starts it: the root of its task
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
        stack.reversed().forEach { close(it) }
    }

    private fun command(line: String) {
        val parts = line.split(" ", limit = 2)
        val arg = parts.getOrNull(1)?.trim() ?: ""
        val app = RuntimeEnvironment.getApplication()
        when (parts[0]) {
            "tap" -> find(arg)?.let { tap(it) }
            "hold" -> find(arg)?.let { v -> println("held ${describe(v)}"); touch(v, List(80) { v.width / 2f to v.height / 2f }) }
            "type" -> {
                // "type NAME in ANCHOR TEXT": the anchor is the fewest words after "in" that name a view on screen
                val words = arg.split(" ")
                val named = if (words.getOrNull(1) != "in") 1 else (3..words.size).firstOrNull { n ->
                    match(roots().reversed().flatMap { all(it) }, words.subList(2, n).joinToString(" ")) != null } ?: 1
                val (name, text) = words.take(named).joinToString(" ") to words.drop(named).joinToString(" ")
                (find(name) as? TextView)?.let { it.requestFocus(); it.text = ""; (it as? EditText)?.append(text) ?: it.setText(text); settle() }
            }
            // the keyboard's action key, as the input method sends it
            "key" -> {
                val (name, action) = arg.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "enter" } }
                (find(name) as? TextView)?.let { v ->
                    v.requestFocus()
                    if (action == "enter") listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { v.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_ENTER)) }
                    else v.onEditorAction(mapOf("search" to EditorInfo.IME_ACTION_SEARCH, "done" to EditorInfo.IME_ACTION_DONE, "go" to EditorInfo.IME_ACTION_GO,
                        "next" to EditorInfo.IME_ACTION_NEXT, "send" to EditorInfo.IME_ACTION_SEND).getValue(action))
                    settle()
                }
            }
            // a finger across the window's width at the height of the view named, or up or down along the view's part in sight
            "swipe" -> find(arg.substringBeforeLast(" "))?.let { v ->
                val at = IntArray(2).also { v.getLocationInWindow(it) }
                val sight = Rect().also { v.getGlobalVisibleRect(it) }
                val across = listOf(v.rootView.width * 0.1f - at[0] to v.height / 2f, v.rootView.width * 0.9f - at[0] to v.height / 2f)
                val along = listOf(v.width / 2f to sight.top + sight.height() * 0.9f - at[1], v.width / 2f to sight.top + sight.height() * 0.1f - at[1])
                println("swiped ${describe(v)}")
                touch(v, when (arg.substringAfterLast(" ")) { "right" -> across; "left" -> across.reversed(); "up" -> along; else -> along.reversed() })
            }
            // a finger down at the first point (the view's own pixels), moving through the others, up at the last
            "drag" -> arg.split(" ").let { words ->
                find(words[0])?.let { v -> println("dragged on ${describe(v)}"); touch(v, words.drop(1).map { p -> p.split(",").let { it[0].toFloat() to it[1].toFloat() } }) }
            }
            "menu" -> menu(arg)
            "drawer" -> {
                val drawer = roots().firstNotNullOfOrNull { all(it).filterIsInstance<DrawerLayout>().firstOrNull() }
                if (drawer == null) println("no drawer on this screen") else {
                    drawer.openDrawer(GravityCompat.START, false); settle()
                    val panel = (0 until drawer.childCount).map { drawer.getChildAt(it) }.filter { (it.layoutParams as DrawerLayout.LayoutParams).gravity != Gravity.NO_GRAVITY }
                    if (arg.isNotEmpty()) (match(panel.flatMap { all(it) }, arg) ?: find(arg))?.let { tap(it) }
                }
            }
            // the back key goes to the top window: a popup or dialog closes, else the activity goes back
            "back" -> {
                roots().lastOrNull()?.let { top ->
                    val handled = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }.all { it }
                    if (!handled && top === current?.window?.decorView) current?.onBackPressed()
                }
                settle()
            }
            "wait" -> settle(arg.toLongOrNull() ?: 2000)
            "clock" -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((arg.removePrefix("+").toDouble() * 60_000).toLong())); settle() }
            "allow", "deny" -> answer(parts[0] == "allow")
            "location" -> {
                val (lat, lng) = arg.split(" ").map { it.toDouble() }
                val fix = Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                }
                shadowOf(app.getSystemService(LocationManager::class.java)).apply { setProviderEnabled(LocationManager.GPS_PROVIDER, true); setLastKnownLocation(LocationManager.GPS_PROVIDER, fix); simulateLocation(fix) }
                settle()
            }
            // Android reports no network, and no connection gets through
            "network" -> {
                val manager = app.getSystemService(ConnectivityManager::class.java)
                if (arg == "off") { network = network ?: manager.activeNetworkInfo; shadowOf(manager).setActiveNetworkInfo(null); ProxySelector.setDefault(Offline) }
                else { network?.let { shadowOf(manager).setActiveNetworkInfo(it) }; ProxySelector.setDefault(online) }
                settle()
            }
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

    private fun tap(v: View) {
        println("tapped ${describe(v)}")
        touch(v, listOf(v.width / 2f to v.height / 2f, v.width / 2f to v.height / 2f))
    }

    /** A finger on the screen: the view is scrolled into sight, then down, moves (at most 10 px and 10 ms apart) and up go through its window's root. */
    private fun touch(v: View, points: List<Pair<Float, Float>>) {
        v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val root = v.rootView
        val path = listOf(points.first()) + points.zipWithNext().flatMap { (a, b) ->
            val steps = maxOf(1, (Math.hypot((b.first - a.first).toDouble(), (b.second - a.second).toDouble()) / 10).toInt())
            (1..steps).map { a.first + (b.first - a.first) * it / steps to a.second + (b.second - a.second) * it / steps }
        }
        val down = SystemClock.uptimeMillis()
        path.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; path.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            root.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        settle(1000) // what the touch opened or closed has moved in (a popup's exit takes most of a second)
    }

    private fun launch(intent: Intent, request: Intent? = null) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val below = stack.lastOrNull()?.takeIf { !it.get().isFinishing }
        below?.pause()
        val controller = Robolectric.buildActivity(cls, intent)
        // only the first activity of the task is its root (LoginActivity and the session timer ask)
        shadowOf(controller.get()).setIsTaskRoot(stack.all { it.get().isFinishing })
        if (request != null && below != null) callers[controller.get()] = below to request
        stack.add(controller)
        last = controller.get()
        controller.setup()
        below?.stop()
    }

    private fun open(arg: String) {
        val words = arg.split(" ")
        val cls = Class.forName(words[0])
        val extras = extras(words.drop(1))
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

    private fun extras(pairs: List<String>) = Bundle().apply { pairs.map { it.split("=", limit = 2) }.forEach { putString(it[0], it.getOrElse(1) { "" }) } }

    /** Picks an item of the menu the activity built (Robolectric records it only when onCreateOptionsMenu calls super; else the tool bar's); no name lists them. */
    private fun menu(arg: String) {
        val activity = current ?: return
        val menu = shadowOf(activity).optionsMenu ?: roots().flatMap { all(it) }.filterIsInstance<Toolbar>().firstOrNull()?.menu
        val items = (0 until (menu?.size() ?: 0)).map { menu!!.getItem(it) }.filter { it.isVisible }
        if (arg.isEmpty()) return items.forEach { println("  ${idName(it.itemId)} \"${it.title}\"") }
        val item = items.firstOrNull { idName(it.itemId) == arg || it.title?.toString().equals(arg, true) }
        if (item == null) println("no menu item '$arg'") else { activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item); settle() }
    }

    /** Runs the main looper, its clock moving on with the real one, and gives background work time; then follows activities started or finished. */
    private fun settle(ms: Long = 500) {
        val start = System.currentTimeMillis()
        var ran = 0L
        do {
            Thread.sleep(20)
            val now = System.currentTimeMillis() - start
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran))
            ran = now
            // a frame drawn: each window that changed draws itself (a view's onDraw runs, as the image editor's that reads the
            // image's scale), and scrollers move on (the drawer, a row's swipe)
            roots().forEach { r -> if (r.isDirty) frame(r, display); all(r).forEach { it.computeScroll() } }
            // the window manager gives the focus to the top window that takes it (a field shows its suggestions only then)
            val focusable = roots().filter { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
            focusable.forEach { r -> if (r.hasWindowFocus() != (r === focusable.last())) Shadow.extract<ShadowViewRootImpl>(r.parent).callWindowFocusChanged(r === focusable.last()) }
            followActivities()
            notices()
        } while (ran < ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun followActivities() {
        val app = RuntimeEnvironment.getApplication()
        // finishAffinity finishes the activities below in the task too
        stack.indexOfLast { (shadowOf(it.get()) as? Task)?.finishedTask == true }.let { i -> stack.take(maxOf(i, 0)).forEach { it.get().finish() } }
        while (true) {
            val started = last?.let { shadowOf(it).nextStartedActivityForResult } ?: break
            shadowOf(app).nextStartedActivity // the same start, from Robolectric's other list
            val next = started.intent
            val request = next.takeIf { started.requestCode >= 0 }
            val caller = stack.lastOrNull()
            if (next.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue // the prompt: notices() shows it
            if (next.action == MediaStore.ACTION_IMAGE_CAPTURE && caller != null) camera(caller, request)
            else if (next.component == null) println("(intent sent: ${next.action} ${next.data ?: ""})")
            else launch(next, request)
        }
        // a finished activity leaves; the one back in front gets the result it asked for and resumes
        for (done in stack.filter { it.get().isFinishing }) {
            val top = done === stack.last()
            stack.remove(done)
            val asked = callers.remove(done.get())
            if (top) {
                runCatching { done.pause() }
                stack.lastOrNull()?.let { back ->
                    runCatching { comeBack(back, asked?.takeIf { it.first === back }?.second, shadowOf(done.get()).resultCode, shadowOf(done.get()).resultIntent) }
                        .onFailure { println("error: $it") }
                }
            }
            close(done)
            if (stack.isEmpty()) println("(the last activity finished)")
        }
    }

    /** The camera app: a plain picture, written where the request asks (EXTRA_OUTPUT), else handed back as the result's "data" bitmap. */
    private fun camera(caller: ActivityController<out Activity>, request: Intent?) {
        val picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(150, 180, 210)) }
        val output = request?.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        output?.let { uri -> caller.get().contentResolver.openOutputStream(uri)!!.use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        println("(the camera took a picture)")
        caller.pause().stop()
        comeBack(caller, request, Activity.RESULT_OK, if (output == null) Intent().putExtra("data", picture) else null)
    }

    private fun comeBack(c: ActivityController<out Activity>, request: Intent?, code: Int, data: Intent?) {
        if (state(c) == Lifecycle.State.CREATED) c.restart()
        request?.let { shadowOf(c.get()).receiveResult(it, code, data) }
        if (state(c) != Lifecycle.State.RESUMED) c.resume()
    }

    private fun close(c: ActivityController<out Activity>) = runCatching {
        if (state(c) == Lifecycle.State.RESUMED) c.pause()
        if (state(c) == Lifecycle.State.STARTED) c.stop()
        c.destroy()
    }

    private fun state(c: ActivityController<out Activity>) = (c.get() as? LifecycleOwner)?.lifecycle?.currentState

    /** What the phone shows over the app: a permission prompt and toasts. */
    private fun notices() {
        current?.let { shadowOf(it).lastRequestedPermission }?.takeIf { asked.add(it) }?.let { prompt = it; printPrompt() }
        val shown = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        shown.drop(toasts).forEach { println("(toast: ${ReflectionHelpers.getField<String>(Shadow.extract<ShadowToast>(it), "text")})") }
        toasts = shown.size
    }

    private fun printPrompt() = prompt?.let { println("(permission prompt: ${it.requestedPermissions.joinToString { p -> p.substringAfterLast('.') }}: allow or deny)") }

    private fun answer(allow: Boolean) {
        val p = prompt ?: return println("no permission prompt")
        prompt = null
        val app = RuntimeEnvironment.getApplication()
        if (allow) shadowOf(app).grantPermissions(*p.requestedPermissions) else shadowOf(app).denyPermissions(*p.requestedPermissions)
        // once denied, Android tells the app to explain before it asks again
        p.requestedPermissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, !allow) }
        println(if (allow) "allowed" else "denied")
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        current?.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, IntArray(p.requestedPermissions.size) { result })
        settle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        val views = (field.get(global) as List<View>).filter { it.isShown }
        // the current activity's windows (the activities below are hidden): its own first, then its dialogs
        // and the popups over its windows (token: the window they sit on), in the order they opened
        val tokens = hashSetOf<Any?>((current ?: return emptyList()).window?.attributes?.token)
        val mine = LinkedHashSet<View>()
        while (mine.addAll(views.filter { (it.layoutParams as? WindowManager.LayoutParams)?.token in tokens })) mine.forEach { tokens.add(it.windowToken) }
        return views.filter { it in mine }.sortedBy { if (it === current?.window?.decorView) 0 else 1 }
    }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /** The view named (id name, text or content description); "NAME in ANCHOR": the nearest one around ANCHOR (a row's ⋮). */
    private fun find(key: String): View? {
        val anchor = key.substringAfter(" in ", "").takeIf { it.isNotEmpty() }?.let { find(it) ?: return null }
        val name = key.substringBefore(" in ")
        val found = if (anchor == null) match(roots().reversed().flatMap { all(it) }, name)
            else generateSequence(anchor) { it.parent as? View }.firstNotNullOfOrNull { match(all(it), name) }
        if (found == null) println("no view '$key' on screen")
        return found
    }

    // a text with a line break (a tab title) is named by its first line, or with the break as a space; spaces around don't count
    private fun match(all: List<View>, key: String): View? = all.filter { seen(it) }.let { views ->
        views.firstOrNull { idName(it.id) == key }
            ?: views.firstOrNull { (it as? TextView)?.text?.toString()?.let { t -> t.substringBefore('\n').trim().equals(key, true) || t.replace('\n', ' ').trim().equals(key, true) } == true }
            ?: views.firstOrNull { it.contentDescription?.toString().equals(key, true) }
    }

    /** Shown, and not off to the side of its window (a pager's other pages). */
    private fun seen(v: View): Boolean {
        val x = IntArray(2).also { v.getLocationInWindow(it) }[0]
        return v.isShown && x < v.rootView.width && x + maxOf(v.width, 1) > 0
    }

    private fun idName(id: Int): String? =
        if (id == View.NO_ID || id ushr 24 == 0) null else runCatching { current!!.resources.getResourceEntryName(id) }.getOrNull()

    private fun describe(v: View): String = buildString {
        append(v.javaClass.simpleName)
        idName(v.id)?.let { append(" #").append(it) }
        (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { append(" \"").append(it.toString().replace("\n", "\\n")).append('"') }
        if (v is TextView && v !is EditText && v.text.isNullOrEmpty()) v.hint?.let { append(" hint=\"").append(it).append('"') }
        if (v is EditText) v.hint?.let { append(" hint=\"").append(it).append('"') }
        if (v is WebView) shadowOf(v).lastLoadDataWithBaseURL?.data?.let { append(" page=\"").append(it.replace("\n", "\\n")).append('"') }
        if (v is Checkable) append(if (v.isChecked) " [checked]" else " [unchecked]")
        if (!v.isEnabled) append(" [disabled]")
        if (v.width == 0 || v.height == 0) append(" [zero size]")
    }

    private fun printScreen() {
        println("== ${current?.javaClass?.name ?: "no activity"} (title: ${current?.title ?: ""})")
        roots().forEach { root -> print(root, 0) }
        printPrompt()
    }

    private fun print(v: View, depth: Int) {
        if (!seen(v)) return
        val interesting = v.id != View.NO_ID || v is TextView || v is Checkable
        if (interesting) println("  ".repeat(depth) + describe(v))
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { print(g.getChildAt(it), if (interesting) depth + 1 else depth) } }
    }

    /** A window draws as a phone's frame draws it: the frame's time first (a view's animation, as a fragment's slide in, reads it), then the views. */
    private fun frame(root: View, canvas: Canvas) {
        ReflectionHelpers.getField<Any?>(root, "mAttachInfo")?.let { ReflectionHelpers.setField(it, "mDrawingTime", SystemClock.uptimeMillis()) }
        root.draw(canvas)
    }

    private fun shot(path: String) {
        val root = roots().firstOrNull() ?: return println("nothing on screen")
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // each window where the window manager puts it: by its gravity and offset on the screen
        roots().forEach { r ->
            val lp = r.layoutParams as WindowManager.LayoutParams
            val at = Rect().also { Gravity.apply(lp.gravity, r.width, r.height, Rect(0, 0, bitmap.width, bitmap.height), lp.x, lp.y, it) }
            canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); frame(r, canvas); canvas.restore()
        }
        FileOutputStream(File(path)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${File(path).absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    /** As on a phone, finishAffinity finishes the activities below in the task too (followActivities does that). */
    @Implements(Activity::class)
    class Task : ShadowActivity() {
        var finishedTask = false

        @Implementation
        override fun finishAffinity() {
            super.finishAffinity()
            finishedTask = true
        }

        /** The recreated window's first frame comes a frame later (the display's rate, run()), but ActivityController.recreate waits for its view root without moving the clock: the clock moves on a frame while it waits. */
        @Implementation
        override fun recreate() {
            super.recreate()
            Handler(Looper.getMainLooper()).post { ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay()) }
        }
    }

    /** As on a phone, a filter (a field's suggestions) hands its results back after the change that asked (Robolectric's filters at once, inside it). */
    @Implements(android.widget.Filter::class)
    class Filtering : ShadowFilter() {
        @Implementation
        override fun filter(constraint: CharSequence?, listener: android.widget.Filter.FilterListener?) {
            Handler(Looper.getMainLooper()).post { super.filter(constraint, listener) }
        }
    }

    /** No network: every connection is refused. */
    private object Offline : ProxySelector() {
        override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))
        override fun connectFailed(uri: URI?, address: SocketAddress?, e: IOException?) {}
    }

    companion object {
        /** key=value string extras for the launcher activity (tools/start.sh dataset=demo); a system property reaches the run's own class loader. */
        private val launchExtras get() = System.getProperty("start.extras", "").split(" ").filter { it.isNotEmpty() }

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.extras", args.joinToString(" "))
            val result = JUnitCore().run(StartHost::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/*
 * Drives the login flows under Robolectric against a StubServer started fresh for each test:
 * server settings, web sign-in through B2C or an identity server, offline login with its attempt
 * counter, the demo dataset and the app info screen. start() points UserSessionCache's secondary
 * URL at the server, and stop() shuts it down and clears the user, services and default title,
 * because those live for the whole process and would carry into the next test. Each interaction
 * clicks a real view and then drains the main looper (tap, idle, waitFor), so posted work and
 * fragment transactions finish before the next lookup. The full sign-ins run from LoginActivity
 * through the service picker to the intent that starts AppointmentsActivity, and they check the
 * database through count().
 */
package com.beltalia.emismobile.authenticationmanager

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.authenticationmanager.controllers.LoginActivity
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.authenticationmanager.helpers.AuthUrlBuilder
import com.beltalia.emismobile.authenticationmanager.login.LoginFragment
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.cryptography.KeyGenerator
import com.beltalia.emismobile.framework.database.DatabaseOpenHelper
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.userservices.UserServicesAdapter
import com.beltalia.emismobile.framework.util.UniqueIdProvider
import com.beltalia.emismobile.framework.util.auth.AuthenticationSaver
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.stubserver.StubServer
import com.beltalia.emismobile.testing.FakeAndroidKeyStore
import com.beltalia.emismobile.testing.StandIn
import com.beltalia.emismobile.testing.FragmentHost
import com.beltalia.emismobile.testing.WebSignIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The login screen (in a bare host, behind LoginActivity's checks) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Set in start() before every test, so each test gets its own server and its own base URL.
     */
    private lateinit var server: StubServer

    /**
     * The steps run in this order: the key store is installed first, then the server starts, and
     * the ServiceClient singleton is dropped before the secondary URL is set, so nothing built in
     * this test reads a client or address from an earlier one.
     */
    @Before
    fun start() {
        FakeAndroidKeyStore.install()
        // Port 0 is passed, so every address in the tests is read back through server.baseUrl()
        // rather than written out.
        server = StubServer.start(0)
        // Without this, ServiceClient.getInstance could return a client built in an earlier test,
        // and the settings test's baseUrl check would read that client's address.
        ServiceClient.setInstance(null)
        // The app info test expects exactly this address in its secondaryUrlText.
        UserSessionCache.setSecondaryUrl(server.baseUrl())
    }

    /**
     * JUnit runs this after every test, passed or failed, so a failing test still stops its
     * server.
     */
    @After
    fun stop() {
        StandIn.stop(server)
        // process-wide state the login leaves: demo mode, the signed-in user and services
        com.beltalia.emismobile.resources.ResourceConstants.defaultTitle = null
        UserSessionCache.user = null
        UserSessionCache.services = null
    }

    /**
     * Hosts LoginFragment alone in FragmentHost's activity rather than in LoginActivity, so the
     * launcher's checks and their dialogs are absent. The fragment is found again by its tag so
     * the instance the host actually added is returned.
     */
    private fun openLogin() = FragmentHost.open(LoginFragment(), "Login").supportFragmentManager.findFragmentByTag("Login") as LoginFragment

    /**
     * Polls done() until it is true. Each round fails the test with "waited for <what>" once 30
     * 000 ms have passed, runs the main looper's queued work, then sleeps 20 ms so that background
     * work can progress. With 20 ms sleeps the loop makes at most about 1 500 rounds before the
     * deadline.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("waited for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Counts the rows a query returns by opening the writable database with the key KeyGenerator
     * derives from UniqueIdProvider.uniqueId. The two !! throw unless the app has already created
     * the helper and the id, so it is only called once LoginActivity has been built. use closes
     * the cursor even if count throws.
     */
    private fun count(sql: String, vararg args: String): Int =
        DatabaseOpenHelper.getInstance()!!.getWritableDatabase(KeyGenerator.getKey(UniqueIdProvider.uniqueId!!))
            .rawQuery(sql, args).use { it.count }

    /**
     * A click queues part of its work. Idling afterwards lets the dialogs and fragment
     * transactions it starts be committed before the caller looks them up.
     */
    private fun tap(root: View, id: Int) { root.findViewById<View>(id)!!.performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The settings are typed in as a person enters them and confirmed through the restart prompt.
     * The test then checks that both readers, ServiceClient and AuthUrlBuilder, see them.
     */
    @Test
    fun serverSettingsAreSavedWhereServiceClientAndAuthUrlBuilderReadThem() {
        val login = openLogin()
        val dialog = serverSettings(login)
        dialog.findViewById<EditText>(R.id.host_input)!!.setText("http://care@127.0.0.1:4711/")
        dialog.findViewById<EditText>(R.id.identity_input)!!.setText("https://signin.vendor.example/patient")
        tap(dialog, R.id.confirm_button)
        // The restart prompt lives in LoginFragment's child fragment manager under "DiscardPopup",
        // not in the activity's manager that holds "SettingsPopup".
        val restart = (login.childFragmentManager.findFragmentByTag("DiscardPopup") as DialogFragment).requireView()
        assertEquals("Restart", restart.findViewById<android.widget.TextView>(R.id.positiveButton)!!.text.toString())
        tap(restart, R.id.positiveButton)

        assertEquals("http://care@127.0.0.1:4711/hub", ServiceClient.getInstance(ServiceContext.EmisWeb)!!.baseUrl)
        // Only the prefix is checked, because the query after "authorize?" changes on every call,
        // as the nonce and state test shows.
        assertTrue(AuthUrlBuilder.buildAuthUrl(null).startsWith("https://signin.vendor.example/patient/DEFAULT_APPLICATION_ID/oauth2/v2.0/authorize?"))
    }

    /** Server settings confirmed but the restart refused leave the B2C sign-in as it was. */
    @Test
    fun serverSettingsWithTheRestartRefusedKeepTheB2cSignIn() {
        val login = openLogin()
        val dialog = serverSettings(login)
        dialog.findViewById<EditText>(R.id.host_input)!!.setText("http://care@127.0.0.1:4711/")
        dialog.findViewById<EditText>(R.id.identity_input)!!.setText("https://identity.care.example") // no B2C server
        tap(dialog, R.id.confirm_button)
        // The negative button answers the restart prompt, and the check after it shows that the
        // confirmed settings did not switch B2C off.
        tap((login.childFragmentManager.findFragmentByTag("DiscardPopup") as DialogFragment).requireView(), R.id.negativeButton)
        assertTrue(UserSessionCache.getB2cUrlEnabled())
    }

    /** The login menu's server settings dialog, opened as a person opens it. */
    private fun serverSettings(login: LoginFragment): View {
        // Idling first lets the activity finish its pending work, so its options menu and the
        // settings item exist when they are looked up.
        val host = login.requireActivity()
        shadowOf(Looper.getMainLooper()).idle()
        // The item is passed to onMenuItemSelected as the options panel would pass it, so the
        // activity's own menu handling opens the dialog.
        host.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shadowOf(host).optionsMenu.findItem(R.id.settings_menu))
        shadowOf(Looper.getMainLooper()).idle()
        return (host.supportFragmentManager.findFragmentByTag("SettingsPopup") as DialogFragment).requireView()
    }

    /** From the launcher, as a person starts it: its checks show their alerts (they stay), the sign-in goes on below them. */
    private fun signInAndExpectAppointments() {
        // setup() takes the activity through create, start and resume, as a launch does.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The tamper check's dialog must be added. The rest of the sign-in runs while it is still
        // there.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("TamperDialog")!!.isAdded)
        val login = activity.supportFragmentManager.findFragmentByTag("Login") as LoginFragment
        // Counted before the sign-in so the check afterwards can expect exactly one more
        // successful online audit row, whatever rows exist already.
        val audits = count("SELECT * FROM LoginAudit WHERE Username = ? AND Mode = 'ONLINE' AND LoginStatus = 1", "nurse.one")
        WebSignIn.signIn(login.fragmentLoginBinding.webView, "nurse.one", "Passw0rd!")
        pickServiceAndExpectAppointments(activity)
        // Exactly one User row for the name: a repeated save would make this 2.
        assertEquals(1, count("SELECT * FROM User WHERE UserName = ?", "nurse.one"))
        assertEquals(audits + 1, count("SELECT * FROM LoginAudit WHERE Username = ? AND Mode = 'ONLINE' AND LoginStatus = 1", "nurse.one"))
        assertEquals("SES-501", UserSessionCache.getUser()?.session?.sessionId)
    }

    /** Waits for the service picker, picks the second service and waits for the appointments screen's intent. */
    private fun pickServiceAndExpectAppointments(activity: LoginActivity): android.content.Intent {
        // The picker appears only after the sign-in work completes, so it is waited for by its
        // "User_Services" tag rather than looked up at once.
        waitFor("the service picker") { activity.supportFragmentManager.findFragmentByTag("User_Services") != null }
        val services = activity.supportFragmentManager.findFragmentByTag("User_Services") as DialogFragment
        // A RecyclerView creates no view holders until it is measured and laid out. The 1000×1000
        // layout gives the second row (adapter position 1) a view holder to click.
        services.requireView().findViewById<RecyclerView>(R.id.all_services_list)!!.let { list ->
            list.measure(0, 0); list.layout(0, 0, 1000, 1000)
            (list.findViewHolderForAdapterPosition(1) as UserServicesAdapter.UserServicesViewHolder).binding.row9Layout.performClick()
        }
        var started: android.content.Intent? = null
        // nextStartedActivity hands out each started intent once. Every poll takes the next
        // intent, keeps it in started, and stops when its component is AppointmentsActivity, so
        // intents for other screens started before it are passed over and dropped.
        waitFor("AppointmentsActivity") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started = it }?.component?.className == AppointmentsActivity::class.java.name }
        // Not null here, because waitFor only returns once started holds the matching intent.
        return started!!
    }

    @Test
    fun b2cSignInThroughTheWebViewSavesTheUserAndOpensAppointments() {
        // The B2C sign-in page is served by this test's server.
        UserSessionCache.setB2cUrl(server.baseUrl())
        signInAndExpectAppointments()
    }

    /** Each B2C sign-in page is asked for with its own nonce and state. */
    @Test
    fun b2cSignInUrlsCarryTheirOwnNonceAndState() {
        UserSessionCache.setB2cUrl(server.baseUrl())
        // Two URLs are built back to back with nothing changed in between, so an equal nonce or
        // state could only come from the builder itself.
        val first = android.net.Uri.parse(AuthUrlBuilder.buildAuthUrl(null))
        val second = android.net.Uri.parse(AuthUrlBuilder.buildAuthUrl(null))
        assertTrue(first.getQueryParameter("nonce") != second.getQueryParameter("nonce"))
        assertTrue(first.getQueryParameter("state") != second.getQueryParameter("state"))
    }

    @Test
    fun identityServerSignInReadsTheTokenPage() {
        // With B2C off, the stored URL is used as the identity server's address.
        UserSessionCache.setB2cUrlEnabled(false)
        UserSessionCache.setB2cUrl(server.baseUrl().replace("http://", "http://identity.staff@") + "/identity")
        signInAndExpectAppointments()
    }

    /** A token from the stand-in's identity server, as an earlier online sign-in got it. */
    private fun token(user: String, password: String): String {
        // Logs in at the server's /identity/login with a form-style POST body, and reads the token
        // from the redirect.
        val conn = java.net.URL(server.baseUrl() + "/identity/login").openConnection() as java.net.HttpURLConnection
        // Redirects are not followed, so the response itself carries the Location header that
        // holds the token.
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("username=$user&password=$password".toByteArray()) }
        // Takes everything after the first "token=" in Location. If there is no "token=",
        // substringAfter returns the whole header. If the header is missing, the call throws on
        // null.
        return conn.getHeaderField("Location").substringAfter("token=")
    }

    @Test
    fun offlineLoginChecksTheStoredUserCountsAttemptsAndLocksAtZero() {
        // The token is stored as after an online sign-in, and then the cached user is dropped, so
        // the login has to rebuild the user from storage instead of reading it from memory.
        AuthenticationSaver.saveAuthentication(token("nurse.one", "Passw0rd!"), null, null, false)
        UserSessionCache.user = null
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the device reads as offline, and the visible offline form below
        // shows the login took that path.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // from the launcher: the right password goes on to the service picker, which LoginActivity answers
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get().supportFragmentManager.findFragmentByTag("Login") as LoginFragment
        val form = login.requireView()
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.ll_login_form)!!.visibility)
        // Fills in and submits the form as a person types it, with the same "10001" in the cdbs
        // field each time.
        fun attempt(password: String) {
            form.findViewById<EditText>(R.id.login_user_name)!!.setText("nurse.one")
            form.findViewById<EditText>(R.id.login_password)!!.setText(password)
            form.findViewById<EditText>(R.id.cdbs)!!.setText("10001")
            tap(form, R.id.btn_login)
        }
        // Worked numbers: one wrong password leaves 4, the right one sets the count back to 5, and
        // five wrong ones then take it from 5 to 0.
        attempt("wrong")
        assertEquals(4, UserSessionCache.getOfflineCount())
        attempt("Passw0rd!")
        assertEquals(5, UserSessionCache.getOfflineCount())
        assertEquals("OFFLINE", UserSessionCache.getUser()?.address)
        repeat(5) { attempt("wrong") }
        assertEquals(0, UserSessionCache.getOfflineCount())
        attempt("Passw0rd!") // locked: not even the right password is checked
        assertEquals(0, UserSessionCache.getOfflineCount())
        // Audit tally: one success, and seven failures made up of the first wrong try, the five
        // that caused the lock and the refused try while locked. A locked attempt is still
        // audited.
        assertEquals(1, count("SELECT * FROM LoginAudit WHERE Mode = 'OFFLINE' AND LoginStatus = 1"))
        assertEquals(7, count("SELECT * FROM LoginAudit WHERE Mode = 'OFFLINE' AND LoginStatus = 0"))
    }

    /** After an online login and with no network, the offline form's right password, from the launcher. */
    private fun offlineLoginToAppointments(): android.content.Intent {
        // Same setup as the attempt-counting test, but with a single right password followed by
        // the service picker. It returns the AppointmentsActivity intent for tests that go on to
        // open that screen.
        AuthenticationSaver.saveAuthentication(token("nurse.one", "Passw0rd!"), null, null, false)
        UserSessionCache.user = null
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val form = (activity.supportFragmentManager.findFragmentByTag("Login") as LoginFragment).requireView()
        form.findViewById<EditText>(R.id.login_user_name)!!.setText("nurse.one")
        form.findViewById<EditText>(R.id.login_password)!!.setText("Passw0rd!")
        form.findViewById<EditText>(R.id.cdbs)!!.setText("10001")
        tap(form, R.id.btn_login)
        return pickServiceAndExpectAppointments(activity)
    }

    /** The session is read with the stored token, so the service picker and the appointments follow. */
    @Test
    fun offlineLoginAfterAnOnlineOneReachesTheServicePickerAndAppointments() {
        offlineLoginToAppointments()
        // After the offline login the session comes back under the same id as online.
        assertEquals("SES-501", UserSessionCache.getUser()?.session?.sessionId)
    }

    /** On the appointments an offline login's refresh only warns that it is offline. */
    @Test
    fun offlineLoginsRefreshOnlyWarns() {
        val intent = offlineLoginToAppointments()
        // Stores true under the user's id in "FirstTimeSync". commit() writes synchronously, so
        // the value is stored before the next line builds the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("FirstTimeSync", 0).edit().putBoolean(UserSessionCache.getUser()!!.userId.toString(), true).commit()
        // Built from the intent the login produced, so it gets the same extras a real start would.
        val appointments = Robolectric.buildActivity(AppointmentsActivity::class.java, intent).setup()
        shadowOf(appointments.get()).clickMenuItem(com.beltalia.emismobile.appointments.R.id.menu_sync)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(appointments.get().supportFragmentManager.findFragmentByTag("OfflineWarning") != null)
        appointments.pause().stop().destroy()
    }

    @Test
    fun demoLoginFromTheDatasetExtraSavesTheDemoUserAndReadsAssets() {
        // The "dataset" extra set to "demo" is the only sign-in input: no form is filled and no
        // web page is used.
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
            .putExtra("dataset", "demo")
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("TamperDialog") != null) // the checks stay
        assertEquals(1, count("SELECT * FROM User WHERE UserName = ?", "testflightdemo"))
        // GetUserSessionCommand is run by class name with a null context and listener. The session
        // id check after it shows the session was read.
        com.beltalia.emismobile.framework.commandcentre.CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.GetUserSessionCommand", null, null)
        assertEquals("SES-501", UserSessionCache.getUser()?.session?.sessionId)
    }

    @Test
    fun appInfoFromTheLoginMenuShowsTheServerAndOpensTheLicences() {
        val host = openLogin().requireActivity()
        shadowOf(Looper.getMainLooper()).idle()
        host.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, shadowOf(host).optionsMenu.findItem(R.id.information_menu))
        shadowOf(Looper.getMainLooper()).idle()
        // The info screen is the fragment in content_frame after the menu item is chosen. Its
        // secondary URL is the server address set in start().
        val info = host.supportFragmentManager.findFragmentById(R.id.content_frame)!!.requireView()
        assertEquals(server.baseUrl(), info.findViewById<android.widget.TextView>(R.id.secondaryUrlText)!!.text.toString())
        tap(info, R.id.licensesLink)
        val licences = host.supportFragmentManager.findFragmentById(R.id.content_frame)!!
        assertEquals("WebContentFragment", licences.javaClass.simpleName)
        // The licence page is the data from the last loadData call on the first WebView in the
        // fragment's tree, decoded as Base64 with default flags (0) before the text search.
        val page = shadowOf(all(licences.requireView()).filterIsInstance<android.webkit.WebView>().first()).lastLoadData.data
        assertTrue(String(android.util.Base64.decode(page, 0)).contains("Apache License 2.0"))
    }

    /**
     * Returns the view and all its descendants, each parent before its children. A view that is
     * not a ViewGroup contributes only itself.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
}

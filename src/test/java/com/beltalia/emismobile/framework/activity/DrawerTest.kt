package com.beltalia.emismobile.framework.activity

import com.beltalia.emismobile.testing.row
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.appointments.fragments.AppointmentFragment
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.authenticationmanager.controllers.LoginActivity
import com.beltalia.emismobile.authenticationmanager.login.LoginFragment
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.framework.R
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.SessionStore
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.auth.AuthenticationSaver
import com.beltalia.emismobile.stubserver.StubServer
import com.beltalia.emismobile.testing.StandIn
import com.beltalia.emismobile.testing.FragmentHost
import org.robolectric.shadows.ShadowToast
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The drawer screens as login opens them (AppointmentsActivity): settings, service picker, logout and its warnings, timeout, sync with token refresh. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private lateinit var server: StubServer
    private var controller: ActivityController<AppointmentsActivity>? = null
    private val idle = { shadowOf(Looper.getMainLooper()).idle() }

    @Before
    fun signIn() {
        server = StandIn.start()
        StandIn.session()
        val services = arrayListOf(UserServices().apply { id = 1; name = "District nursing" }, UserServices().apply { id = 2; name = "Podiatry" })
        UserSessionCache.services = services
    }

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        StandIn.stop(server)
        UserSessionCache.user = null
        UserSessionCache.services = null
        BaseDrawerActivity.sessionExpired = false
        BaseDrawerActivity.timeoutToastShown = false
    }

    /** The appointments screen; unless [firstSync], this user's first sync counts as done, so none runs. */
    private fun open(firstSync: Boolean = false): AppointmentsActivity {
        if (!firstSync) RuntimeEnvironment.getApplication().getSharedPreferences("FirstTimeSync", Context.MODE_PRIVATE).edit()
            .putBoolean(UserSessionCache.getUser()!!.userId.toString(), true).commit()
        return Robolectric.buildActivity(AppointmentsActivity::class.java).also { controller = it }.setup().get()
    }

    private fun dialog(activity: AppointmentsActivity, tag: String) = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    private fun loginStarted() = assertEquals(LoginActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)

    @Test
    fun drawerOpensSettingsAndTheServicePickerAndLogsOut() {
        val activity = open()
        UserSessionCache.getUser()!!.services = UserSessionCache.services!![0] // the service chosen at login
        controller!!.pause().resume()
        activity.findViewById<View>(R.id.lay_settings)!!.performClick(); idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Settings")!!.isAdded)
        activity.findViewById<View>(R.id.lay_warning)!!.performClick(); idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("User_Services")!!.isAdded)
        activity.findViewById<View>(R.id.txt_logout)!!.performClick(); idle()
        assertTrue(activity.isFinishing)
        loginStarted()
    }

    /** After the first sync, the location and consultation type picked in settings are kept for this user only. */
    @Test
    fun settingsKeepLocationAndConsultationTypePerUser() {
        val activity = open(firstSync = true)
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("Appointments_Pager") != null }
        fun settings() = activity.findViewById<View>(R.id.lay_settings)!!.performClick().let { idle(); activity.supportFragmentManager.findFragmentByTag("Settings")!! }
        var page = settings()
        page.requireView().findViewById<Spinner>(R.id.SettingsLocationSpinner)!!.setSelection(2); idle()
        page.requireView().findViewById<View>(R.id.SettingsMainLayout)!!.performClick(); idle()
        val types = (page.childFragmentManager.findFragmentByTag("Consultation_Type") as DialogFragment).requireView()
            .findViewById<RecyclerView>(R.id.consultation_type_list)!!.apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        types.findViewHolderForAdapterPosition(1)!!.itemView.performClick(); idle()

        val nurseOne = UserSessionCache.user
        UserSessionCache.user = User().apply { userId = 502; userName = "nurse.two" }
        assertEquals(null to 0L, SessionStore.getStoredUserValue() to SessionStore.getStoredTimestamp())
        UserSessionCache.user = nurseOne
        page = settings()
        assertEquals("Riverside Clinic", (page.requireView().findViewById<Spinner>(R.id.SettingsLocationSpinner)!!.selectedItem as Location).displayName)
        assertEquals("Clinic consultation", page.requireView().findViewById<TextView>(R.id.ConsultationTypeText)!!.text.toString())
    }

    /** A consultation type search that finds types lists them without the "none available" message. */
    @Test
    fun aConsultationTypeSearchThatFindsTypesHidesTheEmptyMessage() {
        val activity = open(firstSync = true)
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("Appointments_Pager") != null }
        activity.findViewById<View>(R.id.lay_settings)!!.performClick(); idle()
        val page = activity.supportFragmentManager.findFragmentByTag("Settings")!!
        page.requireView().findViewById<View>(R.id.SettingsMainLayout)!!.performClick(); idle()
        val types = (page.childFragmentManager.findFragmentByTag("Consultation_Type") as DialogFragment).requireView()
        types.findViewById<TextView>(R.id.consultation_type_search)!!.text = "clinic"
        StandIn.idleUntil { types.findViewById<RecyclerView>(R.id.consultation_type_list)!!.adapter!!.itemCount == 1 }
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.consultation_type_empty_text, R.id.consultation_type_no_results_text).map { types.findViewById<View>(it)!!.visibility })
    }

    /** Logging out with an unfinished record asks first: Cancel stays, Log out goes to the login screen. */
    @Test
    fun logoutWithAnUnfinishedRecordWarnsFirst() {
        val activity = open()
        row("LocalConsultation", "UserId" to 501, "IsDrafted" to 1)
        fun warning() = activity.findViewById<View>(R.id.txt_logout)!!.performClick().let { idle(); dialog(activity, "PendingUnSyncedWarning") }
        warning().findViewById<View>(R.id.negative_button)!!.performClick(); idle()
        assertFalse(activity.isFinishing)
        warning().findViewById<View>(R.id.positive_button)!!.performClick(); idle()
        assertTrue(activity.isFinishing)
        loginStarted()
    }

    /** Another user's records not yet synced are named on opening the list; closing the warning goes on to the list. */
    @Test
    fun anotherUsersUnsyncedRecordsAreNamedOnOpening() {
        row("OrganisationPerson", "Id" to 777, "UserId" to 502, "DisplayName" to "Nurse Two")
        row("UserSession", "UserId" to 502, "UserInRoleId" to 777)
        row("LocalTask", "UserId" to 502)
        val activity = open()
        val warning = dialog(activity, "PendingUnSyncedWarning")
        val names = warning.findViewById<ListView>(R.id.user_data_warning_user_list)!!
        assertEquals("Nurse Two", (names.adapter.getView(0, null, names) as TextView).text.toString())
        warning.findViewById<View>(R.id.negative_button)!!.performClick(); idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Appointments_Pager"))
    }

    /** A quarter of an hour without a touch logs out; a touch starts the quarter again. */
    @Test
    fun inactivityTimesOutToLogin() {
        val activity = open()
        shadowOf(activity).setIsTaskRoot(false) // the login screen lies below, as after a sign-in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        val now = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertTrue(activity.isFinishing)
        loginStarted()
    }

    /** The login after a timeout opens the appointments, which time out again with their toast (the expiry was never cleared: each later screen closed as it resumed). */
    @Test
    fun theLoginAfterATimeoutOpensTheAppointments() {
        inactivityTimesOutToLogin()
        (FragmentHost.open(LoginFragment(), "Login").supportFragmentManager.findFragmentByTag("Login") as LoginFragment).onLoginComplete()
        val next = Robolectric.buildActivity(AppointmentsActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).create()
        shadowOf(next.get()).setIsTaskRoot(false)
        controller = next.start().postCreate(null).resume()
        assertFalse(next.get().isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        assertEquals(2, ShadowToast.shownToastCount())
    }

    /** The sync button, the access token run out, renews it at the sign-in stand-in and then syncs in the sync dialog. */
    @Test
    fun syncRenewsARunOutTokenThenRunsTheSyncDialog() {
        val tokens = b2cTokens()
        AuthenticationSaver.saveAuthentication(tokens["access_token"].asString, tokens["refresh_token"].asString, 86400, false)
        StandIn.session()
        val activity = open()
        val before = UserSessionCache.getUser()!!.apply { login = (System.currentTimeMillis() / 1000 - 1).toString() }
        shadowOf(activity).clickMenuItem(R.id.menu_sync)
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("sync Dialog") != null }
        // renewed: the stand-in hands each renewal a new refresh token (an access token made in the same second is the same)
        assertNotEquals(before.refreshToken, UserSessionCache.getUser()!!.refreshToken)
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("sync Dialog") == null }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Appointments_Pager"))
    }

    /** With no refresh token, a run-out token asks for a new login, which opens the login screen. */
    @Test
    fun syncWithARunOutTokenAndNoRefreshTokenAsksToLogInAgain() {
        val activity = open()
        UserSessionCache.getUser()!!.login = "0"
        shadowOf(activity).clickMenuItem(R.id.menu_sync)
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("AccessTokenExpired") != null }
        dialog(activity, "AccessTokenExpired").findViewById<View>(R.id.positiveButton)!!.performClick(); idle()
        loginStarted()
    }

    /** A sync the stand-in refuses ends in the sync error dialog, with nothing stored. */
    @Test
    fun aRefusedSyncShowsTheSyncErrorDialog() {
        val activity = open()
        UserSessionCache.getUser()!!.deviceId = "refused"
        shadowOf(activity).clickMenuItem(R.id.menu_sync)
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("SyncErrorDialog") != null }
        assertEquals(0, DatabaseAccessor.rawQuery("SELECT SlotId FROM Slot", null)!!.use { it.count })
    }

    /** The error dialog's "Sync again" after a refused sync runs a new sync, which fills the list. */
    @Test
    fun syncAgainAfterARefusedSyncFillsTheList() {
        val activity = open()
        val token = UserSessionCache.getUser()!!.deviceId
        UserSessionCache.getUser()!!.deviceId = "refused"
        shadowOf(activity).clickMenuItem(R.id.menu_sync)
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("SyncErrorDialog") != null }
        StandIn.settle(); idle()
        UserSessionCache.setUser(UserSessionCache.getUser()!!.apply { deviceId = token })
        dialog(activity, "SyncErrorDialog").findViewById<View>(R.id.notice_view)!!.performClick()
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("sync Dialog") != null }
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("sync Dialog") == null }
        assertNotEquals(0, DatabaseAccessor.rawQuery("SELECT SlotId FROM Slot", null)!!.use { it.count })
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Appointments_Pager"))
    }

    private fun failedPatients() = DatabaseAccessor.rawQuery("SELECT PatientId FROM Patient WHERE IsSyncFailed = 1", null)!!.use { c -> List(c.count) { c.moveToNext(); c.getInt(0) } }

    /** The stand-in loses one of today's patients (1001, ARCHER, Alice) for one sync from the menu, which flags it, then has it again. */
    private fun syncLosingAPatient(activity: AppointmentsActivity) {
        val store = server.javaClass.getDeclaredField("store").apply { isAccessible = true }.get(server)
        val patients = store.javaClass.getDeclaredField("patients").apply { isAccessible = true }.get(store) as com.google.gson.JsonArray
        val lost = patients.first { it.asJsonObject["internalId"].asInt == 1001 }.also { patients.remove(it) }
        shadowOf(activity).clickMenuItem(R.id.menu_sync)
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("SyncErrorDialog") != null }
        StandIn.settle(); idle()
        assertEquals(listOf(1001), failedPatients())
        patients.add(lost)
    }

    private fun syncDialogRuns(activity: AppointmentsActivity) {
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("sync Dialog") != null }
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("sync Dialog") == null }
        StandIn.settle(); idle()
    }

    /** "Try again" on the failed patient's row in the sync error dialog downloads that patient alone. */
    @Test
    fun tryAgainOnAFailedPatientsRowDownloadsThatPatient() {
        val activity = open()
        syncLosingAPatient(activity)
        val rows = dialog(activity, "SyncErrorDialog").findViewById<RecyclerView>(R.id.sync_failed_list)!!.apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        val tryAgain = rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.action_button)!!
        assertEquals(View.VISIBLE, tryAgain.visibility) // offered for a lone failed patient download
        tryAgain.performClick()
        syncDialogRuns(activity)
        assertEquals(emptyList<Int>(), failedPatients())
    }

    /** After the error dialog is closed, tapping the failed patient's slot downloads that patient. */
    @Test
    fun tappingAFailedPatientsSlotDownloadsThatPatient() {
        val activity = open()
        syncLosingAPatient(activity)
        dialog(activity, "SyncErrorDialog").findViewById<View>(R.id.title_view)!!.performClick(); idle()
        val page = activity.supportFragmentManager.findFragmentByTag("Appointments_Pager")!!.childFragmentManager.fragments
            .filterIsInstance<AppointmentFragment>().first { it.isResumed }
        val list = page.requireView().findViewById<RecyclerView>(R.id.slot_list)!!
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_description)!!.text.toString() == "ARCHER, Alice" }
            .findViewById<View>(R.id.row_layout)!!.performClick()
        syncDialogRuns(activity)
        assertEquals(emptyList<Int>(), failedPatients())
    }

    /** A B2C sign-in at the stand-in: the authorize form's code exchanged for the tokens. */
    private fun b2cTokens(): com.google.gson.JsonObject {
        fun post(path: String, form: String) = (URL(server.baseUrl() + path).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false; requestMethod = "POST"; doOutput = true
            outputStream.use { it.write(form.toByteArray()) }
        }
        val code = post("/app/oauth2/v2.0/authorize", "username=nurse.one&password=Passw0rd!&redirect_uri=app://mobile&state=s")
            .getHeaderField("Location").substringAfter("code=").substringBefore("&")
        val body = post("/tenant/oauth2/v2.0/token", "grant_type=authorization_code&code=$code").inputStream.reader().readText()
        return JsonParser.parseString(body).asJsonObject
    }
}

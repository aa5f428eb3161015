package com.beltalia.emismobile.framework.activity

import android.os.Looper
import android.view.View
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.authenticationmanager.controllers.LoginActivity
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.framework.R
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.stubserver.StubServer
import com.beltalia.emismobile.testing.StandIn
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

/** S6, S8, S9: the drawer of a signed-in screen (AppointmentsActivity): settings, service picker, logout. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private lateinit var server: StubServer

    @Before
    fun signIn() {
        server = StandIn.start()
        StandIn.session()
        val services = arrayListOf(UserServices().apply { id = 1; name = "District nursing" }, UserServices().apply { id = 2; name = "Podiatry" })
        UserSessionCache.services = services
    }

    @After
    fun stop() {
        StandIn.stop(server)
        UserSessionCache.user = null
        UserSessionCache.services = null
    }

    @Test
    fun drawerOpensSettingsAndTheServicePickerAndLogsOut() {
        val controller = Robolectric.buildActivity(AppointmentsActivity::class.java).setup()
        UserSessionCache.getUser()!!.services = UserSessionCache.services!![0] // the service chosen at login
        val activity = controller.pause().resume().get()
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        activity.findViewById<View>(R.id.lay_settings)!!.performClick(); idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Settings")!!.isAdded)
        activity.findViewById<View>(R.id.lay_warning)!!.performClick(); idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("User_Services")!!.isAdded)
        activity.findViewById<View>(R.id.txt_logout)!!.performClick(); idle()
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}

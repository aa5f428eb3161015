package com.beltalia.emismobile.testing

import android.os.Looper
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.stubserver.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The server stand-in for a test, reached through the app's server setting, with nurse.one signed in. */
object StandIn {
    fun start(): StubServer {
        FakeAndroidKeyStore.install()
        val server = StubServer.start(0)
        UserSessionCache.secondaryUrl = server.baseUrl()
        UserSessionCache.b2cUrl = server.baseUrl()
        ServiceClient.setInstance(null)
        UserSessionCache.user = User().apply {
            userId = 501; userName = "nurse.one"; cdb = 10001; userInRoleId = 501
            deviceId = token(server, "nurse.one", "Passw0rd!")
        }
        return server
    }

    fun stop(server: StubServer) {
        settle()
        ServiceClient.setInstance(null)
        server.stop()
    }

    /** What login does after the token: the session and the organisation config. */
    fun session() = listOf("GetUserSessionCommand", "GetOrgConfigCommand").forEach {
        run { CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.$it", null, null) }
    }

    /** The identity server's sign-in page answers with a redirect that carries the token. */
    private fun token(server: StubServer, user: String, password: String): String {
        val conn = URL(server.baseUrl() + "/identity/login").openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use {
            it.write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).toByteArray())
        }
        return conn.getHeaderField("Location").substringAfter("token=")
    }

    /** Idles the main looper (where Volley and loaders deliver) until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("still waiting", condition())
    }

    /**
     * Idles the main looper until no thread runs the app's code: a loader's sync waits on it for each response, and
     * one left waiting would go on writing into the next test's database.
     */
    fun settle() = idleUntil {
        Thread.getAllStackTraces().none { (thread, stack) ->
            thread != Thread.currentThread() && stack.any { it.className.startsWith("com.beltalia.emismobile") && !it.className.startsWith("com.beltalia.emismobile.stubserver") }
        }
    }

    /** Runs a blocking command off the main thread, idling the main looper until it ends. */
    fun <T> run(block: () -> T): T {
        var result: Result<T>? = null
        val thread = Thread { result = runCatching(block) }
        thread.start()
        idleUntil { !thread.isAlive }
        return result!!.getOrThrow()
    }
}

/*
 * Tells whether the device has a connected active network and whether the configured server
 * accepts a connection, reaching system services and string resources through the wrapped
 * application context. Each check looks up the active network afresh and writes it into the two
 * fields, so those fields hold only the last call's view. isServerReachable does blocking network
 * I/O, so it must run off Android's main thread.
 */
package com.beltalia.emismobile.framework.util

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.beltalia.emismobile.resources.ResourceIds
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

/**
 * This class checks for network and server connectivity.
 */
class ConnectivityChecker
/**
 * .ctor
 *
 * @param applicationContext - Application context
 */
(applicationContext: Context) : ContextWrapper(applicationContext) {

    private var connectivityManager: ConnectivityManager? = null

    private var activeNetworkInfo: NetworkInfo? = null

    /**
     * Checks whether a network connection exists on device.
     *
     * @return - Bool indicating network connectivity
     */
    val isNetworkAvailable: Boolean
        get() {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            activeNetworkInfo = connectivityManager?.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo?.isConnected == true
        }

    /**
     * Checks if the correct server is reachable.
     *
     * @return - Bool indicating server reachability
     */
    fun isServerReachable(): Boolean {
        var serverAvailable = false
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        activeNetworkInfo = connectivityManager?.activeNetworkInfo
        if (activeNetworkInfo == null || activeNetworkInfo?.isConnected != true) {
            return serverAvailable
        }

        try {
            var url: String? = UserSessionCache.b2cUrl
            // A null or an empty session URL both fall back to the default URL string resource.
            if (url == null || url.isNullOrEmpty()) {
                url = getString(ResourceIds.StringIds.defaultUrl)
            }

            val uri = URI(url)
            url = uri.scheme + "://" + uri.rawAuthority

            val urlConnect = URL(url).openConnection()
            try {
                // Reachable means only that the connection opened; no response is read, so the
                // server's HTTP status plays no part.
                urlConnect.connect()
                serverAvailable = true
            } finally {
                (urlConnect as? HttpURLConnection)?.disconnect()
            }
        } catch (e: IOException) {
            serverAvailable = false
        } catch (e: URISyntaxException) {
            serverAvailable = false
        }

        return serverAvailable
    }

}

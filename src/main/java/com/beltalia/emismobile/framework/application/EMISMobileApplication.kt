/*
 * Sets up process-wide services when the app starts: optional Datadog RUM, Firebase analytics and
 * a Datadog logger handed to AnalyticsHelper, the screen size, the SQLCipher and native libraries,
 * the device unique id and the shared DatabaseOpenHelper. The class also receives every activity's
 * lifecycle callbacks, but only the creation callback does anything: it locks phones to portrait.
 * The companion keeps the running instance, which stays null until onCreate begins, so static
 * callers get null before that.
 */
package com.beltalia.emismobile.framework.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import com.beltalia.emismobile.framework.database.DatabaseOpenHelper
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UniqueIdProvider
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.core.configuration.Credentials
import com.datadog.android.log.Logger
import com.datadog.android.privacy.TrackingConsent
import com.datadog.android.rum.GlobalRum
import com.datadog.android.rum.RumMonitor
import com.google.firebase.analytics.FirebaseAnalytics
import net.sqlcipher.database.SQLiteDatabase

class EMISMobileApplication : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Set from applicationContext in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context

    override fun onCreate() {
        super.onCreate()

        // Stored first, so code that runs later in this method, or anywhere afterwards, can reach
        // the application through getInstance.
        currentInstance = this
        appContext = this.applicationContext
        // RUM setup depends on a cached session flag; when the flag is off, the SDK is not
        // initialized here.
        if (UserSessionCache.isDatadogEnabled()) {
            // get credentials
            val credentials = Credentials("<DATADOG_CLIENT_TOKEN>", "prd", "<SAMPLE_MOBILE_ANDROID>", "<DATADOG_RUM_APPLICATION_ID>")
            // Build the SDK configuration for the EU1 site
            val configuration = Configuration.Builder().trackInteractions().trackLongTasks()
                .useSite(DatadogSite.EU1)
                .build()
            // Initialize  SDK
            Datadog.initialize(this, credentials, configuration, TrackingConsent.GRANTED)
            // Register the RUM monitor
            val rumMonitor = RumMonitor.Builder().build()
            // registerIfAbsent keeps any monitor that is already registered rather than replacing
            // it.
            GlobalRum.registerIfAbsent(rumMonitor)
        }
        // Unlike the block above, analytics and the logger are always created and handed to
        // AnalyticsHelper, whatever the Datadog flag says.
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this.applicationContext)
        AnalyticsHelper.analytics = firebaseAnalytics
        val logger = Logger.Builder()
            .setNetworkInfoEnabled(true)
            .setLogcatLogsEnabled(true)
            .setDatadogLogsEnabled(true)
            .setBundleWithTraceEnabled(true)
            .setServiceName("Mobile_Android")
            .build()
        AnalyticsHelper.datadogLogger = logger
        var windowmanager: WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowmanager.defaultDisplay.getMetrics(metrics)
        // The pixel sizes are captured once, in the orientation the device has at startup; nothing
        // shown updates them later.
        screenHeight = metrics.heightPixels
        screenWidth = metrics.widthPixels
        // SQLCipher's native libraries must be loaded before any encrypted database is opened, so
        // this call comes before the helper is created below.
        SQLiteDatabase.loadLibs(applicationContext)

        // Throws UnsatisfiedLinkError and stops startup if the library cannot be found.
        System.loadLibrary("native-lib")
        UniqueIdProvider.loadOrCreateUniqueId(this)

        // Create the App Database Helper
        if (DatabaseOpenHelper.getInstance() == null) {
            // A helper is created only when none is registered, so an existing singleton is kept.
            DatabaseOpenHelper.setInstance(DatabaseOpenHelper(applicationContext))
        }

        databaseHelper = DatabaseOpenHelper.getInstance()
        // Registered last, so the orientation callback applies only to activities created after
        // setup has finished.
        registerActivityLifecycleCallbacks(this)
    }

    override fun onTerminate() {
        super.onTerminate()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Every activity created on a phone is locked to portrait; tablets keep their default
        // orientation.
        if (!AppUtils.isTablet) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    /**
     * Holds the DatabaseOpenHelper singleton once onCreate has run; the screen sizes below stay 0
     * until then.
     */
    var databaseHelper: DatabaseOpenHelper? = null
    var screenHeight: Int = 0
    var screenWidth: Int = 0

    companion object {

        private var currentInstance: EMISMobileApplication? = null

        @JvmStatic
        fun getInstance(): EMISMobileApplication? {
            return currentInstance
        }

        /**
         * Returns the same reference as getInstance; the JvmName lets Java callers use instance()
         * as well.
         */
        val instance: EMISMobileApplication?
            @JvmName("instance") get() = currentInstance
    }
}

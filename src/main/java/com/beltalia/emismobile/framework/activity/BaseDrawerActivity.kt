/*
 * Base activity that wraps each screen's layout in a shared navigation drawer with a toolbar. It
 * logs the user out after a period of inactivity, polls for an attached debugger, and installs
 * itself as the process-wide crash handler. onCreate must run before setContentView: it starts the
 * session timer and creates the consumer list. setContentView builds the drawer, binds its views
 * and wires the toggle. canTransact is switched on and off by the lifecycle callbacks, and
 * fragment commits and dialog shows made through showFragment, commitTransaction and
 * showDialogFragment are dropped while it is false. Command callbacks are fanned out to registered
 * consumers, and several helpers show the app's standard dialogs by request code.
 */
package com.beltalia.emismobile.framework.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.SpannableString
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.InActivePatientConsentReasonParams
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.ResultListener
import com.beltalia.emismobile.entities.SharedDataConsentListener
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.framework.R
import com.beltalia.emismobile.framework.appinfo.ApplicationInformationFragment
import com.beltalia.emismobile.framework.appinfo.LogoutWarningDialog
import com.beltalia.emismobile.framework.appinfo.SettingsFragment
import com.beltalia.emismobile.framework.appinfo.UnsecuredDevicePopupFragment
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.components.Consumer
import com.beltalia.emismobile.framework.serviceaccess.auth.TokenHttpClient
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.sync.ProgressDialogFragment
import com.beltalia.emismobile.framework.sync.UserDataWarningDialog
import com.beltalia.emismobile.framework.itempicker.ItemPickerDialog
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.viewmodel.FlagViewModel
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Implements many listener interfaces so the activity itself can be passed as the click listener,
 * command listener, dialog result listener, the Runnable for the debugger poll and the uncaught
 * exception handler.
 */
open class BaseDrawerActivity : AppCompatActivity(), View.OnClickListener, ResultListener,
    SharedDataConsentListener, CommandListener, BaseDialogFragment.DialogResultListener,
    UnsecuredDevicePopupFragment.UnsecuredDevicePopupListener, NavigationView.OnNavigationItemSelectedListener, Runnable,
    Thread.UncaughtExceptionHandler {
    /**
     * Stays null until onCreate, so addConsumer, removeConsumer and notifyConsumers do nothing
     * before then.
     */
    private var consumers: MutableList<Consumer>? = null
    /**
     * True from onCreate and again from onPostResume; false from onPause and onStop. While false,
     * commitTransaction and showDialogFragment discard their work instead of queueing it.
     */
    @JvmField
    var canTransact: Boolean = false
    private var progressDialog: ProgressDialog? = null
    /**
     * Container used by the help and settings menu handlers; it stays 0 unless a subclass or
     * caller sets it.
     */
    @JvmField
    var containerId: Int = 0
    /**
     * Read by onCreateOptionsMenu; change it through setBadgeCount so the menu is rebuilt.
     */
    @JvmField
    var badgeCount: Int = 0
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity. The
     * debugger poll in run() is posted here.
     */
    private val handler: Handler = Handler()
    @JvmField
    var flagViewModel: FlagViewModel? = null
    /**
     * Restarted on resume and on every user interaction, so it measures inactivity rather than
     * total time.
     */
    private var sessionTimer: SessionTimer? = null
    /**
     * A new instance is made on every onResume; onSecondaryAction dismisses whichever one is
     * current.
     */
    private var unsecuredDialog: UnsecuredDevicePopupFragment? = null
    /**
     * The session-info bar in the drawer layout; it stays null until setupDrawer has run.
     */
    private var warningLayout: LinearLayout? = null

    @Suppress("RedundantModalityModifier")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // CountDownTimer takes milliseconds, so both integer resources are read as millisecond
        // values.
        var time = resources.getInteger(R.integer.session_timeout).toLong()
        var interval = resources.getInteger(R.integer.session_tick_interval).toLong()
        sessionTimer = SessionTimer(time, interval)
        // The timer starts here, before any content is set; onResume cancels and restarts it.
        sessionTimer?.start()

        // Created before any command callback can arrive, because addConsumer and notifyConsumers
        // are no-ops on a null list.
        consumers = ArrayList()
        canTransact = true
        // Replaces the handler for every thread in the process. The activity created most recently
        // becomes the handler and stays referenced by it.
        Thread.setDefaultUncaughtExceptionHandler(this)

        var duration = resources.getInteger(R.integer.debugger_check_interval)
        // The first debugger check runs after one interval; run() then reschedules itself.
        handler.postDelayed(this, duration.toLong())
        // The factory ties the view model to this activity's saved state, so it survives
        // configuration changes.
        flagViewModel = ViewModelProvider(this, SavedStateViewModelFactory(application, this))
            .get(FlagViewModel::class.java)
    }

    /**
     * Inflates the drawer shell without a parent, inflates the screen layout into its
     * relativeContainer, and then sets the shell as the content. setupDrawer must run after
     * super.setContentView because it uses the activity's findViewById, which only searches
     * attached content.
     */
    override fun setContentView(layoutResID: Int) {
        var drawer: DrawerLayout =
            layoutInflater.inflate(R.layout.base_drawer, null) as DrawerLayout

        var container: RelativeLayout = drawer.findViewById(R.id.relativeContainer)!!

        layoutInflater.inflate(layoutResID, container, true)
        super.setContentView(drawer)

        setupDrawer(drawer)
    }

    /**
     * Same as the resource overload, but it adds an already built view to the container instead of
     * inflating a layout.
     */
    override fun setContentView(argView: View) {
        var drawer: DrawerLayout =
            layoutInflater.inflate(R.layout.base_drawer, null) as DrawerLayout

        var container: RelativeLayout = drawer.findViewById(R.id.relativeContainer)!!

        container.addView(argView)
        super.setContentView(drawer)

        setupDrawer(drawer)
    }

    public override fun onPause() {
        super.onPause()
        TokenHttpClient.setRequestQueue(null)
        canTransact = false
        // The cancel depends on the shared timerRunning flag, which onResume sets to false.
        if (timerRunning == true) {
            sessionTimer?.cancel()
        }

    }

    /**
     * The title views are looked up through the drawer argument, and the drawer, toolbar and
     * panels through the activity. setSupportActionBar must come before supportActionBar is read,
     * and both drawerLayout and actionBar must be set before setupDrawerToggle. updateCdbLabel
     * also applies titleText.
     */
    private fun setupDrawer(drawer: DrawerLayout) {
        drawerLayout = findViewById(R.id.DrawerLayout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        actionBar = supportActionBar
        setupDrawerToggle()

        titleView = drawer.findViewById(R.id.Title)
        cdbView = drawer.findViewById(R.id.Cdb)
        subtitleView = drawer.findViewById(R.id.Sub_Title)
        warningLayout = drawer.findViewById(R.id.lay_warning)
        bindViews()
        updateCdbLabel()
    }

    /**
     * Refreshes the session bar, then shows the unsecured-device popup if the keyguard is not
     * secure. If the session has expired and this activity is not the task root, it finishes
     * without restarting the timer. The root activity, and any activity while the session is still
     * live, gets a fresh countdown.
     */
    public override fun onResume() {
        super.onResume()
        updateLayoutFromSession()
        timerRunning = false
        unsecuredDialog = UnsecuredDevicePopupFragment.newInstance(false)
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        if (!keyguardManager.isKeyguardSecure) {
            unsecuredDialog?.isCancelable = false
            // The popup is made non-cancelable so that it can only be left through its primary or
            // secondary action.
            unsecuredDialog?.show(supportFragmentManager, "UnsecuredDevice")
        }
        // May onResume when timer completed and finisheds activity
        if (sessionExpired) {
            /* Check if the current activity is the main or splash activity,
            if not, close this too. */
            if (!isTaskRoot) {
                finish()
                return
            }
        }
        // Cancelling before start resets the countdown to its full length rather than leaving a
        // running timer going.
        sessionTimer?.cancel()
        sessionTimer?.start()
    }

    /**
     * These flags are static, so they are shared by every activity instance in the process.
     */
    companion object {
        @JvmField
        var sessionExpired: Boolean = false
        @JvmField
        var timeoutToastShown: Boolean = false
        @JvmField
        var timerRunning: Boolean = false
        /**
         * Starts the app's launch activity with CLEAR_TOP and NEW_TASK, then kills the current
         * process, so the app comes back with no in-memory state. It is used as the crash dialog's
         * restart action.
         */
        fun restartApp(activity: BaseDrawerActivity) {
            val launchIntent = activity.baseContext.packageManager
                .getLaunchIntentForPackage(activity.baseContext.packageName)
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(launchIntent)
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(0)
        }
    }

    /**
     * Shown in the drawer's title view by updateTitle; setting it alone does not refresh the view.
     */
    @JvmField
    var titleText: String? = null
    /**
     * Visibility follows the action bar title. With the search title, the sync, search and
     * referral items are shown. With the sync title, only sync is shown. With any other title all
     * three are hidden, and help is always hidden. If actionBar is null, the visibilities are left
     * as inflated.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        var searchTitle = resources.getString(R.string.title_with_search)
        var syncTitle = resources.getString(R.string.title_with_sync)
        actionBar?.let { bar ->
            menu.findItem(R.id.menu_sync).isVisible = searchTitle == bar.title
                    || syncTitle == bar.title
        }

        var labelReferral = menu.findItem(R.id.menu_referral)
        var labelMap = menu.findItem(R.id.menu_map)

        var labelSearch = menu.findItem(R.id.menu_search)
        actionBar?.let { bar ->
            if (searchTitle == bar.title) {
                labelSearch.isVisible = true
                labelReferral.isVisible = true
            } else {
                labelSearch.isVisible = false
                labelReferral.isVisible = false
            }
        }
        var menuHelp = menu.findItem(R.id.menu_help)
        menuHelp.isVisible = false
        var labelSync = menu.findItem(R.id.menu_sync)
        // Each item is tinted black when sync sits in the action bar and the item itself is in the
        // overflow, and white otherwise. For example, if sync is an action button and search is in
        // the overflow, search turns black. A failed reflective check counts as an action button,
        // which gives white.
        tintMenuItem(
            labelReferral,
            R.drawable.ic_popup_referral,
            isActionButton(labelSync) && !isActionButton(labelReferral)
        )
        tintMenuItem(
            labelMap,
            R.drawable.ic_popup_map,
            isActionButton(labelSync) && !isActionButton(labelMap)
        )
        tintMenuItem(
            labelSearch,
            R.drawable.ic_popup_search,
            isActionButton(labelSync) && !isActionButton(labelSearch)
        )
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Calls the menu's hidden setOptionalIconsVisible through reflection so overflow items
        // show their icons; if that fails, the trace is printed and inflation continues.
        try {
            val show =
                menu.javaClass.getDeclaredMethod("setOptionalIconsVisible", Boolean::class.javaPrimitiveType)
            show.setAccessible(true)
            show.invoke(menu, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        menuInflater.inflate(R.menu.base_drawer, menu)

        val labelSync = menu.findItem(R.id.menu_sync)
        val itemView = labelSync.actionView
        // The sync item uses a custom action view, so its click is forwarded to
        // onOptionsItemSelected by hand.
        itemView?.setOnClickListener { onOptionsItemSelected(labelSync) }
        val labelSyncBadge = itemView?.findViewById<View>(R.id.Sync_Badge) as TextView

        // At zero the badge is hidden. Otherwise it shows the count on one of two backgrounds
        // chosen by ResourceConstants.flag. setBadgeCount invalidates the menu so this
        // reruns.
        if (badgeCount == 0) {
            labelSyncBadge.visibility = TextView.GONE
        } else {
            labelSyncBadge.visibility = TextView.VISIBLE
            labelSyncBadge.setText("" + badgeCount)
            if(ResourceConstants.flag) {
                labelSyncBadge.background = ContextCompat.getDrawable(this, R.drawable.newsyncconfrimationbadge)
            } else {
                labelSyncBadge.background = ContextCompat.getDrawable(this, R.drawable.badge)
            }
        }

        return true
    }

    /**
     * Help shows the information fragment in containerId but does not return, so the drawer toggle
     * and super still get the item afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_help) {
            val frag = ApplicationInformationFragment()
            showFragment(containerId, frag, "Application_Information", true)
        }

        // The toggle returns true when the item was the home button and it opened or closed the
        // drawer.
        val drawerToggleHandled = drawerToggle?.onOptionsItemSelected(item) ?: false

        if (drawerToggleHandled) return true
        return super.onOptionsItemSelected(item)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwarded so the toggle can update its indicator for the new configuration.
        drawerToggle?.onConfigurationChanged(newConfig)
    }

    /**
     * Selecting a navigation item only closes the drawer. The method is final, so subclasses
     * cannot change this.
     */
    final override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawerLayout?.closeDrawers()
        return true
    }

    /**
     * The settings row opens SettingsFragment. The warning bar opens the service picker only when
     * more than one user service is cached; with one or none it does nothing. Other views
     * registered in bindViews have no branch here, but subclasses that override onClick can handle
     * them.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.lay_settings) {
            val frag = SettingsFragment()
            showFragment(containerId, frag, "Settings", true)
        } else if (view.id == R.id.lay_warning) {
            // calling user service info method to check user service
            if (UserSessionCache.services != null && UserSessionCache.services!!.size > 1) {
                closeDrawer()
                ItemPickerDialog.newInstance(RequestCode.REQ_CODE_USER_SERVICES_DIALOG)
                    .show(supportFragmentManager, "User_Services")
            }
        }
    }

    /**
     * Every touch or key event resets the inactivity countdown.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        sessionTimer?.cancel()
        sessionTimer?.start()
    }

    private var iconView: ImageView? = null
    private var labelView: TextView? = null
    private var navLayout: LinearLayout? = null
    private var settingsLayout: LinearLayout? = null
    private var leftPanel: LinearLayout? = null
    private var rightPanel: LinearLayout? = null
    private var subtitleView: TextView? = null
    private var titleView: TextView? = null
    private var cdbView: TextView? = null
    /**
     * Looked up by id in setupDrawer; if the layout lacks it, setDrawerLocked falls back to the
     * panel branch.
     */
    private var drawerLayout: DrawerLayout? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    private var actionBar: ActionBar? = null

    private var navHeaderLayout: LinearLayout? = null
    /**
     * Views are found through the activity after the content is attached. A missing id leaves the
     * field null, and the ?. calls then skip it.
     */
    private fun bindViews() {
        iconView = findViewById(R.id.icon)
        labelView = findViewById(R.id.label)
        navHeaderLayout = findViewById(R.id.lay_navigation_header)
        navHeaderLayout?.setOnClickListener(this)
        leftPanel = findViewById(R.id.lay_leftpanel)
        navLayout = findViewById(R.id.lay_navigation)
        navLayout?.setOnClickListener(this)
        settingsLayout = findViewById(R.id.lay_settings)
        settingsLayout?.setOnClickListener(this)
        // The drawer's logout row; the screens handle its click (BaseDrawerActivity.logout)
        findViewById<View>(R.id.txt_logout)?.setOnClickListener(this)
    }

    /**
     * Refreshes the title as well. The cached user may be null, in which case null is passed as
     * the format argument.
     */
    private fun updateCdbLabel() {
        updateTitle()
        if (cdbView != null) {
            cdbView!!.text = String.format(
                resources.getString(R.string.nav_cdb_number),
                UserSessionCache.getUser()?.cdb
            )
        }
    }

    open fun setSubtitle(string: SpannableString) {
        if (subtitleView != null) {
            subtitleView!!.text = string
        }
    }

    fun updateTitle() {
        titleView?.text = titleText
    }

    private fun isPortrait(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Returns whether the drawer was open and has been closed, so a caller can treat the event as
     * consumed.
     */
    protected fun closeDrawer(): Boolean {
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            drawerLayout?.closeDrawers()
            return true
        }
        return false
    }

    protected fun setLabelHighlight(highlighted: Boolean) {
        if (highlighted) {
            iconView?.setColorFilter(ContextCompat.getColor(applicationContext, R.color.white))
            labelView?.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
        } else {
            iconView?.setColorFilter(ContextCompat.getColor(applicationContext, R.color.black))
            labelView?.setTextColor(ContextCompat.getColor(applicationContext, R.color.black))
        }
    }

    /**
     * With a drawer, it only changes the lock mode. Without one, and only when both side panels
     * exist, it hides the left panel and sets the right panel's weight to 10 when locked, or shows
     * the left panel with a right weight of 7.7 when unlocked. If neither applies, nothing
     * happens.
     */
    fun setDrawerLocked(locked: Boolean) {
        if (drawerLayout != null) {
            if (locked) {
                drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            } else {
                drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
        } else if (leftPanel != null && rightPanel != null) {
            if (locked) {
                leftPanel?.visibility = View.GONE
                rightPanel?.layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    10.0f
                )
            } else {
                leftPanel?.visibility = View.VISIBLE
                rightPanel?.layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    7.7f
                )
            }
        }
    }

    /**
     * Fixes the current orientation using the configuration and the display rotation. In portrait,
     * rotation 0 or 270 gives PORTRAIT and 90 or 180 gives REVERSE_PORTRAIT. In landscape,
     * rotation 0 or 90 gives LANDSCAPE, and 180 or 270 gives REVERSE_LANDSCAPE. The UNSPECIFIED
     * start value is always overwritten.
     */
    fun lockOrientation() {
        val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val rotation = display.rotation
        val isPortrait = isPortrait()
        var orientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        if (isPortrait) {
            orientation = if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }
        } else {
            orientation = if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }
        }

        requestedOrientation = orientation
    }

    /**
     * Creates a new non-cancelable dialog on each call and overwrites the previous reference.
     */
    fun showProgress(title: String?, message: String?) {
        progressDialog = ProgressDialog(this)
        progressDialog?.setTitle(title)
        progressDialog?.setMessage(message)
        progressDialog?.setCancelable(false)
        progressDialog?.show()
    }

    /**
     * The reference is cleared only when the dialog was showing; otherwise it is kept.
     */
    fun hideProgress() {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * A null type hides the home button. In portrait with a toggle, the toggle draws the icon. In
     * landscape, or with no toggle, the action bar's up indicator is used instead.
     */
    fun setNavIcon(type: ActionBarIconType?) {
        if (type == null) {
            actionBar?.setDisplayHomeAsUpEnabled(false)
        } else if (isPortrait() && drawerToggle != null) {
            applyDrawerIcon(type)
        } else {
            applyBackIcon(type)
        }
    }

    /**
     * Only Hamburger and Back are handled; any other enum value leaves the icon unchanged.
     */
    private fun applyDrawerIcon(type: ActionBarIconType) {
        when (type) {
            ActionBarIconType.Hamburger -> drawerToggle?.isDrawerIndicatorEnabled = true
            ActionBarIconType.Back -> {
                drawerToggle?.isDrawerIndicatorEnabled = false
                drawerToggle?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
            }
            else -> Unit
        }
    }

    private fun applyBackIcon(type: ActionBarIconType) {
        when (type) {
            ActionBarIconType.Hamburger -> {
                actionBar?.setDisplayHomeAsUpEnabled(true)
                drawerToggle?.isDrawerIndicatorEnabled = true
            }
            ActionBarIconType.Back -> {
                actionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
                actionBar?.setDisplayHomeAsUpEnabled(true)
                drawerToggle?.isDrawerIndicatorEnabled = false
            }
            else -> Unit
        }
    }

    /**
     * Registers the toggle as a drawer listener so its icon follows the drawer's slide, and
     * syncState matches the indicator to the drawer's current open or closed state. The navigation
     * view, if present, routes item taps to onNavigationItemSelected.
     */
    private fun setupDrawerToggle() {
        drawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            R.string.drawer_open,
            R.string.drawer_close
        )
        drawerLayout?.addDrawerListener(drawerToggle!!)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        drawerToggle?.syncState()
        val navigationView = findViewById<NavigationView>(R.id.nav_menu)
        navigationView?.setNavigationItemSelectedListener(this)
    }

    /**
     * The unsecured-device popup's primary action closes every activity in this task's affinity.
     */
    final override fun onPrimaryAction() {
        finishAffinity()
    }

    /**
     * Dismisses the popup if it is showing and opens system settings. When the user comes back,
     * onResume checks the keyguard again and shows a new popup if the device is still unsecured.
     */
    final override fun onSecondaryAction() {
        if (unsecuredDialog != null && unsecuredDialog!!.dialog != null) {
            if (unsecuredDialog!!.dialog!!.isShowing) {
                unsecuredDialog!!.dialog!!.dismiss()
            }
        }
        val intent = Intent(Settings.ACTION_SETTINGS)
        startActivity(intent)
    }

    /**
     * Closes this task's activities first, then runs the login command, which is named by its
     * class path.
     */
    fun logout() {
        finishAffinity()
        CommandRunner.execute("com.beltalia.emismobile.authenticationmanager.commandlist.GetLoginCommand", null)
    }

    /**
     * invalidateOptionsMenu makes the framework rebuild the menu, which redraws the badge.
     */
    fun setBadgeCount(count: Int) {
        badgeCount = count
        invalidateOptionsMenu()
    }

    /**
     * Unlike showDialogFragment, this shows the dialog directly and does not check canTransact.
     */
    fun showLogoutWarning() {
        val dialog = LogoutWarningDialog()
        dialog.show(supportFragmentManager, "dialog_delete_warning")
    }

    /**
     * Start and completion responses both go to every registered consumer, unchanged.
     */
    final override fun onCommandStarted(commandResponse: CommandResponse) {
        if (commandResponse != null)
            notifyConsumers(commandResponse)
    }

    final override fun onCommandCompleted(commandResponse: CommandResponse) {
        if (commandResponse != null)
            notifyConsumers(commandResponse)
    }

    /**
     * Ignores null and any consumer already registered, judged by equals. It locks on the list
     * while checking and adding.
     */
    fun addConsumer(consume: Consumer?) {
        if (consume == null) return
        consumers?.apply {
            synchronized(this) {
                if (!contains(consume)) {
                    add(consume)
                }
            }
        }
    }

    /**
     * Removes the first entry equal to the argument, if there is one, while holding the same lock
     * as addConsumer.
     */
    fun removeConsumer(consume: Consumer?) {
        if (consume == null) return
        consumers?.apply {
            synchronized(this) {
                val index = indexOf(consume)
                if (index != -1) {
                    removeAt(index)
                }
            }
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    open fun onRefresh() {
    }

    /**
     * Delivers to the consumers in the order they were registered.
     */
    private fun notifyConsumers(o: Any) {
        consumers?.forEach {
            it.accept(o)
        }
    }

    open fun onSlotUpdated(isUpdated: Boolean, slot: Slot?) {
    }

    /**
     * Records the throwable with analytics first. If the activity is finishing or destroyed, it
     * kills the process with exit code 10. Otherwise it builds the crash dialog, whose restart
     * button calls restartApp. The view ids are used as they stand: the title text goes into
     * btn_failure_ok and the restart label into tv_failure_cross.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        AnalyticsHelper.reportUserContext()
        AnalyticsHelper.crashlytics.recordException(throwable)
        if (isFinishing || isDestroyed) {
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(10)
        }
        val errorDialog = AlertDialog.Builder(this)
        var errorViewLayout: View =
            layoutInflater.inflate(R.layout.error_layout, null)

        var crashTitle: TextView = errorViewLayout.findViewById(R.id.btn_failure_ok)!!
        crashTitle.setText(resources.getString(R.string.crash_dialog_title))
        var errorText: TextView = errorViewLayout.findViewById(R.id.tv_failure_ok)!!
        errorText.setText(resources.getString(R.string.crash_dialog_message))
        var divider: View = errorViewLayout.findViewById(R.id.btn_failure_cross)!!
        divider.visibility = View.GONE
        var okButton: TextView = errorViewLayout.findViewById(R.id.tv_failure_cross)!!
        okButton.setText(resources.getString(R.string.crash_dialog_restart))
        okButton.visibility = View.VISIBLE

        // The crashed thread may have no usable looper, so the dialog runs on its own one
        object : Thread() {
            override fun run() {
                // prepare gives this thread a looper so the dialog can be created and shown here.
                // loop then keeps the thread alive to dispatch the dialog's events until
                // restartApp ends the process.
                Looper.prepare()
                errorDialog.create()
                errorDialog.setView(errorViewLayout)
                okButton.setOnClickListener { restartApp(this@BaseDrawerActivity) }
                errorDialog.setCancelable(false)
                errorDialog.show()
                Looper.loop()
            }
        }.start()

    }

    /**
     * A RESULT_OK from either the token-expired dialog or the offline-warning dialog, both shown
     * by this class with those codes, runs the login command. All other codes and results are
     * ignored.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.REQ_ACCESS_TOKEN_EXP.value && resultCode == Activity.RESULT_OK) {
            CommandRunner.execute("com.beltalia.emismobile.authenticationmanager.commandlist.GetLoginCommand", null)
        } else if (requestCode == RequestCode.REQ_CODE_OFFLINE_WARNING.value && resultCode == Activity.RESULT_OK) {
            CommandRunner.execute("com.beltalia.emismobile.authenticationmanager.commandlist.GetLoginCommand", null)
        }
    }

    /**
     * With a null fragment, an empty transaction is still passed to commitTransaction. With
     * addToBackStack, the tag also names the back-stack entry, so it can be popped by name.
     */
    fun showFragment(id: Int, frag: Fragment?, tag: String?, addToBackStack: Boolean) {
        val trans = beginTransaction()
        if (frag != null) {
            trans.replace(id, frag, tag)

            if (addToBackStack) {
                trans.addToBackStack(tag)
            } else {
                trans.replace(id, frag, null)
            }
        }
        commitTransaction(trans)
    }

    /**
     * The arguments are, in order, the enter, exit, pop-enter and pop-exit animations: new screens
     * slide in and popped screens slide out.
     */
    private fun beginTransaction(): FragmentTransaction {
        return supportFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.slide_in,
            R.anim.fade_out,
            R.anim.fade_in,
            R.anim.slide_out
        )
    }

    /**
     * A transaction offered while canTransact is false is dropped, not deferred.
     */
    fun commitTransaction(trans: FragmentTransaction) {
        if (canTransact) trans.commit()
    }

    fun showDialogFragment(frag: DialogFragment?, tag: String?) {
        if (canTransact && frag != null)
            frag.show(supportFragmentManager, tag)
    }

    /**
     * Transactions are allowed again only after the fragments have resumed.
     */
    public override fun onPostResume() {
        super.onPostResume()
        canTransact = true
    }

    public override fun onStop() {
        // Cleared before super.onStop so nothing is committed once state saving may have begun.
        canTransact = false
        super.onStop()
    }

    /**
     * Debugger poll. For an eligible organisation type with a debugger attached, it closes the
     * task and stops rescheduling. Otherwise it checks again after the same interval, until
     * onDestroy removes the callback.
     */
    override fun run() {
        if (AppUtils.isEligibleOrgType() && Debug.isDebuggerConnected()) {
            finishAffinity()
        } else {
            var duration = resources.getInteger(R.integer.debugger_check_interval)
            handler.postDelayed(this, duration.toLong())
        }

    }

    open fun getFragment(id: Int): Fragment? {
        return supportFragmentManager.findFragmentById(id)
    }

    /**
     * The request code sends the user's choice back through onResult, where OK runs the login
     * command.
     */
    fun showAccessTokenExpired() {
        val dialog: AlertDialogFragment = AlertDialogFragment.Factory.newInstance(
            resources.getString(R.string.access_token_expired_title),
            resources.getString(R.string.access_token_expired_message),
            resources.getString(R.string.action_login),
            null,
            getString(R.string.action_close),
            RequestCode.REQ_ACCESS_TOKEN_EXP.value
        )
        dialog.show(supportFragmentManager, "AccessTokenExpired")
    }

    /**
     * Shows only an OK button; the other two button labels are null.
     */
    open fun showUnfinishedSyncFailure() {
        val dialog: AlertDialogFragment = AlertDialogFragment.Factory.newInstance(
            resources.getString(R.string.unfinished_sync_title),
            resources.getString(R.string.unfinished_sync_message),
            null,
            null,
            getString(R.string.action_ok),
            RequestCode.REQ_CODE_UNFINISHED_DIALOG.value
        )

        dialog.show(supportFragmentManager, "UnfinishedSyncFailure")
    }

    fun showUnsyncedWarning(offlineTypeList: MutableList<String>?) {
        showDialogFragment(
            UserDataWarningDialog.newInstance(
                offlineTypeList,
                null,
                null,
                RequestCode.REQ_CODE_UNSYNCED_DIALOG.value
            ),
            "PendingUnSyncedWarning"
        )
    }

    /**
     * Only the logout-time code gets the pending-leave message and a cancel-labelled title. Every
     * other code passes null for both, so the dialog uses its own defaults.
     */
    fun showUnfinishedDialog(code: Int) {
        val pendingLeaveMsg =
            if (code == RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGOUT.value) getString(R.string.pending_leave_message) else null
        val pendingLeaveTitle = if (code == RequestCode.REQ_CODE_UNFINISHED_DIALOG_ON_APP_LOGOUT.value) getString(
            R.string.action_cancel
        ) else null
        showDialogFragment(
            UserDataWarningDialog.newInstance(null, pendingLeaveMsg, pendingLeaveTitle, code),
            "PendingUnSyncedWarning"
        )
    }

    /**
     * Stops the debugger poll and the session timer and empties the consumer list, so no further
     * callbacks reach this instance.
     */
    public override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(this)
        sessionTimer?.cancel()
        consumers?.clear()
    }

    @SuppressLint("SetTextI18n")
    protected fun updateLayoutFromSession() {
        if (UserFeatureFlags.isOrgDataSharingEnabled()) {
            val serviceName = UserSessionCache.getUserServiceName()
            if (!TextUtils.isEmpty(serviceName)) {
                showSessionInfo(serviceName)
            } else warningLayout?.visibility = View.GONE
        } else warningLayout?.visibility = View.GONE
    }

    /**
     * The layout must contain lbl_session_info, because the lookup is forced non-null. Showing the
     * bar also makes it clickable and routes the click to onClick.
     */
    private fun showSessionInfo(data: String?) {
        val sessionInfo: TextView = findViewById(R.id.lbl_session_info)!!
        warningLayout?.visibility = View.VISIBLE
        warningLayout?.setOnClickListener(this)
        sessionInfo.text = data
    }

    // ********************************
    // Patient Consent related methods
    // ********************************
    protected fun setUserServices(services: UserServices?) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            user.services = services
        }
        //--> Update services layout
        showSessionInfo(UserSessionCache.getUserServiceName())
    }

    /**
     * For example, a deceased patient gives the status line with the name, a space, the deceased
     * text, a blank line, and then the question.
     */
    private fun buildPatientStatusMessage(name: String?, isDeceased: Boolean): String {
        var message = resources.getString(R.string.patient_status_message, name) + " "
        message += if (isDeceased) {
            resources.getString(R.string.patient_status_deceased)
        } else {
            resources.getString(R.string.patient_status_inactive)
        }
        message += "\n\n"
        message += resources.getString(R.string.patient_status_question)
        return message
    }

    /**
     * Wraps the patient and slot in a command context marked as inactive with a reason shown, and
     * passes the fragment manager so the command can show its dialog.
     */
    private fun buildConsentParams(
        patientDetails: PatientDetails?,
        slot: Slot?
    ): CommandContext<InActivePatientConsentReasonParams> {
        val params = InActivePatientConsentReasonParams()
        params.patientDetails = patientDetails
        params.slot = slot
        params.fragmentManager = supportFragmentManager
        params.showReason = true
        params.isActive = false
        val ctx = CommandContext<InActivePatientConsentReasonParams>()
        ctx.input = params
        return ctx
    }

    /**
     * The status dialog follows only when the command's value is true and a listener is given. A
     * false or null value, or a null listener, ends the flow here.
     */
    fun showPatientConsent(patientDetails: PatientDetails, slot: Slot?, result: BaseDialogFragment.DialogResultListener?) {
        val consented = CommandRunner.execute(
            "com.beltalia.emismobile.carerecord.common.commandlist.GetPatientConsentDialog",
            buildConsentParams(patientDetails, slot)
        ).value as Boolean?
        // Now show the patient status dialog
        if (consented == true && result != null) {
            showPatientStatusDialog(patientDetails, slot, result)
        }
    }

    /**
     * When a slot is given, its name and status reason take precedence over patientDetails. Only
     * an exact, case-sensitive "Deceased" picks the deceased wording; any other status, including
     * null, uses the inactive wording.
     */
    fun showPatientStatusDialog(patientDetails: PatientDetails?, slot: Slot?, result: BaseDialogFragment.DialogResultListener?) {
        val status: String?
        val name: String?
        if (slot == null) {
            name = patientDetails?.name
            status = patientDetails?.patientStatus
        } else {
            name = slot.patientName
            status = slot.statusReason
        }
        val message = buildPatientStatusMessage(name, status == "Deceased")
        val dialog = AlertDialogFragment.Factory.newInstance(
            resources.getString(R.string.patient_status_title),
            message,
            resources.getString(R.string.action_continue),
            null,
            resources.getString(R.string.action_cancel),
            RequestCode.REQ_CODE_PATIENT_STATUS_DIALOG.value
        )
        dialog.listener = result
        showDialogFragment(dialog, "PatientStatusDialog")
    }

    fun showConfidentialPatientDialog() {
        showDialogFragment(
            AlertDialogFragment.Factory.newInstance(
                getString(R.string.confidential_patient_title),
                getString(R.string.confidential_patient_message),
                null,
                null,
                getString(R.string.action_ok),
                RequestCode.REQ_CODE_CONFIDENTIAL_PATIENT.value
            ), "PatinetFindDialog"
        )
    }

    /**
     * From Lollipop on, the item's current icon is tinted in place. On older versions the drawable
     * is reloaded from id, wrapped, tinted and set on the item. Selected gives black, otherwise
     * white.
     */
    fun tintMenuItem(
        menuItem: MenuItem,
        id: Int,
        selected: Boolean
    ) {
        val color = if (selected) Color.BLACK else Color.WHITE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            menuItem.icon?.setTint(color)
        } else {
            var drawable: Drawable? = ResourcesCompat.getDrawable(resources, id, null)?.let {
                DrawableCompat.wrap(it)
            }

            drawable?.let { DrawableCompat.setTint(it, color) }
            menuItem.icon = drawable
        }
    }

    /**
     * Calls the menu item implementation's isActionButton through reflection. A null item, or any
     * failure, returns true.
     */
    fun isActionButton(item: MenuItem?): Boolean {
        if (item == null) return true
        try {
            val method = item.javaClass.getDeclaredMethod("isActionButton")
            if (!method.isAccessible) {
                method.isAccessible = true
            }
            return method.invoke(item) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }


    /**
     * Looks up the progress fragment by its tag and does nothing when none is attached.
     */
    fun dismissCustomProgress() {
        val progress: ProgressDialogFragment? =
            supportFragmentManager.findFragmentByTag("Custom Progress Dialog") as ProgressDialogFragment?
        if (progress != null) {
            progress.dismiss()
        }
    }

    /**
     * Shares its login-on-OK handling with the token-expired dialog through onResult.
     */
    fun showOfflineWarning() {
        val dialog: AlertDialogFragment = AlertDialogFragment.Factory.newInstance(
            resources.getString(R.string.offline_warning_title),
            resources.getString(R.string.offline_warning_message),
            resources.getString(R.string.action_login), null, getString(R.string.action_close), RequestCode.REQ_CODE_OFFLINE_WARNING.value
        )
        dialog.show(supportFragmentManager, "OfflineWarning")
    }

    /**
     * Hook called on session timeout, before logout; it does nothing here.
     */
    open fun onTimeout() {
    }

    /**
     * Only onFinish acts; the ticks are ignored. Its start and cancel calls come from the
     * activity's lifecycle and interaction callbacks.
     */
    inner class SessionTimer(time: Long, interval: Long) :
        CountDownTimer(time, interval) {
        // Callback fired on regular interval
        override fun onTick(millisUntilFinished: Long) {
            // Do nothing
        }

        override fun onFinish() {
            // The task root never times out here. For any other live activity, it sets the shared
            // expiry flag, calls the hook, shows the toast once per process and logs out.
            // Activities resumed later see sessionExpired in onResume and finish unless they are
            // the task root.
            if (!isTaskRoot && !isDestroyed) {
                sessionExpired = true
                onTimeout()
                if (!timeoutToastShown) {
                    Toast.makeText(
                        this@BaseDrawerActivity,
                        "Session timed out.",
                        Toast.LENGTH_SHORT
                    ).show()
                    timeoutToastShown = true
                }
                logout()
            }
        }
    }
}

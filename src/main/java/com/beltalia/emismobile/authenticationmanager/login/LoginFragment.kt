/*
 * Runs the sign-in screen. When the network is up, a WebView loads an authentication URL, and the
 * token is caught in one of two ways: at the redirect, where LoginViewModel exchanges it and
 * handleScriptResult takes it from the token LiveData, or by a script run on the token page.
 * Otherwise, the offline username, password and CDB form is checked against locally held
 * credentials, with a limited number of attempts. Success writes a login audit and reloads the
 * session. Every dialog outcome returns through onResult(requestCode, resultCode, data). onAttach
 * must set loginActivity before onCreate, and onCreateView must build the binding before
 * onViewCreated uses any view.
 */
package com.beltalia.emismobile.authenticationmanager.login

import android.app.Activity
import android.app.KeyguardManager
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import com.beltalia.emismobile.authenticationmanager.helpers.AccessTokenScriptLoader
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Debug
import android.os.Environment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.datadog.android.Datadog
import com.datadog.android.rum.GlobalRum
import com.beltalia.emismobile.authenticationmanager.R
import androidx.appcompat.app.AppCompatActivity
import com.beltalia.emismobile.authenticationmanager.data.AuthenticationDaoFactory
import com.beltalia.emismobile.authenticationmanager.helpers.AuthUrlBuilder
import com.beltalia.emismobile.authenticationmanager.helpers.CredentialValidator
import com.beltalia.emismobile.authenticationmanager.helpers.OfflineUserFactory
import com.beltalia.emismobile.authenticationmanager.layout.LoginFragmentBinding
import com.beltalia.emismobile.authenticationmanager.fragments.dialog.CachedCDBDialog
import com.beltalia.emismobile.authenticationmanager.security.CertificateChecker
import com.beltalia.emismobile.authenticationmanager.security.PasswordExpiry
import com.beltalia.emismobile.carerecord.documentdownload.LoginViewModel
import com.beltalia.emismobile.entities.AuthenticationResponse
import com.beltalia.emismobile.entities.CDBCache
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.LoginAudit
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.entities.authentication.TokenResponse
import com.beltalia.emismobile.entities.authentication.DDLoginStatus
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.R as FrameworkR
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.appinfo.ApplicationInformationFragment
import com.beltalia.emismobile.framework.appinfo.NoAccessDialogHelper
import com.beltalia.emismobile.framework.appinfo.UnsecuredDevicePopupFragment
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.database.DatabaseOpenHelper
import com.beltalia.emismobile.framework.service.ServiceFactory
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.itempicker.ItemPickerDialog
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppSetup
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.ConnectivityChecker
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.DeviceCertificateProvider
import com.beltalia.emismobile.framework.util.DeviceInfo
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.auth.AuthenticationSaver
import com.beltalia.emismobile.framework.util.auth.RoleChecks
import com.beltalia.emismobile.framework.view.EmisEditText
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Listens for its own view clicks, for a CDBCache picked in CachedCDBDialog, for command
 * completion and for dialog results. It must be hosted by an AppCompatActivity, because onAttach
 * casts its context to one.
 */
class LoginFragment : Fragment(), View.OnClickListener, ResultCallback<IDisplayText>,
    CommandListener, BaseDialogFragment.DialogResultListener {
    /**
     * Set only in onCreateView, once every view has been found. Any earlier access throws
     * UninitializedPropertyAccessException, including access from the WebView client or the app
     * update listener.
     */
    lateinit var fragmentLoginBinding: LoginFragmentBinding
    /**
     * Becomes true when the cached CDB picker is cancelled. From then on, tapping the CDB field
     * makes it editable instead of reopening the picker. A new fragment instance starts again at
     * false.
     */
    var cachedCdbDismissed: Boolean = false
    /**
     * Taken from the activity's ViewModelProvider in onCreate. The same instance is therefore
     * shared with the activity and with any LoginFragment that replaces this one.
     */
    var viewModel: LoginViewModel? = null
    /**
     * The last authentication URL given to the WebView. It is reloaded after a failed non-B2C
     * token save and is tested by RoleChecks.requiresCertificate. It stays null while the first
     * load waits on the cached CDB picker.
     */
    private var loginUrl: String? = null
    private var loginActivity: AppCompatActivity? = null
    /**
     * Set to AuthenticationSaver in onCreate. When it is null, handleLoginResult sees no true
     * result and takes the failure path, and the offline path skips saving the session.
     */
    private var loginService: AuthenticationSaver? = null
    /**
     * host, identityServer and pendingB2cUrlEnabled hold the server settings result until the wipe
     * dialog is confirmed. A cancelled wipe leaves them in place until the next settings result
     * overwrites them.
     */
    private var host: String? = null
    private var identityServer: String? = null
    private var pendingB2cUrlEnabled: Boolean? = null
    private var linkText: TextView? = null
    /**
     * Read from the DAO in onViewCreated. A non-empty list with B2C enabled turns the CDB field
     * into a picker launcher and shows the picker on web login.
     */
    private var cachedCdbs: ArrayList<CDBCache>? = null
    /**
     * Rebuilt from empty on every login tap. It ends up in the failure audit and, while attempts
     * remain, in txtAttemptResult.
     */
    private var errorMessage: String = ""
    /**
     * Cleared by handleCommandResponse whenever a command result is reported, even if the fragment
     * is no longer added.
     */
    var firstLoad: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach has already set loginActivity, so the screen is tracked here. A null activity
        // would only skip the tracking.
        loginActivity?.let { AnalyticsHelper.trackScreen(it, "Login Screen") }
        setHasOptionsMenu(true)
        // Uses the activity as owner together with a SavedStateViewModelFactory, so the model gets
        // a saved state handle and outlives this fragment. With no activity, the fragment fails at
        // once.
        viewModel = loginActivity?.run {
            ViewModelProvider(this, SavedStateViewModelFactory(application, this)).get(LoginViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        loginService = AuthenticationSaver

        // Same certificate check as after login, but here it decides whether the app can be used.
        // With no device certificate, nothing is shown.
        val certificate = DeviceCertificateProvider.deviceCertificate
        if (certificate != null) {
            // certificateData is parsed as London time with the given pattern, and the day count
            // from now picks the dialog below.
            val certExpiryDate = DateTimeUtils.parseDateLondon(certificate.certificateData, "EEE MMM d HH:mm:ss z yyyy")
            val daysUntilExpiry = AppUtils.getDaysFromNow(certExpiryDate)
            when {
                // An expired certificate gets a non-cancellable dialog with only a close button.
                // Both RESULT_OK and RESULT_CANCELED end by finishing the activity; OK first opens
                // the management app.
                AppUtils.isDateInPastOf(certExpiryDate) -> {
                    val certExpiredDialog = AlertDialogFragment.newInstance(AppUtils.getStringResource(R.string.certificate_expired_title), AppUtils.getStringResource(R.string.certificate_expired), AppUtils.getStringResource(R.string.app_close), null, null, RequestCode.REQ_CODE_CERTIFICATE_EXPIRED.value)
                    certExpiredDialog.isCancelable = false
                    certExpiredDialog.show(childFragmentManager, "DiscardPopup")
                }

                // Counts from 1 to 15 days warn but let the user continue. A count of 0 that is
                // not yet in the past, or anything above 15, shows nothing. Example: 10 days gives
                // the plural message for 10 with the generic title.
                daysUntilExpiry in 1..15 -> {
                    var title: String
                    var message = resources.getQuantityString(R.plurals.certificate_expiry_message, daysUntilExpiry, daysUntilExpiry)
                    when (daysUntilExpiry) {
                        // One day keeps the plural message and swaps only the title.
                        1 -> {
                            title = AppUtils.getStringResource(R.string.certificate_expiring_tomorrow_title)
                        }

                        // Two days replaces both the title and the plural message.
                        2 -> {
                            title = AppUtils.getStringResource(R.string.certificate_expiring_two_days_title)
                            message = AppUtils.getStringResource(R.string.certificate_expiring_two_days_message)
                        }

                        else -> {
                            title = AppUtils.getStringResource(R.string.certificate_expiring_title)
                        }
                    }

                    val buttonText = AppUtils.getStringResource(R.string.app_close)
                    // Under REQ_CODE_INVALID_CERTIFICATE, only RESULT_OK opens the management app
                    // and finishes. Any other result leaves the login screen running.
                    val certExpiryDialog =
                        AlertDialogFragment.newInstance(title, message, buttonText, null, AppUtils.getStringResource(R.string.app_continue), RequestCode.REQ_CODE_INVALID_CERTIFICATE.value)
                    certExpiryDialog.show(childFragmentManager, "DiscardPopup")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.login_fragment, container, false)
        // Each required view is looked up in turn; the first missing one is reported
        var id = R.id.banner_view_divider
        run {
            val bannerViewDivider = view.findViewById<View>(id) ?: return@run
            id = R.id.cdbs
            val cdbs = view.findViewById<EmisEditText>(id) ?: return@run
            id = R.id.login_password
            val loginPassword = view.findViewById<EmisEditText>(id) ?: return@run
            id = R.id.login_user_name
            val loginUserName = view.findViewById<EmisEditText>(id) ?: return@run
            // The layout root itself must be a ScrollView. It serves as both the binding root and
            // the binding's scroll view field.
            val scrollView = view as ScrollView
            id = R.id.ll_login_form
            val llLoginForm = view.findViewById<LinearLayout>(id) ?: return@run
            id = R.id.rl_web_login
            val rlWebLogin = view.findViewById<RelativeLayout>(id) ?: return@run
            id = R.id.linear_app_out_of_date_container
            val linearAppOutOfDateContainer = view.findViewById<LinearLayout>(id) ?: return@run
            id = R.id.txt_attempt_result
            val txtAttemptResult = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.btn_login
            val btnLogin = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.tv_app_out_of_date
            val tvAppOutOfDate = view.findViewById<TextView>(id) ?: return@run
            id = R.id.txt_play_store_link
            val txtPlayStoreLink = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.txt_help_link
            val txtHelpLink = view.findViewById<TextView>(id) ?: return@run
            id = R.id.txt_footer
            val txtFooter = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.progress_bar
            val progressBar = view.findViewById<ProgressBar>(id) ?: return@run
            id = R.id.rl_progress
            val rlProgress = view.findViewById<RelativeLayout>(id) ?: return@run
            id = R.id.web_view
            val webView = view.findViewById<WebView>(id) ?: return@run
            // Reached only when every lookup succeeded, so the lateinit binding is set before
            // onViewCreated runs.
            fragmentLoginBinding = LoginFragmentBinding(
                scrollView, bannerViewDivider, cdbs, loginPassword, loginUserName, scrollView,
                llLoginForm, rlWebLogin, linearAppOutOfDateContainer, txtAttemptResult, btnLogin,
                tvAppOutOfDate, txtPlayStoreLink, txtHelpLink, txtFooter, progressBar,
                rlProgress, webView
            )
            // run is inline, so this returns from onCreateView itself and skips the throw.
            return fragmentLoginBinding.root
        }
        // Only reached after a null lookup. Example: a layout without progress_bar fails with that
        // view's resource name in the message.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if the host is not an AppCompatActivity. This runs before onCreate, which relies on
        // loginActivity already being set.
        loginActivity = context as AppCompatActivity
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.login_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.settings_menu -> {
                // Tells the settings dialog whether the offline form is the visible mode.
                val isOfflinePageShown = fragmentLoginBinding.llLoginForm.visibility == View.VISIBLE
                val bundle = Bundle()
                bundle.putBoolean("isOfflinePageLoaded", isOfflinePageShown)
                val serverSettingsDialog = ServerSettingsDialog()
                serverSettingsDialog.arguments = bundle
                try {
                    // The target is the fragment tagged "Login" in the parent manager, so the
                    // settings result arrives in onResult as REQ_CODE_SETTINGS. Any failure here
                    // is logged, and the menu call still returns.
                    serverSettingsDialog.setTargetFragment(parentFragmentManager.findFragmentByTag("Login"), RequestCode.REQ_CODE_SETTINGS.value)
                    serverSettingsDialog.show(parentFragmentManager, "SettingsPopup")
                } catch (ex: Exception) {
                    AnalyticsHelper.logException(ex)
                }
            }
            // The info screen replaces content_frame and is put on the back stack, so Back returns
            // to login. Nothing happens while the activity is finishing.
            R.id.information_menu -> if (loginActivity != null && loginActivity?.isFinishing == false) {
                val newInfoFrag = ApplicationInformationFragment()
                loginActivity?.supportFragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.content_frame, newInfoFrag, null)
                    ?.addToBackStack("Application_Information")
                    ?.commit()
            }
        }
        // The superclass result is returned even for the two items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onCommandStarted(response: CommandResponse) {
    }

    override fun onCommandCompleted(response: CommandResponse) {
        // The handler shows dialogs, so it is posted to the UI thread. Without an activity, the
        // response is dropped.
        loginActivity?.runOnUiThread { handleCommandResponse(response, this) }
    }

    private fun handleCommandResponse(
        response: CommandResponse?,
        fragment: LoginFragment
    ) {
        // Decides whether a response is reported. An empty message with no error is ignored. An
        // empty message with error code 400 is ignored. An empty message with any other or a null
        // error code shows the generic initial sync error. A non-empty message is shown as it is.
        // A null response counts as an empty message with no error.
        if (TextUtils.isEmpty(response?.message)) {
            if (response?.error == null) {
                return
            }
            val errorCode = response.error?.errorCode
            if (errorCode != null && errorCode == 400) {
                return
            }
        }

        fragment.firstLoad = false

        // The dialog goes on the child fragment manager, which needs the fragment to be added.
        if (fragment.isAdded) {
            var errorMessage: String? = null
            if (!TextUtils.isEmpty(response?.message)) {
                errorMessage = response?.message
            } else {
                errorMessage = AppUtils.getStringResource(FrameworkR.string.error_initial_sync)
            }
            NoAccessDialogHelper.showNoAccessDialog(fragment.childFragmentManager, errorMessage)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppUtils.setActionBarTitle(loginActivity?.supportActionBar, resources.getString(R.string.eligibility_mobile))
        // Cached CDBs are re-read each time the view is built, so one saved by onLoginComplete is
        // picked up when the view is next built.
        cachedCdbs = AuthenticationDaoFactory.dao.cdbCaches

        fragmentLoginBinding.btnLogin.setOnClickListener(this)
        loginActivity?.let {
            val progressColor = ContextCompat.getColor(it, R.color.blue_dark)
            fragmentLoginBinding.progressBar.indeterminateDrawable.setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY)
        }
        linkText = fragmentLoginBinding.txtHelpLink
        fragmentLoginBinding.txtPlayStoreLink.setOnClickListener(this)
        linkText?.setOnClickListener(this)

        // With B2C on, the picker not yet dismissed and at least one cached CDB, the field cannot
        // take focus and a tap opens the picker through onClick. Otherwise it is a plain text
        // field.
        val isB2cEnabled = UserSessionCache.getB2cUrlEnabled()
        if (isB2cEnabled && !cachedCdbDismissed && cachedCdbs?.isNotEmpty() == true) {
            fragmentLoginBinding.cdbs.isFocusable = false
            fragmentLoginBinding.cdbs.setOnClickListener(this)
        } else {
            fragmentLoginBinding.cdbs.isFocusable = true
            fragmentLoginBinding.cdbs.setOnClickListener(null)
        }
        // The WebView starts from an empty page, with no cached resources, history or form data,
        // before any login URL is loaded.
        fragmentLoginBinding.webView.clearCache(true)
        fragmentLoginBinding.webView.clearHistory()
        fragmentLoginBinding.webView.clearFormData()
        fragmentLoginBinding.webView.loadUrl("about:blank")
        AppSetup.initialize(EMISMobileApplication.getInstance()?.appContext)
        // JavaScript is needed for the access token script run in onLoadResource, and DOM storage
        // is on for the login pages. Form data is not kept, and LoginWebViewClient watches every
        // load.
        fragmentLoginBinding.webView.settings.saveFormData = false
        fragmentLoginBinding.webView.settings.domStorageEnabled = true
        fragmentLoginBinding.webView.settings.javaScriptEnabled = true
        fragmentLoginBinding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        fragmentLoginBinding.webView.webViewClient = LoginWebViewClient()
        // A secure keyguard leaves the form usable and only decides the footer. A device without
        // one gets a non-cancellable popup on the activity's fragment manager.
        val keyguardManager = loginActivity?.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (keyguardManager.isKeyguardSecure) {
            loginActivity?.let { activity ->
                val txtFooter = fragmentLoginBinding.txtFooter
                // The footer is hidden on tablets whose screen is both large and tall enough
                val isLargeScreen = if (DeviceInfo.isTablet()) {
                    // Example: a tablet reporting size 7 against a display_size of 5 hides the
                    // footer at height 1300 but shows it at 1200, since the height must exceed
                    // 1200. The value 5 is used when the resource cannot be read.
                    val screenSize = DeviceInfo.getScreenSize(activity)
                    val minScreenSize = EMISMobileApplication.getInstance()?.applicationContext?.resources?.getInteger(FrameworkR.integer.display_size)
                        ?: 5
                    screenSize >= minScreenSize && DeviceInfo.getScreenHeight(activity) > 1200
                } else {
                    false
                }
                txtFooter.visibility = if (isLargeScreen) View.GONE else View.VISIBLE
            }
        } else {
            val unsecuredDevicePopup = UnsecuredDevicePopupFragment.newInstance(false)
            unsecuredDevicePopup.isCancelable = false
            loginActivity?.let {
                unsecuredDevicePopup.show(it.supportFragmentManager, "UnsecuredDevice")
            }
        }
        val appContext = EMISMobileApplication.getInstance()?.appContext
        if (appContext != null) {
            // The Play update check is asynchronous, so its listener can fire after the view is
            // gone. handleAppUpdate therefore checks isAdded and loginActivity again.
            val appUpdateManager = AppUpdateManagerFactory.create(appContext)
            appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
                handleAppUpdate(appUpdateInfo, this)
            }
        }

        // Observed with viewLifecycleOwner, so the observer is removed with the view. This is the
        // path by which a B2C token reaches handleScriptResult.
        viewModel?.token?.observe(viewLifecycleOwner, Observer { response ->
            handleScriptResult(response)
        })
        // Runs last, after the WebView client and the token observer are in place.
        loadLoginPage()
    }

    private fun handleScriptResult(response: TokenResponse?) {
        // A non-null access token is treated as a B2C login. The refresh token and its expiry go
        // in as handleLoginResult's third and fourth arguments and are passed on to
        // saveAuthentication. A null response or token shows the no-roles dialog.
        if (response?.accessToken != null) {
            val accessToken = response.accessToken!!
            handleLoginResult(accessToken, true, response.refreshToken, response.refreshTokenExpiresIn)
        } else {
            NoAccessDialogHelper.showNoAccessDialog(childFragmentManager, AppUtils.getStringResource(FrameworkR.string.no_user_roles))
        }
        // The progress overlay shown in onLoadResource is hidden on either outcome.
        fragmentLoginBinding.rlProgress.visibility = View.GONE
    }

    override fun onStop() {
        super.onStop()
        // Any page still loading is stopped when the fragment stops.
        fragmentLoginBinding.webView.stopLoading()
    }

    private fun handleLoginResult(token: String, isB2c: Boolean, host: String?, expiresIn: Int?) {
        // Only a true result from saveAuthentication counts as success. A false result, or a null
        // loginService, takes the else branch.
        val tokenReceived = loginService?.saveAuthentication(token, host, expiresIn, false)
        if (tokenReceived == true) {
            // Each online success refills the offline attempts to the configured limit.
            resetOfflineCount()
            val user = UserSessionCache.getUser()
            // The audit is written only when a user is in session. It stores the user id in
            // attemptCount and the current date-time text in ipAddress.
            val audit = LoginAudit()
            if (user != null) {
                audit.attemptCount = user.userId
                audit.userName = user.userName
                audit.loginMode = LoginMode.ONLINE
                audit.success = true
                audit.ipAddress = DateFormat.getDateTimeInstance().format(Date())
                audit.message = loginActivity?.resources?.getString(R.string.login_successful)
                saveLoginAudit(audit)
                AnalyticsHelper.logDatadogEvent("Login", "LoginSuccess", "ONLINE")
            }

            // Shows the progress overlay and asks the view model to load the user session for this
            // fragment.
            resetSelectedCdb()
            // With no user, toString on the null id gives the text "null", which is then sent as
            // the RUM attribute and the user info.
            val userInRoleId = UserSessionCache.getUser()?.userInRoleId.toString()
            // These RUM attributes and the Datadog user info are attached to the events that
            // follow.
            GlobalRum.addAttribute("EMISMobCDB", UserSessionCache.getUser()?.cdb)
            GlobalRum.addAttribute("EMISMobUserDeviceIdentifier", UserSessionCache.getDeviceUniqueId())
            GlobalRum.addAttribute("EMISMobUserInRoleID", userInRoleId)
            Datadog.setUserInfo(userInRoleId)
            logLoginStatus(isB2c, DDLoginStatus.SUCCESS.value)

            val certificate = DeviceCertificateProvider.deviceCertificate
            if (certificate != null) {
                val certExpiryDate = DateTimeUtils.parseDateLondon(certificate.certificateData, "EEE MMM d HH:mm:ss z yyyy")
                val daysUntilExpiry = AppUtils.getDaysFromNow(certExpiryDate)
                // After a successful login, a certificate 1 to 5 days from expiry is logged once
                // to Datadog. This happens only when the certificate text is present, the user has
                // a CDB and a logger exists. Example: 3 days logs, 6 days does not.
                if (!certificate.certificateData.isNullOrEmpty() && daysUntilExpiry in 1..5) {
                    val certExpiryDateStr = certificate.certificateData!!
                    if (UserSessionCache.getUser()?.cdb != null) {
                        val logger = AnalyticsHelper.datadogLogger
                        if (logger != null) {
                            logger.i(
                                "Certificate about to expire",
                                null,
                                mapOf(
                                    "EMobile-CertExpireDate" to certExpiryDateStr,
                                    "EMobile-UserInRoleID" to UserSessionCache.getUser()?.userInRoleId,
                                    "EMobile-CDB" to UserSessionCache.getUser()?.cdb!!,
                                    "EMobile-MonitorCategory" to "CertificateValidity",
                                    "EMobile-UserDeviceIdentifier" to AnalyticsHelper.deviceIdentifier
                                )
                            )
                        }
                    }
                }
            }
        } else {
            // A failed B2C save logs the failure status and the error, then shows the invalid
            // token dialog.
            if (isB2c) {
                logLoginStatus(true, DDLoginStatus.FAILURE.value)

                AnalyticsHelper.logDatadogError(
                    "Access token parse error",
                    "EMobile-Reason",
                    getString(R.string.access_token_invalid), "LoginError"
                )

                NoAccessDialogHelper.showNoAccessDialog(childFragmentManager, getString(R.string.access_token_invalid))
            } else {
                // A failed non-B2C save logs the event and reloads loginUrl so the user can sign
                // in again. With no URL, the page stays as it is.
                loginActivity?.let {
                    val message = it.getString(R.string.onlineLoginFailure)
                    if (message != null) {
                        AnalyticsHelper.logDatadogEvent("Application", "OnlineLoginFailure", message)
                    }
                }
                loginUrl?.let { fragmentLoginBinding.webView.loadUrl(it) }
            }
        }
    }

    override fun onClick(v: View) {
        // The login button only drives the offline form.
        if (v.id == R.id.btn_login) {
            errorMessage = ""
            // An offline count of 0 means the device is locked. Validation is skipped and the code
            // falls straight to the failure audit, with the message left empty and nothing shown
            // in txtAttemptResult.
            if (UserSessionCache.getOfflineCount() != 0) {
                // All three fields are reset to the normal shape first, so only fields that fail
                // again are marked.
                fragmentLoginBinding.loginUserName.background = loginActivity?.let { ContextCompat.getDrawable(it, R.drawable.rounded_edit_text_shape) }
                fragmentLoginBinding.loginPassword.background = loginActivity?.let { ContextCompat.getDrawable(it, R.drawable.rounded_edit_text_shape) }
                fragmentLoginBinding.cdbs.background = loginActivity?.let { ContextCompat.getDrawable(it, R.drawable.rounded_edit_text_shape) }
                // All three fields must be filled in
                var isFormValidated = (fragmentLoginBinding.loginUserName.text != null && fragmentLoginBinding.loginUserName.text.toString().trim().isNotEmpty() &&
                        fragmentLoginBinding.loginPassword.text != null && fragmentLoginBinding.loginPassword.text.toString().trim().isNotEmpty()
                        && fragmentLoginBinding.cdbs.text != null && fragmentLoginBinding.cdbs.text.toString().trim().isNotEmpty())

                // Check for login username
                if (fragmentLoginBinding.loginUserName.text == null || fragmentLoginBinding.loginUserName.text.toString().trim().isEmpty()) {
                    fragmentLoginBinding.loginUserName.background = loginActivity?.let { ContextCompat.getDrawable(it, R.drawable.rounded_edit_text_error_shape) }
                    errorMessage = resources.getString(R.string.username_required)
                    isFormValidated = false
                }

                // Check for Login Password
                if (fragmentLoginBinding.loginPassword.text == null || fragmentLoginBinding.loginPassword.text.toString().trim().isEmpty()) {
                    fragmentLoginBinding.loginPassword.background = loginActivity?.let { ContextCompat.getDrawable(it, R.drawable.rounded_edit_text_error_shape) }
                    // trimIndent drops the blank last line and the shared two-space indent.
                    // Example: with the username also missing, the result is the username message,
                    // a newline, then the password message indented by three spaces.
                    errorMessage = if (errorMessage.isNotEmpty()) "  $errorMessage\n     ${resources.getString(R.string.password_required)}\n     ".trimIndent() else resources.getString(R.string.password_required)
                    isFormValidated = false
                }

                // Check for CDB
                if (fragmentLoginBinding.cdbs.text == null || fragmentLoginBinding.cdbs.text.toString().trim().isEmpty()) {
                    fragmentLoginBinding.cdbs.background = loginActivity?.let { ContextCompat.getDrawable(it, R.drawable.rounded_edit_text_error_shape) }
                    // The blank first and last lines are dropped and the shared indent is removed.
                    // Example: with only the username also missing, the result is the username
                    // message and the CDB message on two lines.
                    errorMessage = if (errorMessage.isNotEmpty()) "\n     $errorMessage\n     ${resources.getString(R.string.cdb_number_required)}\n     ".trimIndent() else resources.getString(R.string.cdb_number_required)
                    isFormValidated = false
                }
                // The CDB must parse as an Int before toInt is called. Example: "12a" fails
                // isNumeric and counts as a wrong attempt without calling CredentialValidator.
                val isUserVerifiedDuringOffline = if (isFormValidated) {
                    val cdb = fragmentLoginBinding.cdbs.text.toString().trim()
                    if (isNumeric(cdb) && CredentialValidator.validateCredentials(
                            fragmentLoginBinding.loginUserName.text.toString().trim(),
                            fragmentLoginBinding.loginPassword.text.toString().trim(),
                            fragmentLoginBinding.cdbs.text.toString().trim().toInt()
                        )
                    ) {
                        true
                    } else {
                        // Each failed offline attempt uses up one of the remaining attempts
                        if (UserSessionCache.getOfflineCount() != 0) {
                            // Example: with 3 attempts left, a wrong entry leaves 2, and the
                            // dialog shows the alert text formatted with "2". The entry that
                            // reaches 0 shows the device locked dialog instead.
                            UserSessionCache.setOfflineCount(UserSessionCache.getOfflineCount() - 1)
                        }
                        errorMessage = resources.getString(R.string.invalid_credentials)
                        AnalyticsHelper.logDatadogEvent(
                            "Application", "OfflineLoginFailure",
                            "${loginActivity?.getString(R.string.offlineLoginFailure)} / $errorMessage"
                        )
                        val title: String
                        val message: String
                        if (UserSessionCache.getOfflineCount() == 0) {
                            title = getString(R.string.offline_device_locked)
                            message = getString(R.string.offline_device_locked_message)
                        } else {
                            title = getString(R.string.offline_login_failed)
                            val alertFormat = resources.getString(R.string.offline_login_alert)
                            message = String.format(alertFormat, UserSessionCache.getOfflineCount().toString())
                        }
                        AlertDialogFragment.newInstance(
                            title, message, null, null,
                            getString(R.string.app_ok), RequestCode.REQ_CODE_OFFLINE_FAILURE_DIALOG.value
                        )
                            .show(childFragmentManager, "DiscardPopup")
                        // Returning false skips the success block, so the failure audit below is
                        // written with the invalid credentials message.
                        false
                    }
                } else false
                if (isUserVerifiedDuringOffline) {
                    // A verified offline user refills the attempts.
                    resetOfflineCount()
                    val logonuserName = fragmentLoginBinding.loginUserName.text.toString().trim()
                    val logonCdb = fragmentLoginBinding.cdbs.text.toString().trim()
                    // The user is built from the trimmed name and the CDB as an Int. A null user
                    // skips the audit and the session and simply returns.
                    val user = OfflineUserFactory.createOfflineUser(logonuserName, logonCdb.toInt())
                    val audit = LoginAudit()

                    if (user != null) {
                        audit.attemptCount = user.userId
                        audit.userName = user.userName
                        audit.loginMode = LoginMode.OFFLINE
                        audit.success = true
                        audit.ipAddress = DateFormat.getDateTimeInstance().format(Date())
                        audit.message = "Login Successful"
                        saveLoginAudit(audit)
                        // The offline session is saved through the user service with idToken
                        // OFFLINE, the current time text in audience and the user's session token.
                        // This step needs loginService to be set.
                        if (loginService != null) {
                            val sessionDao = ServiceFactory.createUserService()
                            val authenticationResponse = AuthenticationResponse()
                            authenticationResponse.idToken = LoginMode.OFFLINE.name
                            authenticationResponse.audience = DateTimeUtils.getCurrentDateString("yyyy-MM-dd HH:mm:ss")
                            authenticationResponse.sessionToken = user.sessionToken
                            sessionDao.saveAuthentication(user.userId, authenticationResponse, null, null)
                        }
                        // A non-null batchSize sends the login to resetSelectedCdb instead of the
                        // password expiry and service steps.
                        if (ResourceConstants.batchSize != null) {
                            resetSelectedCdb()
                            return
                        }
                        checkRoleAndContinue()
                    }
                    // Returning here keeps a verified user out of the failure audit below.
                    return
                }
            }
            // Written for an invalid form, wrong credentials or a locked device. The typed name is
            // stored untrimmed, and attemptCount is -1.
            val audit = LoginAudit()
            audit.attemptCount = -1
            audit.userName = fragmentLoginBinding.loginUserName.text.toString()
            audit.loginMode = LoginMode.OFFLINE
            audit.success = false
            audit.ipAddress = DateFormat.getDateTimeInstance().format(Date())
            audit.message = errorMessage
            saveLoginAudit(audit)
            // The error text is shown only while attempts remain. At 0, the user sees either the
            // locked dialog or nothing.
            if (UserSessionCache.getOfflineCount() != 0) {
                fragmentLoginBinding.txtAttemptResult.visibility = View.VISIBLE
                fragmentLoginBinding.txtAttemptResult.text = errorMessage
            }
        } else if (v.id == R.id.txt_play_store_link) {
            // The market link is tried only when no app handles the Play link.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.android_play_link))))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.android_market_link))))
            }
        } else if (v.id == R.id.txt_help_link) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.eligibility_mobile_disabled_workspace))))
        } else if (v.id == R.id.cdbs) {
            // A tap on the CDB field opens the picker while it is undismissed and has entries.
            // Otherwise the field is made editable and the keyboard is hidden.
            if (!cachedCdbDismissed) {
                if (cachedCdbs?.isNotEmpty() == true) {
                    showCdbPicker()
                    return
                }
            }
            focusCdbField()
            AppUtils.hideKeyboardFromActivity(loginActivity)
        }
    }

    /**
     * The click listener is removed first, so later taps edit the text. Focus is cleared and then
     * requested again after the field becomes focusable.
     */
    private fun focusCdbField() {
        fragmentLoginBinding.cdbs.setOnClickListener(null)
        fragmentLoginBinding.cdbs.clearFocus()
        fragmentLoginBinding.cdbs.isFocusable = true
        fragmentLoginBinding.cdbs.isFocusableInTouchMode = true
        fragmentLoginBinding.cdbs.requestFocus()
    }

    /**
     * Non-cancellable. A RESULT_CANCELED under REQ_CODE_PASSWORD_EXPIRY continues to
     * handlePostLogin, and any other result for it leaves the login where it is.
     */
    private fun showPasswordExpiryDialog(title: String, message: String) {
        val passwordExpiryDialog =
            AlertDialogFragment.newInstance(title, message, null, null, AppUtils.getStringResource(R.string.app_ok), RequestCode.REQ_CODE_PASSWORD_EXPIRY.value)
        passwordExpiryDialog.isCancelable = false
        passwordExpiryDialog.show(childFragmentManager, "PasswordExpiry")
    }

    /**
     * With a null cachedCdbs, no dialog is made and every call below is skipped. A picked entry
     * reaches onResult(IDisplayText) through the item listener. onResult(requestCode, ...) handles
     * a RESULT_CANCELED under REQ_CODE_CACHED_CDB.
     */
    private fun showCdbPicker() {
        val cachedCdbDialog = cachedCdbs?.let {
            CachedCDBDialog.newInstance(
                it,
                ItemPickerType.Cdbs, RequestCode.REQ_CODE_CACHED_CDB.value
            )
        }
        cachedCdbDialog?.isCancelable = false
        cachedCdbDialog?.setOnItemSelectedListener(this)
        cachedCdbDialog?.show(childFragmentManager, "Task_Type")
    }

    /**
     * Only CDBCache results are handled. In web login with B2C on, the picked CDB builds the auth
     * URL, which is then loaded. Otherwise the CDB is written into the field, which is then made
     * editable.
     */
    override fun onResult(type: IDisplayText) {
        if (type is CDBCache) {
            val cachedCdb = type.cdb
            if (fragmentLoginBinding.rlWebLogin.visibility == View.VISIBLE) {
                val isB2cEnabled = UserSessionCache.getB2cUrlEnabled()
                if (isB2cEnabled) {
                    loginUrl = AuthUrlBuilder.buildAuthUrl(cachedCdb)
                    fragmentLoginBinding.rlProgress.visibility = View.VISIBLE
                    loginUrl?.let { fragmentLoginBinding.webView.loadUrl(it) }
                    return
                }
            }
            fragmentLoginBinding.cdbs.setText(cachedCdb)
            focusCdbField()
        }
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A confirmed wipe first closes the database and then deletes its file. It clears the sync
        // and cached offline user preferences and deletes app files and external pictures. It then
        // applies the pending server settings and replaces this fragment with a fresh one tagged
        // "Login".
        if (requestCode == RequestCode.REQ_CODE_WIPE_DATA.value) {
            if (resultCode == Activity.RESULT_OK) {
                loginActivity?.let {
                    if (DatabaseOpenHelper.getInstance() != null) {
                        DatabaseOpenHelper.getInstance()?.close()
                    }
                    it.deleteDatabase(it.resources.getString(FrameworkR.string.database_name))
                    it.getSharedPreferences("FirstTimeSync", 0).edit().clear().apply()
                    it.getSharedPreferences(AppUtils.getStringResource(R.string.cached_offline_users), 0).edit().clear().apply()
                    it.getSharedPreferences(AppUtils.getStringResource(R.string.cached_offline_password), 0).edit().clear().apply()
                    AppUtils.deleteRecursively(it.filesDir)
                    val externalPictureDir = it.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    if (externalPictureDir != null) {
                        AppUtils.deleteRecursively(externalPictureDir)
                    }
                }
                UserSessionCache.setPreferenceString(AppUtils.getStringResource(R.string.sync_status_preferences), AppUtils.getStringResource(R.string.sync_status), "")
                // host and identityServer come from the settings result above. They are written to
                // the preferences after the wipe steps and then cleared, so a later wipe does not
                // write them again.
                // Saved where ServiceClient and AuthUrlBuilder read them.
                host?.let { UserSessionCache.setSecondaryUrl(it) }
                identityServer?.let { UserSessionCache.setB2cUrl(it) }
                pendingB2cUrlEnabled?.let { UserSessionCache.setB2cUrlEnabled(it) }
                if (loginActivity != null && loginActivity?.isFinishing == false) {
                    val newLoginFrag = LoginFragment()
                    loginActivity?.supportFragmentManager
                        ?.beginTransaction()
                        ?.replace(R.id.content_frame, newLoginFrag, "Login")
                        ?.commit()
                }
                host = null
                this.identityServer = null
                pendingB2cUrlEnabled = null
            }
        } else if (requestCode == RequestCode.REQ_CODE_SETTINGS.value) {
            // Both OK and CANCELED from the settings dialog read the extras and lead to the
            // restart dialog. With no data intent, both extras are null.
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                host = data?.getStringExtra("host")
                identityServer = data?.getStringExtra("identityServer")
                val server = identityServer
                // Example: a null server gives false and an empty one gives true. A server
                // starting with either known B2C base URL takes the result of
                // RoleChecks.isPatientRole(server), and any other gives false.
                val isB2cUrlEnabled = if (server != null) {
                    if (server.isNotEmpty()) {
                        if (server.startsWith(AppUtils.getStringResource(FrameworkR.string.devB2cUrl)) ||
                            server.startsWith(AppUtils.getStringResource(FrameworkR.string.b2cUrl))
                        ) {
                            RoleChecks.isPatientRole(server)
                        } else {
                            false
                        }
                    } else {
                        true
                    }
                } else {
                    false
                }
                // With no data intent, the pending flag is null, so the wipe leaves the stored B2C
                // setting unchanged.
                pendingB2cUrlEnabled = if (data != null) isB2cUrlEnabled else null
                // Confirming this restart dialog arrives as REQ_CODE_WIPE_DATA with RESULT_OK and
                // runs the wipe above.
                AlertDialogFragment.newInstance(
                    getString(R.string.server_status),
                    getString(R.string.restart_message),
                    getString(R.string.restart_ok),
                    null,
                    getString(R.string.cancel),
                    RequestCode.REQ_CODE_WIPE_DATA.value
                )
                    .show(childFragmentManager, "DiscardPopup")
            }
        } else if (requestCode == RequestCode.REQ_CODE_NO_ACCESS.value) {
            // Any result for the no-access dialog restarts the activity with its own intent.
            val intent = loginActivity?.intent
            loginActivity?.finish()
            loginActivity?.startActivity(intent)
        } else if ((requestCode == RequestCode.REQ_CODE_INVALID_CERTIFICATE.value || requestCode == RequestCode.REQ_CODE_CERTIFICATE_EXPIRED.value) && resultCode == Activity.RESULT_OK) {
            try {
                // Any exception while launching the management app falls back to its Play listing,
                // built from the Play link plus the app id. The activity finishes either way.
                val intent = loginActivity?.packageManager?.getLaunchIntentForPackage(AppUtils.getStringResource(R.string.beltalia_management_app_id))
                startActivity(intent)
            } catch (e: Exception) {
                startActivity(
                    Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse(
                            AppUtils.getStringResource(R.string.google_play_link) +
                                    AppUtils.getStringResource(R.string.beltalia_management_app_id)
                        )
                    )
                )
            }
            loginActivity?.finish()
        } else if (requestCode == RequestCode.REQ_CODE_CERTIFICATE_EXPIRED.value && resultCode == Activity.RESULT_CANCELED) {
            // Closing the expired certificate dialog ends the activity without opening the
            // management app.
            loginActivity?.finish()
        } else if (requestCode == RequestCode.REQ_CODE_PASSWORD_EXPIRY.value && resultCode == Activity.RESULT_CANCELED) {
            // Acknowledging the password expiry warning resumes the offline login where
            // checkRoleAndContinue stopped.
            handlePostLogin()
        } else if (requestCode == RequestCode.REQ_CODE_CACHED_CDB.value) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling the picker sets cachedCdbDismissed. In web B2C mode, it also loads
                // the auth URL built without a CDB.
                cachedCdbDismissed = true
                if (fragmentLoginBinding.rlWebLogin.visibility == View.VISIBLE) {
                    val isB2cEnabled = UserSessionCache.getB2cUrlEnabled()
                    if (isB2cEnabled) {
                        loginUrl = AuthUrlBuilder.buildAuthUrl(null)
                        fragmentLoginBinding.rlProgress.visibility = View.VISIBLE
                        loginUrl?.let { fragmentLoginBinding.webView.loadUrl(it) }
                    }
                }
            }
        }
    }

    /**
     * Shows the web login when the device is online, otherwise leaves the offline form in place.
     */
    fun loadLoginPage() {
        // Needs the application instance. A null context fails at the !! before any view changes.
        val context = EMISMobileApplication.getInstance()?.appContext
        if (ConnectivityChecker(context!!).isNetworkAvailable) {
            // Online mode: the offline form is hidden, and the web login and the progress overlay
            // are shown.
            fragmentLoginBinding.llLoginForm.visibility = View.GONE
            fragmentLoginBinding.rlWebLogin.visibility = View.VISIBLE
            fragmentLoginBinding.webView.visibility = View.VISIBLE
            fragmentLoginBinding.rlProgress.visibility = View.VISIBLE
            // With cached CDBs and B2C on, the URL waits for the picker. loginUrl therefore keeps
            // its earlier value, null on first load, for the certificate check below.
            if (cachedCdbs?.isNotEmpty() == true && UserSessionCache.getB2cUrlEnabled()) {
                showCdbPicker()
            } else {
                val url = AuthUrlBuilder.buildAuthUrl(null)
                loginUrl = url
                if (url != null) {
                    fragmentLoginBinding.webView.loadUrl(url)
                }
            }
            // When the login URL needs a device certificate and none is installed, the progress
            // overlay is hidden and a toast is shown. The page load itself is not stopped.
            if (RoleChecks.requiresCertificate(loginUrl)) {
                if (!CertificateChecker.hasCertificate()) {
                    fragmentLoginBinding.rlProgress.visibility = View.GONE
                    Toast.makeText(loginActivity, getString(R.string.certificate_required), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Used by the WebView error handler for connection and host lookup errors. The web state is
     * wiped and loading is stopped before switching to the offline form.
     */
    fun clearWebAndSwitchView() {
        fragmentLoginBinding.webView.clearCache(true)
        fragmentLoginBinding.webView.clearHistory()
        fragmentLoginBinding.webView.clearFormData()
        fragmentLoginBinding.webView.stopLoading()
        fragmentLoginBinding.rlWebLogin.visibility = View.GONE
        fragmentLoginBinding.llLoginForm.visibility = View.VISIBLE
    }

    fun onLoginComplete() {
        val authenticationDao = AuthenticationDaoFactory.dao
        val loggedUser = UserSessionCache.getUser()
        if (loggedUser != null) {
            val userName = loggedUser.userName
            if (userName != null) {
                // The CDB is cached with the user name, so the login screen can offer it in the
                // picker next time.
                authenticationDao.saveCdbCache(CDBCache(loggedUser.cdb.toString(), userName, 0, ""))
            }
        }
        // Close the app when running debuggable or with a debugger attached
        if (AppUtils.isEligibleOrgType()) {
            // When the org type check passes, a debuggable build or an attached debugger finishes
            // the task's activities. The code below still runs.
            if (AppUtils.isDebuggable() || Debug.isDebuggerConnected()) {
                loginActivity?.finishAffinity()
            }
        }
        // A new session: the last one's timeout no longer closes the screens or holds back its toast
        BaseDrawerActivity.sessionExpired = false
        BaseDrawerActivity.timeoutToastShown = false
        // The appointments command is started by class name with no arguments.
        CommandRunner.execute("com.beltalia.emismobile.appointments.commandlist.GetAppointmentsCommand", null)
    }

    /**
     * Shows the password expiry warning and waits for its dialog when isFeature19Enabled is true
     * and the expiry day count falls in the window. Otherwise it continues to handlePostLogin.
     */
    fun checkRoleAndContinue() {
        val user = UserSessionCache.getUser()
        val passwordExpiryInDays = user?.session?.passwordExpiryInDays
        if (UserFeatureFlags.isFeature19Enabled() && passwordExpiryInDays != null) {
            if (PasswordExpiry.Helper.isWithinExpiryWindow(passwordExpiryInDays)) {
                val title = PasswordExpiry.Helper.getExpiryTitle(passwordExpiryInDays, resources)
                val message = PasswordExpiry.Helper.getExpiryMessage(passwordExpiryInDays, resources)
                showPasswordExpiryDialog(title, message)
                return
            }
        }
        handlePostLogin()
    }

    private fun handlePostLogin() {
        // With org data sharing on, services are loaded and the user may need to choose one.
        // Otherwise login completes.
        if (UserFeatureFlags.isOrgDataSharingEnabled()) {
            assignUserServices()
            selectUserService()
        } else {
            onLoginComplete()
        }
    }

    private fun selectUserService() {
        if (UserSessionCache.services != null) {
            val serviceCount = UserSessionCache.services?.size
            // Example: 3 services show the picker dialog, and onLoginComplete is not called here.
            // Zero or one service, or a null list, completes at once.
            if (serviceCount!! > 1) {
                val userServicesDialog = ItemPickerDialog.newInstance(RequestCode.REQ_CODE_LOGIN_USER_SERVICES_DIALOG)
                loginActivity?.supportFragmentManager?.let {
                    userServicesDialog.show(it, "User_Services")
                }
                return
            }
        }
        onLoginComplete()
    }

    /**
     * The progress overlay is shown before the view model loads the session for this fragment.
     */
    private fun resetSelectedCdb() {
        fragmentLoginBinding.rlProgress.visibility = View.VISIBLE
        viewModel?.loadUserSession(this)
    }

    /**
     * An inner class, so it can use the fragment's binding, viewModel and login handlers.
     */
    inner class LoginWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        // Called for each resource the WebView loads
        override fun onLoadResource(view: WebView, url: String) {
            // B2C path: the first resource whose URL starts with the redirect URI stops the page,
            // hides the WebView and launches tokenExchange in viewModelScope, which outlives the
            // view. The token is then handled when it appears on the token LiveData.
            if (UserSessionCache.getB2cUrlEnabled() && url.isNotEmpty() && viewModel != null) {
                if (url.startsWith(LoginViewModel.getRedirectUri())) {
                    fragmentLoginBinding.webView.stopLoading()
                    fragmentLoginBinding.webView.visibility = View.GONE
                    fragmentLoginBinding.rlProgress.visibility = View.VISIBLE
                    viewModel?.let { viewModel ->
                        val fragmentContext = context
                        // The fragment context was read just before the launch and may be null if
                        // the fragment is detached.
                        viewModel.viewModelScope.launch {
                            viewModel.tokenExchange(url, fragmentContext)
                        }
                    }
                    super.onLoadResource(view, url)
                    return
                }
            }

            // Non-B2C path: a URL that, once lowercased, contains the token page text stops the
            // page and runs the access token script.
            if (isAdded && !TextUtils.isEmpty(url)) {
                val pageLoad: Boolean? = loginActivity?.resources?.getString(R.string.token_page_url)?.let {
                    url.toLowerCase().contains(it)
                }
                if (pageLoad == true) {
                    // Stop loading URL
                    fragmentLoginBinding.webView.stopLoading()

                    fragmentLoginBinding.webView.visibility = View.GONE
                    fragmentLoginBinding.rlProgress.visibility = View.VISIBLE
                    // evaluateJavascript returns its result as a JSON string. Example: "\"value\""
                    // becomes value before it goes to handleLoginResult as a non-B2C login.
                    view.evaluateJavascript(
                        AccessTokenScriptLoader.loadAccessTokenScript(loginActivity)
                    ) { value ->
                        // Strip the quotes from the script result
                        handleLoginResult(value.replace("\"", ""), false, null, null)
                    }
                }
            }
            // The superclass is still called for every resource that is not the B2C redirect.
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Each finished page hides the progress overlay and clears the history, leaving no
            // earlier page in it.
            fragmentLoginBinding.rlProgress.visibility = View.GONE
            view.clearHistory()
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            // Connection (-6) and host lookup (-2) errors both end in the offline form, and only
            // -2 writes an audit. Code -10 changes nothing, and every other code goes to the
            // superclass.
            when (errorCode) {
                -6 -> {
                    // Connection error
                    clearWebAndSwitchView()
                }

                -2 -> {
                    // Host lookup failed

                    // Log an audit entry for the network error
                    val audit = LoginAudit().apply {
                        attemptCount = -1
                        userName = null
                        loginMode = LoginMode.ONLINE
                        success = false
                        ipAddress = DateFormat.getDateTimeInstance().format(Date())

                        message =
                            "Network Error"
                    }
                    saveLoginAudit(audit)

                    clearWebAndSwitchView()
                }

                -10 -> {
                    // Unsupported URL Scheme
                }

                else -> {
                    // Some other error code, take default action
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            }
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Only main frame failures are forwarded, so a failed image or script does not switch
            // the screen to offline mode.
            if (!request.isForMainFrame) {
                return
            }
            onReceivedError(
                view, error.errorCode, error.description.toString(),
                request.url.toString()
            )
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Loading decisions stay with the default client.
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    companion object {
        /**
         * Shared by the online, offline and network error paths. Every audit goes through the DAO
         * from AuthenticationDaoFactory.
         */
        @JvmStatic
        private fun saveLoginAudit(audit: LoginAudit) {
            val authenticationDao = AuthenticationDaoFactory.dao
            authenticationDao.insertLoginAudit(audit)
        }

        @JvmStatic
        private fun logLoginStatus(isB2c: Boolean, loginStatus: String) {
            // Example: isB2c true labels the event B2CLoginStatus, and false labels it
            // IdsLoginStatus.
            val loginType = if (isB2c) "B2CLoginStatus" else "IdsLoginStatus"
            AnalyticsHelper.logDatadogEvent("Login attempt", "EMobile-LoginStatus", loginStatus, loginType)
        }

        @JvmStatic
        private fun handleAppUpdate(
            appUpdateInfo: AppUpdateInfo,
            fragment: LoginFragment
        ) {
            // Shows the out-of-date banner only when an update is available and the fragment is
            // still attached, with its activity and view model.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                fragment.loginActivity != null && fragment.isAdded && fragment.viewModel != null
            ) {
                LoginViewModel.checkAppOutOfDate(
                    fragment.activity, fragment.fragmentLoginBinding.tvAppOutOfDate,
                    fragment.fragmentLoginBinding.linearAppOutOfDateContainer,
                    fragment.fragmentLoginBinding.bannerViewDivider
                )
            }
        }

        @JvmStatic
        private fun isNumeric(toCheck: String): Boolean {
            // Example: "0042" and "-3" pass, while "12a", "" and a value above Int.MAX_VALUE fail.
            // A later toInt on a passing value therefore cannot throw.
            return try {
                toCheck.toInt()
                true
            } catch (e: NumberFormatException) {
                false
            }
        }

        @JvmStatic
        private fun assignUserServices() {
            // Example: one service becomes the user's selection, two or more leave the selection
            // to the picker, and a null or empty list clears it. With no user id, the lists from
            // an earlier login stay.
            val authenticationDao = AuthenticationDaoFactory.dao
            val userId = UserSessionCache.getUser()?.userId
            if (userId != null) {
                UserSessionCache.services = authenticationDao.userServices
                UserSessionCache.secondaryServices = authenticationDao.frequentUserServices
            }

            if (UserSessionCache.services != null && UserSessionCache.services?.size == 1) {
                UserSessionCache.getUser()?.services = UserSessionCache.services?.get(0)
                return
            }
            // Only a missing or empty service list clears the user's selected service
            if (UserSessionCache.services != null && UserSessionCache.services?.isEmpty() != true) {
                return
            }
            UserSessionCache.getUser()?.services = null
        }

        /**
         * Sets the offline attempts back to the configured limit.
         */
        @JvmStatic
        private fun resetOfflineCount() {
            UserSessionCache.setOfflineCount(ResourceConstants.getOfflineAttemptLimit())
        }
    }
}

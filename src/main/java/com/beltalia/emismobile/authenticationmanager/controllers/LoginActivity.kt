/*
 * Hosts the login screen. On creation it checks for a rooted device and compares the app signature
 * with a fixed fingerprint, showing a blocking dialog when either check fails, then inflates the
 * layout and places the login fragment. The activity also listens to those dialogs: any result
 * from the tamper dialog, and the rooted popup's primary action, close the task, while the popup's
 * secondary action opens system settings. When a service-selection dialog returns, the activity
 * stores the chosen service, refreshes the cached frequent services and tells the login fragment
 * that login is complete. On resume it repeats the root check until a popup has been shown, and a
 * relogin flag in the shared session state swaps in a fresh login fragment.
 */
package com.beltalia.emismobile.authenticationmanager.controllers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.beltalia.emismobile.authenticationmanager.LoginConstants
import com.beltalia.emismobile.authenticationmanager.data.AuthenticationDaoFactory
import com.beltalia.emismobile.authenticationmanager.login.LoginFragment
import com.beltalia.emismobile.entities.AuthenticationResponse
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.framework.appinfo.UnsecuredDevicePopupFragment
import com.beltalia.emismobile.framework.service.ServiceFactory
import com.beltalia.emismobile.framework.serviceaccess.auth.TokenHttpClient
import com.beltalia.emismobile.framework.session.SessionState
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RemoteConfigManager
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.RootedDeviceDetector
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants

class LoginActivity : AppCompatActivity(), BaseDialogFragment.DialogResultListener, UnsecuredDevicePopupFragment.UnsecuredDevicePopupListener {
    /**
     * Set once the rooted popup is shown and never cleared, so onResume stops re-checking for the
     * rest of this activity instance.
     */
    private var unsecuredWarningShown: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        RemoteConfigManager.getOrCreate(this)

        showUnsecuredDeviceWarning()

        // The fingerprint is compared as a plain string, so the value from AppUtils must match
        // this colon-separated form exactly, including letter case.
        val certHash = "7D:ED:7E:C3:C1:0D:62:5A:6A:04:2B:01:AF:BD:EA:E6:FA:C1:0E:CE"

        // If a certificate hash is set and does not match the actual app signature, show the app tampering alert
        if (!TextUtils.isEmpty(certHash) && AppUtils.getSigningCertFingerprint() != certHash) {
            val alertDialog = AlertDialogFragment.Factory.newInstance(
                    getString(LoginConstants.Strings.tamperedTitle),
                    getString(LoginConstants.Strings.tamperedBody),
                    null,
                    null,
                    getString(LoginConstants.Strings.negativeButtonName),
                    RequestCode.REQ_CODE_TAMPERED_BUILD_DIALOG.value)

            // The dialog cannot be cancelled, so the user can leave only through its button;
            // onResult then finishes the task for this request code whatever the result code.
            alertDialog.isCancelable = false
            alertDialog.show(supportFragmentManager,"TamperDialog")
        }

        setContentView(LoginConstants.Layouts.activityLogin)

        val toolbar = findViewById<View>(LoginConstants.Ids.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // This copy closes if another activity sits below it in the task, and it returns before
        // the demo login and fragment setup below.
        if (!isTaskRoot) {
            finish()
            return
        }

        var args = intent.extras
        // A dataset extra overwrites the shared default title. Without the extra, the title keeps
        // its existing value, and that value decides whether the block below runs.
        if (args != null && args.containsKey("dataset")) {
            ResourceConstants.defaultTitle = args.getString("dataset")
        }

        // TestFlight auto login
        if (ResourceConstants.defaultTitle != null){

            val userService = ServiceFactory.createUserService()
            // The demo token is saved only when getLoginAttempts returns 0 for this user name, so
            // later launches leave an earlier save alone.
            var attempts = userService.getLoginAttempts("testflightdemo",1);
            if (attempts==0){
                var authResponse = AuthenticationResponse();
                authResponse.accessToken = "testflightdemo"
                authResponse.scope = "b11bf019-84f4-41ab-b913-4996dc5e843d"
                authResponse.refreshToken = "DEMO_TOKEN_PLACEHOLDER"
                authResponse.expiresIn = 1
                authResponse.tokenType = "DEMO_PASSWORD_HASH_PLACEHOLDER"
                authResponse.userId = 2540
                authResponse.sessionId = 1757
                // The idToken field holds the name of the login mode rather than a token.
                authResponse.idToken = LoginMode.ONLINE.name

                userService.saveAuthenticationToken(authResponse, null,null)
            }
        }

        // This is skipped on recreation because the fragment manager restores the existing
        // fragment under its tag.
        if (savedInstanceState == null) {
            showLoginFragment()
        }
    }

    private fun showUnsecuredDeviceWarning() {
        if (isDeviceRooted()) {
            val fragment = UnsecuredDevicePopupFragment.newInstance(true)
            // The popup cannot be cancelled, so back presses and outside taps cannot remove it.
            fragment.isCancelable = false
            fragment.show(supportFragmentManager, "UnsecuredDevice")
            unsecuredWarningShown = true
        }
    }

    /**
     * This handles the popup's secondary action and opens system settings on top of this activity.
     */
    override fun onSecondaryAction() {
        val intent = Intent(Settings.ACTION_SETTINGS)
        startActivity(intent)
    }

    override fun onPrimaryAction() {
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity.
        finishAffinity()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume(){
        super.onResume();
        // The check runs on every resume until a popup has been shown, so a negative result on
        // creation does not end it.
        if (!unsecuredWarningShown) {
            showUnsecuredDeviceWarning()
        }
        // Both flags are cleared before the fragment is replaced, so the next resume does not
        // replace it again.
        if (SessionState.reloginRequired) {
            SessionState.reloginRequired = false
            SessionState.sessionCleared = false
            showLoginFragment()
        }
    }

    override fun onPause() {
        super.onPause()
        TokenHttpClient.setRequestQueue(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    private fun showLoginFragment() {
        val fragment = LoginFragment()
        // replace drops whatever fragment is already in the container; onResult finds this
        // fragment by the tag Login.
        supportFragmentManager.beginTransaction()
                .replace(LoginConstants.Ids.fragmentContainer, fragment, "Login")
                .commit()
    }

    companion object {
        // We use a few methods to check for a rooted device; any positive check marks it as rooted.
        private fun isDeviceRooted(): Boolean {

            var rooted: Boolean

            val detector = RootedDeviceDetector

            // A result of exactly 1 from the su check decides on its own. Otherwise the device
            // counts as unrooted only if every remaining check returns false, and the && chain
            // stops at the first check that returns true.
            if (detector.canExecuteSuCommand() == 1) {
                rooted = true
            } else
                if (!AppUtils.isRooted()
                    && !detector.isDetectedTestKeys()
                    && !detector.isDetectedDevKeys()
                    && !detector.isNotFoundReleaseKeys()
                    && !detector.isFoundDangerousProps()
                    && !detector.isPermissiveSelinux()
                    && !detector.isSuExists()
                    && !detector.isAccessedSuperuserApk()
                    && !detector.isFoundSuBinary()
                    && !detector.isFoundBusyboxBinary()
                    && !detector.isFoundXposed()
                    && !detector.isFoundResetprop()
                    && !detector.isFoundWrongPathPermission()
                    && !detector.isFoundHooks()
                    && !detector.isFoundRootedHardware()
                    && !detector.isProductRootedGeneric()
                    && !detector.isProductRootedSDK()
                    && !detector.isTestFingerPrint()
                    && !detector.isTestBuildDisplay()){
                    rooted = false
                }

                else {
                    rooted = true
                }

            return rooted
        }
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The tamper dialog ends the task for any result code, cancel included.
        if (requestCode == RequestCode.REQ_CODE_TAMPERED_BUILD_DIALOG.value) {
            finishAffinity()
        }
        else if (requestCode == RequestCode.REQ_CODE_LOGIN_USER_SERVICES_DIALOG.value && resultCode == Activity.RESULT_OK) {
            // A null fragment means the selection is neither saved nor reported, and
            // onLoginComplete is not called.
            val loginFragment = supportFragmentManager.findFragmentByTag("Login") as LoginFragment?

            val selectedValue = data?.getParcelableExtra<UserServices>("selectedService")
            if (loginFragment != null) {
                // With no service in the result, saving is skipped but login still completes.
                if (selectedValue != null) {
                    val dao = AuthenticationDaoFactory.dao
                    // Update database
                    dao.updateSelectedUserService(JsonUtils.toJson(selectedValue));
                    dao.recordFrequentUserService(selectedValue);
                    if( UserSessionCache.user != null) {
                        UserSessionCache.secondaryServices = dao.frequentUserServices
                    }
                }
                loginFragment.onLoginComplete()
            }
        }
    }
}

package com.beltalia.emismobile.carerecord.documentdownload

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltalia.emismobile.authenticationmanager.R
import com.beltalia.emismobile.authenticationmanager.helpers.AuthUrlBuilder
import com.beltalia.emismobile.authenticationmanager.login.LoginFragment
import com.beltalia.emismobile.entities.authentication.TokenResponse
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.serviceaccess.auth.B2cTokenFetcher
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RemoteConfigManager
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.auth.RoleChecks
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginViewModel : ViewModel() {
    companion object {

        //returns redirect uri (guest and other logins use the same uri)
        fun getRedirectUri() : String{
            if (RoleChecks.isGuestOnlyRole(UserSessionCache.b2cUrl)){
                return "emis://mobile"
            }else{
                return "emis://mobile"
            }
        }

        //checks if app out of date and shows message if it is
        @Suppress("SpellCheckingInspection")
        fun checkAppOutOfDate(activity: Activity?, appOutOfDateTv:TextView, appOutOfDateContainer:
        LinearLayout, divider:View) {

            // With a null activity nothing is looked up and the out-of-date message stays hidden.
            activity?.let {
                //use Remote Config Manager
                val remoteConfigMgr: RemoteConfigManager? = RemoteConfigManager.getOrCreate(activity)
                val remoteConfig = remoteConfigMgr?.remoteConfig
                // addOnCompleteListener fires on success and on failure, so the message is shown
                // either way once the task ends.
                remoteConfig?.let { mConfig ->
                    mConfig.fetchAndActivate().addOnCompleteListener { task ->
                        showOutOfDateMessage(mConfig, appOutOfDateTv, appOutOfDateContainer,
                            divider, activity, task)
                    }
                }
            }

        }

        //used if app out of date (gets text to display from Firebase Remote Config if available)
        @Suppress("SpellCheckingInspection")
        private fun showOutOfDateMessage(
            mConfig: FirebaseRemoteConfig,
            appOutOfDateTv: TextView,
            appOutOfDateContainer: LinearLayout,
            divider: View,
            activity: Activity,
            task: Task<*>
        ) {
            val appUpdateKey = "app_update_message"
            //looks up app_update_message in the activated values first, then in the defaults
            var updateMessage = mConfig.getString(appUpdateKey)

            // A missing or empty configured message falls back to the app_is_out_of_date string
            // resource, so the text view is never left blank.
            if (updateMessage.isEmpty()) {
                updateMessage = activity.getString(R.string.app_is_out_of_date)
            }

            //make out of date message visible and use updateMessage as its text string
            appOutOfDateTv.text = updateMessage
            // The container and divider are shown together and nothing here hides them again.
            appOutOfDateContainer.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
        }
    }

    /**
     * Null means the exchange failed or the redirect lacked a code or context, or carried another
     * state than the authorization URL sent; observers get no reason.
     */
    val token: MutableLiveData<TokenResponse?> by lazy { MutableLiveData() }

    //runs the user session command and, on first load, loads the org config or continues with the login
    fun loadUserSession(loginFragment: LoginFragment) {
        // The command runs on IO; all view changes below switch to Main first.
        viewModelScope.launch(Dispatchers.IO) {
            CommandRunner.executeWithListener(
                "com.beltalia.emismobile.syncmanager.commandlist.GetUserSessionCommand",
                null, loginFragment
            )

            withContext(Dispatchers.Main) {
                if (loginFragment.firstLoad) {
                    // Below this session id the org config is skipped and login continues
                    // directly.
                    if (AppUtils.isSessionIdAtLeast(5)) {
                        loginFragment.fragmentLoginBinding.loadingIndicator.visibility = View.VISIBLE
                        loginFragment.viewModel?.viewModelScope?.launch(Dispatchers.IO) {
                            CommandRunner.executeWithListener(
                                "com.beltalia.emismobile.syncmanager.commandlist.GetOrgConfigCommand",
                                null, loginFragment
                            )
                            withContext(Dispatchers.Main) {
                                // firstLoad is checked again because it may have changed while the
                                // org config command ran.
                                if (loginFragment.firstLoad)
                                    loginFragment.checkRoleAndContinue()
                            }
                        }
                    } else {
                        loginFragment.checkRoleAndContinue()
                    }
                }
            }
        }
    }

    //exchanges the code query parameter of the redirect url for a token
    fun tokenExchange(url: String, context: Context?) {
        // viewModelScope runs on the main dispatcher, so setting token.value directly is allowed
        // here.
        viewModelScope.launch {
            val uri: Uri = Uri.parse(url)
            val codeQueryParam = uri.getQueryParameter("code")

            // Null is posted instead of returning silently, so observers always get a result.
            if (context == null || codeQueryParam == null || uri.getQueryParameter("state") != AuthUrlBuilder.state) {
                token.value = null
                return@launch
            }

            try {
                val tokenResponse: TokenResponse? =
                    B2cTokenFetcher.exchangeCode(context, codeQueryParam)
                token.value = tokenResponse
            } catch (e: Exception) {
                token.value = null
            }
        }
    }
}

package com.beltalia.emismobile.framework.util

import android.content.Context
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.serviceaccess.auth.B2cTokenFetcher
import com.beltalia.emismobile.framework.sync.ProgressDialogFragment
import com.beltalia.emismobile.framework.util.auth.AuthenticationSaver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Calendar
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Helper class for managing session refresh logic.
 *
 * Handles token expiration checks and refresh logic for B2C authentication.
 */
object SessionRefreshHelper {

    /**
     * Checks if the session token needs to be refreshed and performs the refresh if necessary.
     *
     * @param context The activity context.
     * @return false if the refresh succeeded or no refresh was due, true otherwise.
     */
    suspend fun checkAndRefreshSession(context: Context?): Boolean = suspendCoroutine { continuation ->
        // Refresh only when B2C is enabled and the session has not expired yet
        if (UserSessionCache.getB2cUrlEnabled() && !isTokenExpired()) {
            // The refresh path runs only when AppUtils.isTokenFresh() is true; in that case the
            // launched coroutine resumes the continuation, not the code below.
            if (AppUtils.isTokenFresh()) {
                // A non-null context that is not a BaseDrawerActivity throws ClassCastException. A
                // null context skips the dialog, leaves the token response null and makes the
                // result true.
                val activity = context as BaseDrawerActivity?
                if (activity != null) {
                    val title = AppUtils.getStringResource(ResourceIds.CommonStrings.sessionRefreshTitle)
                    val message = AppUtils.getStringResource(ResourceIds.CommonStrings.sessionRefreshMessage)
                    val progressDialog = ProgressDialogFragment.newInstance()
                    progressDialog.title = title
                    progressDialog.message = message
                    progressDialog.show(
                        activity.supportFragmentManager,
                        "Custom Progress Dialog"
                    )
                }

                // The caller stays suspended until this coroutine resumes, so the result waits for
                // the network refresh.
                CoroutineScope(Dispatchers.IO).launch {
                    val tokenResponse = if (activity != null) {
                        B2cTokenFetcher.refreshToken(activity)
                    } else {
                        null
                    }

                    val accessToken = tokenResponse?.accessToken
                    // A missing response or a null access token counts as failure without calling
                    // the saver.
                    val saveSuccess = tokenResponse != null &&
                            accessToken != null &&
                            AuthenticationSaver.saveAuthentication(
                                accessToken,
                                tokenResponse.refreshToken,
                                tokenResponse.refreshTokenExpiresIn,
                                true
                            )

                    // The dialog is hidden on both outcomes before resuming, so it never outlives
                    // the call.
                    if (saveSuccess) {
                        // Token refreshed successfully
                        activity?.dismissCustomProgress()
                        continuation.resume(false)
                    } else {
                        // Token refresh failed
                        activity?.dismissCustomProgress()
                        continuation.resume(true)
                    }
                }
                // Stops the fall-through below from resuming a second time; a second resume of
                // this continuation throws IllegalStateException.
                return@suspendCoroutine
            }
        }

        // Reached when B2C is off, the session is expired, or the token is not fresh. Only a
        // non-fresh, unexpired token yields false.
        if (!AppUtils.isTokenFresh() && !isTokenExpired()) {
            continuation.resume(false)
        } else {
            continuation.resume(true)
        }
    }

    /**
     * Checks if more than 24 hours have passed since the current user's stored date.
     *
     * @return true if the token has expired, false otherwise.
     */
    private fun isTokenExpired(): Boolean {
        // With no cached user the session is never treated as expired.
        val currentUser = UserSessionCache.getUser() ?: return false
        // The reference time is parsed from displayName in London time. A value that fails to
        // parse also means not expired.
        val expiryDate = DateTimeUtils.parseDateLondon(
            currentUser.displayName,
            "yyyy-MM-dd HH:mm:ss"
        )

        expiryDate?.let {
            val dateOfOnBoard = Calendar.getInstance()
            val currentDate = Calendar.getInstance()
            dateOfOnBoard.time = it
            dateOfOnBoard.add(Calendar.HOUR_OF_DAY, 24)
            // Strictly after: a time stored at 09:00 expires only after 09:00 the next day, and at
            // exactly 24 hours it is still valid.
            return currentDate.after(dateOfOnBoard)
        }

        return false
    }
}

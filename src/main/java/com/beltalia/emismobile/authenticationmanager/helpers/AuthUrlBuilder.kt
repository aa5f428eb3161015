/*
 * Builds the sign-in URL from cached session settings along one of two paths, chosen by whether
 * B2C is enabled. The B2C path may rewrite the cached base and secondary URLs for privileged
 * roles, picks guest or default client values, and records the random state it sends. The other
 * path builds a tenant URL only for base URLs that pass a prefix and deep-link role check. Either
 * way, an empty string means no URL could be built.
 */
package com.beltalia.emismobile.authenticationmanager.helpers

import android.net.Uri
import com.beltalia.emismobile.authenticationmanager.R
import com.beltalia.emismobile.carerecord.documentdownload.LoginViewModel
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.auth.RoleChecks
import java.util.UUID

object AuthUrlBuilder {

    /** The state sent with the last B2C authorization URL; its redirect must carry it back. */
    var state: String? = null
        private set

    @JvmStatic
    fun buildAuthUrl(loginHint: String?): String {
        var authUrl = ""
        // Without an application instance no resources can be read, so the result is the empty
        // string.
        val thisApp = EMISMobileApplication.getInstance() ?: return authUrl

        var b2CUrl = UserSessionCache.b2cUrl
        val b2cEnabled = UserSessionCache.b2cUrlEnabled
        var isClinician: Boolean = false

        if (b2cEnabled) {
            // The role is judged on the cached URL as it was before any replacement below.
            isClinician = RoleChecks.isPrivilegedRole(b2CUrl)

            if (isClinician) {
                // Privileged users are sent to the authority from resources, and the cache is
                // updated so later calls see that URL instead.
                b2CUrl = thisApp.getString(com.beltalia.emismobile.resources.R.string.authority_name)
                UserSessionCache.b2cUrl = b2CUrl
                var b2cHostUrl: String?
                b2cHostUrl = UserSessionCache.secondaryUrl
                // A secondary URL ending in /hub loses that suffix; a null one falls back to the
                // resource default, while an empty one stays empty.
                if (!b2cHostUrl.isNullOrEmpty() && b2cHostUrl.endsWith("/hub"))
                    b2cHostUrl = b2cHostUrl.removeSuffix("/hub")
                if (b2cHostUrl == null) b2cHostUrl = thisApp.getString(com.beltalia.emismobile.resources.R.string.b2c_host_url)
                UserSessionCache.secondaryUrl = b2cHostUrl
            }

            var b2cApplicationId: String
            val b2cOrganisationId: String
            val b2cScope: String

            // Guest status is checked on the possibly replaced URL and selects the application id,
            // client id and scope together.
            val guestRole = RoleChecks.isGuestOnlyRole(b2CUrl)

            b2cApplicationId =
                if (guestRole) "GUEST_APPLICATION_ID" else "DEFAULT_APPLICATION_ID"
            b2cOrganisationId =
                if (guestRole) "GUEST_ORGANISATION_ID" else "DEFAULT_ORGANISATION_ID"
            b2cScope = if (guestRole) "https://identity.vendor.example/x/platform https://identity.vendor.example/x/mobile  offline_access"
            else "https://identity.dev.vendor.example/x/platform https://identity.dev.vendor.example/x/mobile  offline_access"

            // This check comes after the role lookups, so a null or empty base returns before any
            // state is recorded.
            if (b2CUrl.isNullOrEmpty()) return  ""

            //Format authorisation url
            val headString = "$b2CUrl/$b2cApplicationId/oauth2/v2.0/authorize"

            val builder = Uri.Builder()
            // encodedPath keeps the base and path as given, while each query value is encoded;
            // nonce and state are fresh random UUIDs on every call, and state is saved just before
            // the URL is built.
            builder.encodedPath(headString)
                .appendQueryParameter(
                    thisApp.getString(R.string.policyKey),
                    "B2C_1A_MobileSignIn"
                )
                .appendQueryParameter(thisApp.getString(R.string.clientIdKey), b2cOrganisationId)//client id
                .appendQueryParameter(thisApp.getString(R.string.nonceKey), UUID.randomUUID().toString())//nonce
                .appendQueryParameter(thisApp.getString(R.string.redirectUriKey), LoginViewModel.getRedirectUri())
                .appendQueryParameter(thisApp.getString(R.string.scopeKey), "openid " + b2cScope)
                .appendQueryParameter(thisApp.getString(R.string.responseTypeKey), "code")
                .appendQueryParameter(thisApp.getString(R.string.stateKey), UUID.randomUUID().toString().also { state = it })
            if (!loginHint.isNullOrEmpty())
                builder.appendQueryParameter(thisApp.getString(R.string.loginHintKey), loginHint)
            val uri = builder.build()
            authUrl = uri.toString()

        } else {

            // Without B2C only URLs starting with one of the configured prefixes are accepted
            isClinician = if (b2CUrl == null) {
                false
            } else if (b2CUrl.isEmpty()) {
                // An empty URL passes here but is turned back by the empty check below, so it
                // still yields the empty string.
                true
            } else if (b2CUrl.startsWith(AppUtils.getString(com.beltalia.emismobile.framework.R.string.privilegedUrlPrefix)) ||
                b2CUrl.startsWith(AppUtils.getString(com.beltalia.emismobile.framework.R.string.privilegedUrlPrefixAlt))) {
                // Only a URL starting with either configured privileged prefix reaches the
                // deep-link role check; any other gives false.
                RoleChecks.isPrivilegedRoleDeepLink(b2CUrl)
            } else {
                false
            }
            if (!isClinician) return authUrl
            if (b2CUrl.isNullOrEmpty()) return authUrl

            val depPath = thisApp.getString(R.string.tenantId)
            val fullUrl = "$b2CUrl/$depPath"

            val builder = Uri.Builder()
            builder.encodedPath(fullUrl)
                .appendQueryParameter(thisApp.getString(R.string.clientIdKey), thisApp.getString(R.string.clientIdValue))
                .appendQueryParameter(thisApp.getString(R.string.promptKey), thisApp.getString(R.string.promptValue))
                .appendQueryParameter(thisApp.getString(R.string.responseModeKey), thisApp.getString(R.string.responseModeValue))
                .appendQueryParameter(thisApp.getString(R.string.flowKey), thisApp.getString(R.string.flowValue))
                .appendQueryParameter(thisApp.getString(R.string.correlationIdKey), UUID.randomUUID().toString())
                .appendQueryParameter(thisApp.getString(R.string.requestIdKey), UUID.randomUUID().toString())
                .appendQueryParameter(thisApp.getString(R.string.extraKey), thisApp.getString(R.string.extraValue))
            val uri = builder.build()
            authUrl = uri.toString()

        }
            return authUrl
    }
}

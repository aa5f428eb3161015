/*
 * A dialog fragment that lets the user edit the host and identity server addresses and switch the
 * offline page on or off. onViewCreated fills the inputs from UserSessionCache and wires the
 * listeners. Confirm trims, lowercases, validates and reports changed values to the fragment
 * tagged "Login", while reset reports default resource strings. The offline switch acts directly
 * on the target LoginFragment. The host and identityServer fields keep the values loaded at view
 * creation and are the baseline that confirm compares against.
 */
package com.beltalia.emismobile.authenticationmanager.login

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.beltalia.emismobile.authenticationmanager.R
import androidx.appcompat.app.AppCompatActivity
import com.beltalia.emismobile.authenticationmanager.layout.ServerSettingsPopupBinding
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.auth.RoleChecks
import com.beltalia.emismobile.resources.R as ResourcesR
import java.util.Locale

class ServerSettingsDialog : BaseDialogFragment(), TextWatcher, View.OnClickListener,
	CompoundButton.OnCheckedChangeListener {

	/**
	 * Found in onCreate. When it is null, every onResult call is skipped through the safe calls.
	 */
	private var resultListener: BaseDialogFragment.DialogResultListener? = null
	private var host: String? = null
	private var identityServer: String? = null
	private lateinit var fragmentSettingsPopupBinding: ServerSettingsPopupBinding
	private var activity: AppCompatActivity? = null
	/**
	 * Read from the "isOfflinePageLoaded" argument and stays false when there are no arguments. It
	 * sets the switch's starting state.
	 */
	private var offlinePageLoaded = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A missing tag gives null. A fragment that doesn't implement DialogResultListener throws
		// ClassCastException.
		resultListener = fragmentManager?.findFragmentByTag("Login") as BaseDialogFragment.DialogResultListener?
		arguments?.let {
			offlinePageLoaded = it.getBoolean("isOfflinePageLoaded")
		}
	}
	override fun onAttach(context: Context) {
		super.onAttach(context)
		// Throws ClassCastException if the hosting activity is not an AppCompatActivity.
		activity = context as AppCompatActivity
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View = ServerSettingsPopupBinding.inflate(inflater, container, false)
		.also { fragmentSettingsPopupBinding = it }
		.root

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		host = UserSessionCache.getSecondaryUrl()
		identityServer = UserSessionCache.getB2cUrl()
		// The text is set before the watcher is attached, so filling in the cached values doesn't
		// show the change notice.
		fragmentSettingsPopupBinding.hostInput.setText(host)
		fragmentSettingsPopupBinding.hostInput.addTextChangedListener(this)
		fragmentSettingsPopupBinding.identityInput.setText(identityServer)
		fragmentSettingsPopupBinding.identityInput.addTextChangedListener(this)
		fragmentSettingsPopupBinding.confirmButton.setOnClickListener(this)
		fragmentSettingsPopupBinding.resetButton.setOnClickListener(this)
		// The state is set before the listener is attached, because onCheckedChanged would
		// otherwise run and dismiss the dialog at once.
		fragmentSettingsPopupBinding.offlineSwitch.isChecked = offlinePageLoaded
		fragmentSettingsPopupBinding.offlineSwitch.setOnCheckedChangeListener(this)
		applyDialogLayout()
		dialog?.setCanceledOnTouchOutside(false)
	}

	override fun onClick(v: View) {
		// Both intent and resultIntent are the hosting activity's own intent, so the extras are
		// written into it.
		val id = v.id; val intent = activity?.intent
		if (id == R.id.confirm_button) {
			val resultIntent = activity?.intent
				// The predicate strips leading and trailing spaces and control characters. For
				// example, "  Example.org" becomes "example.org".
				val inputHost = fragmentSettingsPopupBinding.hostInput.text.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
				val inputIdentityServer = fragmentSettingsPopupBinding.identityInput.text.toString().trim { it <= ' ' }.lowercase(Locale.getDefault())
				val normalizedHost = AppUtils.trimSlashes(inputHost)
				val normalizedIdentity = AppUtils.trimSlashes(inputIdentityServer)
				// When both normalized inputs equal the cached values, nothing is reported and the
				// dialog just closes.
				if (host != normalizedHost || identityServer != normalizedIdentity) {
					// An empty field counts as valid, so a blank value can be submitted.
					val hostValid = normalizedHost.isEmpty() || AppUtils.isValidUrl(normalizedHost)
					val identityValid = normalizedIdentity.isEmpty() || AppUtils.isValidUrl(normalizedIdentity)
					if (!hostValid || !identityValid) {
						fragmentSettingsPopupBinding.errorMessage.text = getString(R.string.invalid_url_error)
					} else if (RoleChecks.isRestrictedRole(normalizedHost) && RoleChecks.isRestrictedRole(normalizedIdentity)) {
						resultIntent?.putExtra("host", normalizedHost)
						resultIntent?.putExtra("identityServer", normalizedIdentity)
						resultListener?.onResult(targetRequestCode, Activity.RESULT_OK, resultIntent)
						dismiss()
					} else fragmentSettingsPopupBinding.errorMessage.text = getString(R.string.host_not_allowed_error)
				} else dismiss()
		} else if (id == R.id.reset_button) {
			// Reset only closes silently when both cached values are empty strings. A null value
			// makes the check false, so the defaults are reported.
			if (host?.isEmpty() == true && identityServer?.isEmpty() == true) {
				dismiss()
				return
			}
			intent?.putExtra("host", getString(ResourcesR.string.default_host))
			intent?.putExtra("identityServer", getString(ResourcesR.string.default_identity_server))
			// Reset reports RESULT_CANCELED with default_host and default_identity_server in the
			// intent extras.
			resultListener?.onResult(targetRequestCode, Activity.RESULT_CANCELED, intent)
			dismiss()
		}
	}

	override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
	}

	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
	}

	override fun afterTextChanged(s: Editable) {
		// Every edit to either field makes the message visible and replaces any earlier error text
		// with the notice.
		fragmentSettingsPopupBinding.errorMessage.visibility = View.VISIBLE
		fragmentSettingsPopupBinding.errorMessage.text = getString(R.string.settings_change_notice)
	}

	/**
	 * Either toggle clears cachedCdbDismissed on the target. Turning it on calls
	 * clearWebAndSwitchView, and turning it off blanks the web view and reloads the login page.
	 * The dialog closes even when there is no target.
	 */
	override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
		(targetFragment as LoginFragment?)?.also { fragment ->
			(fragment).cachedCdbDismissed = false
			if (isChecked) {
				fragment.clearWebAndSwitchView()
			} else {
				fragment.fragmentLoginBinding.webView.loadUrl("about:blank")
				fragment.loadLoginPage()
			}
		}
		dismiss()
	}

	override fun onPause() {
		super.onPause()
		AppUtils.hideKeyboardDelayed(view)
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		applyDialogLayout()
	}

	/**
	 * Tablets get AppUtils.getDialogWidth, other devices the full screen width in pixels. This
	 * runs again on configuration changes, and nothing happens before onAttach sets activity.
	 */
	private fun applyDialogLayout() {
		activity?.also { activity ->
			val width = if (AppUtils.isTablet()) {
				AppUtils.getDialogWidth(activity)
			} else {
				activity.resources.displayMetrics.widthPixels
			}
			val height = AppUtils.getDialogHeight(activity)
			AppUtils.setWindowWidth(view, dialog?.window, width, width)
			AppUtils.setWindowHeight(view, dialog?.window, height)
		}
	}

	companion object
}

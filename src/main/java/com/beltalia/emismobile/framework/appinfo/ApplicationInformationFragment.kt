/*
 * Shows an information screen with the signed-in user's name, email, title and login mode, the app
 * version, and two URLs read from the session cache, plus links to a licenses page and a contact
 * URI. onAttach stores the host and records whether it is a drawer activity. That flag later
 * decides whether hiddenLayout is shown, how onStart sets and onStop restores the navigation icon
 * and drawer, and which container the licenses fragment replaces. onCreateView must build the
 * binding before onViewCreated and onResume read it. The texts are refilled on every resume, so
 * they follow the current session.
 */
package com.beltalia.emismobile.framework.appinfo

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.framework.R
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.binding.ApplicationInformationBinding
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Hosts that are not a BaseDrawerActivity hide hiddenLayout and place the licenses screen in
 * R.id.content_frame (the login screen's container) instead of the drawer's container.
 */
class ApplicationInformationFragment : Fragment(), View.OnClickListener {
    /**
     * Assigned only in onCreateView; any read before that throws an uninitialized-property
     * exception.
     */
    private lateinit var binding: ApplicationInformationBinding
    /**
     * Host captured in onAttach as an AppCompatActivity; nullable, so later callbacks reach it
     * through safe calls.
     */
    private var activity: AppCompatActivity? = null
    /**
     * Support action bar taken in onViewCreated; it stays null when the host has none, which turns
     * setHomeButtonEnabled into a no-op.
     */
    private var actionBar: ActionBar? = null
    /**
     * True when the host is not a BaseDrawerActivity; read by onViewCreated, onClick and, through
     * the host type, the start and stop handling.
     */
    private var hideLayout = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both branches cast to AppCompatActivity, so any other host fails here with
        // ClassCastException; only the non-drawer branch sets hideLayout.
        if(context is BaseDrawerActivity)
            activity = context as AppCompatActivity
        else {
            activity = context as AppCompatActivity
            hideLayout = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this opt-in, onPrepareOptionsMenu and onOptionsItemSelected would not be called
        // for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.application_information, container, false)
        // Every view of the layout is required; a missing one is reported by its resource name
        var id = 0
        run {
            id = R.id.userNameLabel
            val userNameLabel = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.userNameText
            val userNameText = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.emailLabel
            val emailLabel = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.emailText
            val emailText = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.titleLabel
            val titleLabel = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.titleText
            val titleText = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.versionLabel
            val versionLabel = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.versionText
            val versionText = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.infoTitle
            val infoTitle = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.infoText
            val infoText = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.licensesLabel
            val licensesLabel = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.licensesLink
            val licensesLink = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.secondaryUrlLabel
            val secondaryUrlLabel = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.secondaryUrlText
            val secondaryUrlText = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.b2cUrlLabel
            val b2cUrlLabel = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.b2cUrlText
            val b2cUrlText = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.loginModeLabel
            val loginModeLabel = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.loginModeText
            val loginModeText = view.findViewById<EmisTextView>(id) ?: return@run
            id = R.id.hiddenLayout
            val hiddenLayout = view.findViewById<LinearLayout>(id) ?: return@run
            id = R.id.contactLink
            val contactLink = view.findViewById<EmisTextView>(id) ?: return@run
            // The layout's root must be a LinearLayout, or this cast throws.
            binding = ApplicationInformationBinding(
                view as LinearLayout,
                userNameLabel,
                userNameText,
                emailLabel,
                emailText,
                titleLabel,
                titleText,
                versionLabel,
                versionText,
                infoTitle,
                infoText,
                licensesLabel,
                licensesLink,
                secondaryUrlLabel,
                secondaryUrlText,
                b2cUrlLabel,
                b2cUrlText,
                loginModeLabel,
                loginModeText,
                hiddenLayout,
                contactLink
            )
            // Returns from onCreateView itself, so the lines after the run block execute only when
            // a view was missing.
            return binding.getRoot()
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { activity ->
            actionBar = activity.delegate.supportActionBar
            actionBar?.let {
                // The title is set only when the host has an action bar.
                AppUtils.setActionBarTitle(activity.delegate.supportActionBar, getString(R.string.application_information))
            }
        }
        binding.licensesLink.setOnClickListener(this)
        // With hideLayout false, the drawer host shows the whole layout.
        binding.hiddenLayout.visibility = if(hideLayout) View.GONE else View.VISIBLE
        binding.contactLink.setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        // On a drawer host the icon becomes Back and the drawer is locked while this screen is
        // visible; any other host gets the up arrow instead.
        when(activity){
            is BaseDrawerActivity -> {
                (activity as BaseDrawerActivity).apply {
                    setNavIcon(ActionBarIconType.Back)
                    setDrawerLocked(true)
                }
            }
            else -> {
                setHomeButtonEnabled(true)
            }
        }
    }

    private fun setHomeButtonEnabled(enable: Boolean) {
        actionBar?.setDisplayHomeAsUpEnabled(enable)
    }

    override fun onResume() {
        super.onResume()
        // Read on each resume, so a session change made on another screen shows when the user
        // returns here.
        val emisUser = UserSessionCache.getUser()
        binding.secondaryUrlText.text = UserSessionCache.getSecondaryUrl()
        binding.b2cUrlText.text = UserSessionCache.getB2cUrl()
        var version: String
        // The version becomes an empty string when the host is gone, when versionName is null, or
        // when the package lookup throws NameNotFoundException.
        try {
            val packageName = activity?.packageName
            val pm = activity?.packageManager
            val pInfo = if(packageName != null && pm != null)
                pm.getPackageInfo(
                    packageName,
                    0
                )
            else null
            version = pInfo?.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            version = ""
        }
        binding.versionText.text = version
        // A null user, or a null field, shows "-" rather than an empty text.
        binding.userNameText.text = emisUser?.userName ?: "-"
        binding.emailText.text = emisUser?.email ?: "-"
        // The text is online only when a user and userName exist and address equals the ONLINE
        // constant's name; a null user, a null userName or any other address gives offline.
        binding.loginModeText.text = if(emisUser != null && emisUser.userName != null && emisUser.address == LoginMode.ONLINE.name)
            getString(R.string.login_mode_online)
        else
            getString(R.string.login_mode_offline)
        binding.titleText.text = emisUser?.title ?: "-"
    }

    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.licensesLink) {
            // A drawer host supplies its own containerId; a null host or a null containerId skips
            // the transaction entirely through contId?.let.
            val contId = if (!hideLayout) (activity as BaseDrawerActivity?)?.containerId
            else R.id.content_frame
            val title = getString(R.string.licenses_title)
            val content =  getString(R.string.licenses_file)
            val fragment = WebContentFragment()
            // The licenses text is passed as a string resource value with isFile set, together
            // with the screen title.
            fragment.arguments = Bundle().apply {
                putBoolean("isFile", true)
                putString("screenTitle", title)
                putString("webViewContent", content)
            }
            contId?.let {
                activity?.supportFragmentManager
                    ?.beginTransaction()
                    ?.replace(
                        it,
                        fragment,
                        null
                    )
                    ?.addToBackStack(WebContentFragment::class.simpleName)
                    ?.commit()
            }
        } else if (id == R.id.contactLink) {
            // Without a host, the tap does nothing.
            activity?.let {
                AppUtils.openUri(
                    it,
                    getString(R.string.contact_uri)
                )
            }
        }
    }

    /**
     * Handles the back button in the action bar by popping the back stack
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack, not
            // only this screen.
            this.activity?.supportFragmentManager?.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // findItem returns null when the menu has no such item, and the safe call then leaves the
        // menu unchanged.
        val item = menu.findItem(R.id.optionsMenuItem)
        item?.isVisible = false
    }
    override fun onStop() {
        // Undoes onStart: a drawer host gets back its hamburger icon and an unlocked drawer, and
        // other hosts lose the up arrow.
        super.onStop()
        when(activity){
            is BaseDrawerActivity -> {
                (activity as BaseDrawerActivity).apply {
                    setNavIcon(ActionBarIconType.Hamburger)
                    setDrawerLocked(false)
                }
            }
            else -> {
                setHomeButtonEnabled(false)
            }
        }
    }

    companion object
}

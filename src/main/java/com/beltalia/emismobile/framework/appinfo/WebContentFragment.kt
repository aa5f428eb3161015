/*
 * Shows web content in a WebView, either an HTML asset read as text or a URL, as chosen by the
 * fragment's argument bundle. onAttach keeps the host activity, onCreate reads the arguments,
 * onCreateView inflates the binding, and onViewCreated sets the title and loads the content.
 * onStart and onStop swap the drawer host's navigation icon and drawer lock, or else the action
 * bar's up button, for as long as the fragment is visible.
 */
package com.beltalia.emismobile.framework.appinfo

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.binding.WebContainerBinding
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.AssetTextReader

class WebContentFragment: Fragment() {
    /**
     * These keys must match the ones callers use in the bundle they pass as this fragment's
     * arguments.
     */
    companion object {
        val isFileKey = "isFile"
        val webViewContentKey = "webViewContent"
        val screenTitleKey = "screenTitle"
    }

    private var activity: AppCompatActivity? = null
    private var navigationHost: BaseDrawerActivity? = null
    private var actionBar: ActionBar? = null
    private var isFile = false // Is this a file we need to load into the WebView
    private var webViewContent: String? = null // Either a local file path or a URL
    private var screenTitle: String? = null

    private lateinit var eulaBinding: WebContainerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)

        // requireArguments throws if the fragment has no argument bundle. A missing key gives
        // false or null instead.
        requireArguments().let {
            isFile = it.getBoolean(isFileKey)
            webViewContent = it.getString(webViewContentKey)
            screenTitle = it.getString(screenTitleKey)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return WebContainerBinding.inflate(inflater, container, false).apply {
            eulaBinding = this
        }.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This cast throws if the host is not an AppCompatActivity. A BaseDrawerActivity host is
        // also kept for drawer control.
        activity = context as AppCompatActivity
        if (context is BaseDrawerActivity)
            this.navigationHost = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        actionBar = activity?.supportActionBar
        if(actionBar != null)
            AppUtils.setActionBarTitle(activity?.supportActionBar, screenTitle)

        // When isFile is true, webViewContent is treated as an asset path; otherwise it is loaded
        // as a URL.
        if (isFile){
            val rawFile = activity?.let { AssetTextReader.readAsset(it, webViewContent) }
            // The HTML is base64-encoded so that loadData with the "base64" encoding reads
            // characters such as '#' or '%' as they are, rather than as URL syntax.
            val encodedFile = Base64.encodeToString(rawFile?.toByteArray(), Base64.NO_PADDING)
            eulaBinding.webView.loadData(encodedFile, "text/html", "base64")
        }
        else
            webViewContent?.let { eulaBinding.webView.loadUrl(it) }
    }

    override fun onStart() {
        super.onStart()
        // With a drawer host, the nav icon becomes Back and the drawer is locked; without one, the
        // action bar's up button is shown instead.
        navigationHost?.let {
            it.setNavIcon(ActionBarIconType.Back)
            navigationHost?.setDrawerLocked(true)
        } ?: actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStop() {
        super.onStop()
        // Reverses onStart, restoring the hamburger icon and unlocking the drawer, or hiding the
        // up button.
        navigationHost?.let {
            it.setNavIcon(ActionBarIconType.Hamburger)
            navigationHost?.setDrawerLocked(false)
        } ?: actionBar?.setDisplayHomeAsUpEnabled(false)

    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Clears the menu so no option items show while this screen is open.
        menu.clear()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Handle the back button
            android.R.id.home -> {
                // Pop the back stack if possible
                fragmentManager?.popBackStack()
                return true
            }
        }

        // Otherwise return the default options selection behaviour for the base class
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Shows one care-record document as HTML inside a WebView. The document arrives as a parcelable
 * argument set by newInstance, and onCreate reads and decodes its stored content once. onStart
 * then hands that HTML to the WebView and hides the spinner when the page finishes. The host
 * activity, captured in onAttach, supplies the action bar, navigation icon and FAB, and the
 * options menu leaves only the entry that opens the document's detail dialog.
 */
package com.beltalia.emismobile.carerecord.document2

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore

class DocumentViewFragment : Fragment() {

    /**
     * Set in onAttach, which runs before onCreate, so every later callback here can use it.
     */
    private var activity: CareRecordActivity? = null
    private var webView: WebView? = null
    private var documentDetail: DocumentDetail? = null
    /**
     * Stays null when the argument or its id is null, and onStart then loads nothing.
     */
    private var html: String? = null
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.documentDetail = arguments?.getParcelable("document")

        // The id is the stored file name and sortOrder is passed with it to the store; the
        // encrypted copy is read first, and the plain copy only when that read gives null or
        // empty.
        this.documentDetail?.run {
                    val fileName = this.id

                    fileName?.let {
                        var htmlContent = EncryptedDocumentStore.readEncryptedDocument(this.sortOrder, it, false)

                        if (htmlContent.isNullOrEmpty()) {
                            htmlContent = EncryptedDocumentStore.readDocument(this.sortOrder, it, false)
                        }

                        // Whichever copy was read goes through StringCodec before it is kept as
                        // the page HTML.
                        this@DocumentViewFragment.html = StringCodec.decodeToString(htmlContent)
                    }
                }

        this.activity?.invalidateOptionsMenu()

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_document_view, container, false)
        webView = view.findViewById<View>(R.id.document_webview) as WebView
        progressBar = view.findViewById<View>(R.id.progressbar) as ProgressBar
        activity?.let {
            val color = ContextCompat.getColor(it, R.color.actionbarTextDark)
            // MULTIPLY tints the spinner with the dark action bar text colour; this is skipped
            // when no activity is attached.
            progressBar?.indeterminateDrawable?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val actionBar = activity?.delegate?.supportActionBar
        AppUtils.setActionBarTitle(actionBar, activity?.getString(R.string.document_view))
        activity?.invalidateOptionsMenu()
    }

    override fun onResume() {
        super.onResume()
        activity?.setNavigationIcon(ActionBarIconType.Back)
        activity?.setNavigationVisible(true)
        activity?.setFabVisible(true)
    }

    override fun onPause() {
        super.onPause()
        // The FAB is hidden only while this fragment is resumed.
        activity?.setFabVisible(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The entry is consumed even when no activity is attached and no dialog can be shown.
        if (id == R.id.items) {
            if (activity != null) {
                val dialogFragment = DocumentDialogFragment.Factory.newInstance(documentDetail)
                activity?.showDialogFragment(dialogFragment, "Document_Detail")
            }
            return true
        } else if (id == android.R.id.home) {
            activity?.onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()

        // The progress bar stays visible until the WebView reports the page as finished.
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressBar?.visibility = View.GONE
            }
        }

        html?.let {
            // A null base URL loads the string as UTF-8 HTML with no origin for relative links.
            webView?.loadDataWithBaseURL(null, it, "text/html", "utf-8", null)
        }

        // Pinch zoom works without on-screen buttons, and the page is fitted to the screen width
        // through the wide viewport.
        webView?.settings?.builtInZoomControls = true
        webView?.settings?.displayZoomControls = false
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws unless the host is a CareRecordActivity.
        this.activity = context as CareRecordActivity
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The menu comes from the activity; all three ids must exist in it, or findItem returns
        // null and this line throws.
        menu.findItem(R.id.delete).isVisible = false
        menu.findItem(R.id.edit).isVisible = false
        menu.findItem(R.id.items).isVisible = true
    }

    companion object DocumentViewFactory {

        fun newInstance(documentDetail: DocumentDetail?): DocumentViewFragment {
            val fragment = DocumentViewFragment()

            val args = Bundle()
            args.putParcelable("document", documentDetail)
            fragment.arguments = args

            return fragment
        }
    }
}

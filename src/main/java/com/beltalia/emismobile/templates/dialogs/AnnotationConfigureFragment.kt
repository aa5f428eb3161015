/*
 * Lets the user choose an annotation image and a code for one template component, then saves that
 * choice into a map it shares with the template pager. onViewCreated fills the per-screen view
 * model from the fragment arguments, but only while it has no value yet. It then takes the store
 * view model from the fragment tagged "Template", fills in the title, value and image, and watches
 * for picker results. Taps go through onClick: the content area opens the image picker, first
 * asking for confirmation if the component already has annotations; the footer opens the code
 * picker; and done checks the input, then saves. Saving and run both leave the screen through
 * setAnnotationsDone.
 */
package com.beltalia.emismobile.templates.dialogs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.annotation.Annotation
import com.beltalia.emismobile.entities.annotation.AnnotationConfigureData
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.binding.FormLayoutBinding
import com.beltalia.emismobile.templates.data.TemplateRepository
import com.beltalia.emismobile.templates.data.TemplateRepositoryFactory
import com.beltalia.emismobile.templates.drawingstate.AnnotationStoreViewModel
import com.beltalia.emismobile.templates.drawingstate.AnnotationViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Annotation configuration screen for a template component.
 */
class AnnotationConfigureFragment : Fragment(), View.OnClickListener, Action,
    BaseDialogFragment.DialogResultListener {

    /**
     * Set in onCreateView and used only through safe calls, so calls made after the view is gone
     * do nothing.
     */
    private var binding: FormLayoutBinding? = null
    /**
     * Per-screen view model owned by this fragment; it holds the component id, the starting
     * configuration and the picker results.
     */
    private var configureViewModel: AnnotationViewModel? = null
    /**
     * Scoped to the TemplatePagerFragment, so annotations and configuration are shared with that
     * screen. It stays null when no fragment tagged "Template" exists, and then every use of it
     * does nothing.
     */
    private var annotationsViewModel: AnnotationStoreViewModel? = null
    private var repository: TemplateRepository? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(ResourceIds.Layout2.form_layout, container, false)
        binding = FormLayoutBinding.bind(root)

        // Returns the binding's scrollView, not the inflated root, as the fragment's view.
        return binding?.scrollView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            // Tracked in onCreate, so the screen is logged once per fragment instance and not
            // again when only the view is recreated.
            AnalyticsHelper.trackScreen(it, "Annotation Configure Screen")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Required so that onPrepareOptionsMenu runs and can swap the toolbar actions.
        setHasOptionsMenu(true)
        (context as? BaseDrawerActivity)?.run {
            supportActionBar?.title = getString(ResourceIds.StringIds.annotation_configure_title)
        }
        configureViewModel =
            ViewModelProvider(this).get(AnnotationViewModel::class.java)
        repository = TemplateRepositoryFactory.createRepository()

        // The component id from the arguments is written only while the view model reports none,
        // so a view recreated over the same view model keeps its stored state.
        if (configureViewModel?.componentId == null) {
            configureViewModel?.apply {
                savedStateHandle.set("componentId", arguments?.getString("componentId"))
            }
        }

        // The starting configuration is built from the imageGuid, imageName and code arguments,
        // and only once, by the same rule as the component id.
        if (configureViewModel?.configurationData == null) {
            configureViewModel?.apply {
                savedStateHandle.set(
                    "configurationData",
                    AnnotationConfigureData(
                        arguments?.getString("imageGuid"),
                        arguments?.getString("imageName"),
                        arguments?.getParcelable("code")
                    )
                )
            }
        }

        if (context is BaseDrawerActivity) {
            (context as? BaseDrawerActivity)?.run {
                // Set to true while this screen exists; onDestroy sets it back to false.
                flagViewModel?.flag?.value = true
                // Requesting the store view model with the pager fragment as owner returns that
                // pager's own instance, not a new one for this screen.
                with(supportFragmentManager.findFragmentByTag("Template")) {
                    if (this != null && this is TemplatePagerFragment) {
                        annotationsViewModel =
                            ViewModelProvider(this).get(AnnotationStoreViewModel::class.java)
                    }
                }
            }
        }

        // The first display needs a cached user, because its cdb is needed to read the image; with
        // no user, these fields stay blank.
        configureViewModel?.configurationData?.apply {
            val user = UserSessionCache.user
            if (user != null) {
                val cdb = user.cdb
                // Fields are filled only while blank, so text that is already shown is not
                // overwritten.
                if (binding?.titleText?.text.isNullOrEmpty()) {
                    imageGuid?.let { guid ->
                        setAnnotationImage(guid, cdb)
                    }
                    binding?.titleText?.text = imageName
                }

                if (binding?.valueText?.text.isNullOrEmpty()) {
                    binding?.valueText?.text = codeDefinition?.term
                }
            }
        }

        binding?.apply {
            contentLayout?.setOnClickListener(this@AnnotationConfigureFragment)
            footerLayout?.setOnClickListener(this@AnnotationConfigureFragment)
        }

        configureViewModel?.apply {
            // Both observers are bound to the view lifecycle and stop when the view is destroyed.
            resourceDetail?.observe(viewLifecycleOwner, Observer { resource ->
                if (resource != null) {
                    // Picking a different image clears the shown code. For example, if the
                    // original guid is "A" and "B" is picked, valueText becomes empty, and done
                    // fails until a code is chosen again.
                    configureViewModel?.resourceDetail?.value?.id?.let { selectedId ->
                        if (configureViewModel?.configurationData?.imageGuid != selectedId) {
                            binding?.valueText?.text = ""
                        }
                    }

                    UserSessionCache.user?.let { user ->
                        val cdb = user.cdb
                        // The picked resource's id is the key used to read its image.
                        resource.id?.let { encryptedImageId ->
                            setAnnotationImage(encryptedImageId, cdb)
                        }
                    }
                    binding?.titleText?.text = resource.displayText
                }
            })

            // A picked code also hides the helper text left by a failed done check.
            code?.observe(viewLifecycleOwner, Observer { code ->
                if (code != null) {
                    binding?.helperText?.visibility = View.GONE
                    binding?.valueText?.text = code.displayText
                }
            })
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // The other three actions are hidden, so done is the only visible toolbar action.
        menu.findItem(ResourceIds.ViewIds.action_primary).isVisible = false
        menu.findItem(ResourceIds.ViewIds.action_secondary).isVisible = false
        menu.findItem(ResourceIds.ViewIds.action_tertiary).isVisible = false

        menu.findItem(ResourceIds.ViewIds.action_done).apply {
            isVisible = true
            (actionView as TextView).apply {
                text = getString(ResourceIds.StringIds.action_done_label)
                setOnClickListener(this@AnnotationConfigureFragment)
            }
        }
    }

    override fun onClick(view: View?) {
        // Dispatch is by view id: content area, footer, or the done action view.
        when (view?.id) {
            ResourceIds.ViewIds.content_layout -> {
                // The annotations already drawn for this component, taken from the shared map
                // keyed by componentId.
                val annotationsList: ArrayList<Annotation>? =
                    annotationsViewModel?.getAnnotations()?.get(configureViewModel?.componentId)

                // Changing the image drops existing annotations, so ask first
                if (!annotationsList.isNullOrEmpty() && configureViewModel?.annotationClear == null) {
                    // The dialog cannot be cancelled, and its result comes back through onResult
                    // under REQ_CODE_ANNOTATIONS_CLEAR.
                    val dialog = AlertDialogFragment.Factory.newInstance(
                        getString(ResourceIds.StringIds.clear_annotations_title),
                        getString(ResourceIds.StringIds.clear_annotations_message),
                        getString(ResourceIds.StringIds.clear_annotations_confirm),
                        null,
                        getString(ResourceIds.StringIds.clear_annotations_cancel),
                        RequestCode.REQ_CODE_ANNOTATIONS_CLEAR.value
                    )
                    dialog.show(childFragmentManager, "Care_Plan_Fragment")
                    dialog.isCancelable = false
                    dialog.listener = this
                } else {
                    showImagePicker()
                }
            }

            ResourceIds.ViewIds.footer_layout -> {
                // Codes are loaded on the IO dispatcher in a view-bound coroutine, so the load is
                // cancelled if the view is destroyed first.
                viewLifecycleOwner.lifecycleScope.launch {
                    val items = withContext(Dispatchers.IO) {
                        repository?.getCodes()
                    }

                    (items as ArrayList<Code>?)?.let { configureViewModel?.setItemList(it) }

                    // The picker type and list are set before the dialog opens, so the shared view
                    // model tells the dialog what to list.
                    configureViewModel?.setItemPickerType(ItemPickerType.Code)
                    ItemPickerDialog()
                        .show(childFragmentManager, "CommonTemplateItemPickerFragment")
                }
            }

            ResourceIds.ViewIds.done_action -> {
                // An empty value blocks saving: the helper text is shown with the validation
                // animation, and nothing is written.
                var hasValue = true
                if (binding?.valueText?.text.isNullOrEmpty()) {
                    binding?.helperText?.visibility = View.VISIBLE
                    hasValue = false
                    val anim: Animation = AnimationUtils.loadAnimation(
                        activity,
                        ResourceIds.Anim.validation_alert
                    )
                    binding?.helperText?.startAnimation(anim)
                }

                if (hasValue) {
                    activity?.let {
                        AnalyticsHelper.trackScreen(it, "Annotation Image Changed")
                    }

                    // Existing annotations are cleared only when the picked image differs from the
                    // original and the user confirmed. For example, picking "B" over "A" with
                    // confirmation empties this component's list in place, while picking "A" again
                    // keeps it.
                    val selectedId = configureViewModel?.resourceDetail?.value?.id
                    if (selectedId != null
                        && configureViewModel?.configurationData?.imageGuid != selectedId
                        ) {
                        if (configureViewModel?.annotationClear == true) {
                            annotationsViewModel?.getAnnotations()?.let { map ->
                                val annotationsList = map[configureViewModel?.componentId]
                                annotationsList?.clear()
                            }
                        }
                    }

                    // The map is reused if one exists; otherwise a new one is created.
                    val annotationConfigureMap =
                        annotationsViewModel?.annotationConfigData?.value ?: LinkedHashMap()
                    // Each field prefers the picked value and falls back to the starting
                    // configuration. For example, if only a code was picked, the image id and name
                    // come from configurationData.
                    annotationConfigureMap[configureViewModel?.componentId] =
                        AnnotationConfigureData(
                            configureViewModel?.resourceDetail?.value?.id ?: configureViewModel?.configurationData?.imageGuid,
                            configureViewModel?.resourceDetail?.value?.title ?: configureViewModel?.configurationData?.imageName,
                            configureViewModel?.code?.value ?: configureViewModel?.configurationData?.codeDefinition
                        )
                    // Assigning the value, even the same map, lets observers of annotationConfigData
                    // see the change.
                    annotationsViewModel?.annotationConfigData?.value = annotationConfigureMap

                    // Saving ends by closing the screen.
                    setAnnotationsDone()
                }
            }
        }
    }

    private fun showImagePicker() {
        // Annotation images are loaded the same way as codes, and the picker then lists them as
        // AnnotationImage items.
        viewLifecycleOwner.lifecycleScope.launch {
            val items = withContext(Dispatchers.IO) {
                repository?.getAnnotationResources()
            }

            (items as ArrayList<AnnotationResourceDetail>?)?.let { configureViewModel?.setItemList(it) }
            configureViewModel?.setItemPickerType(ItemPickerType.AnnotationImage)
            ItemPickerDialog().show(childFragmentManager, "CommonTemplateItemPickerFragment")
        }
    }

    /**
     * Restores the template detail title, removes this fragment by tag, shows the pager fragment
     * again, then pops the back stack, each commit as its own transaction.
     */
    private fun setAnnotationsDone() {
        if (context is BaseDrawerActivity) {
            (context as? BaseDrawerActivity)?.run {
                setTemplateDetailTitle(this)
                supportFragmentManager.run {
                    val fragment = findFragmentByTag("AnnotationConfigureFragment")
                    if (fragment != null) {
                        beginTransaction().remove(fragment).commit()
                    }
                    val templateFragment = findFragmentByTag("Template") as TemplatePagerFragment?
                    if (templateFragment != null) {
                        beginTransaction().show(templateFragment).commit()
                    }
                    popBackStack()
                }
            }
        }
    }

    private fun setAnnotationImage(encryptedImageId: String, cdb: Int) {
        // The document is read on the IO dispatcher using the user's cdb and the encrypted id; the
        // decoding runs on Default.
        viewLifecycleOwner.lifecycleScope.launch {
            val source: String? = withContext(Dispatchers.IO) {
                EncryptedDocumentStore.readEncryptedDocument(
                    cdb, encryptedImageId, true
                )
            }

            // A null or empty document shows the info text instead of the image.
            if (source != null && source.isNotEmpty()) {
                binding?.infoText?.visibility = View.GONE
                binding?.iconImage?.visibility = View.VISIBLE

                val bitmap: Bitmap? = withContext(Dispatchers.Default) {
                    val data: ByteArray = StringCodec.decodeToBytes(source)
                    // BitmapFactory returns null for bytes it cannot decode, and setting a null
                    // bitmap leaves the image view blank.
                    BitmapFactory.decodeByteArray(data, 0, data.size)
                }

                binding?.iconImage?.setImageBitmap(bitmap)
            } else {
                binding?.iconImage?.visibility = View.GONE
                binding?.infoText?.visibility = View.VISIBLE
            }
        }
    }

    override fun run() {
        // Closes the screen in the same way as saving, but without writing the configuration map.
        setAnnotationsDone()
    }

    override fun onResult(requestCode: Int, actionId: Int, intent: Intent?) {
        // Only a confirmation on the clear dialog records the choice and opens the image picker;
        // any other result leaves the image unchanged.
        if (requestCode == RequestCode.REQ_CODE_ANNOTATIONS_CLEAR.value && actionId == Activity.RESULT_OK) {
            configureViewModel?.savedStateHandle?.set("AnnotationClear", true)
            showImagePicker()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (context as? BaseDrawerActivity)?.flagViewModel?.flag?.value = false
    }

    private fun setTemplateDetailTitle(activity: BaseDrawerActivity) {
        // Sets the title to the template name from the fragment tagged "Template_Data"; if that
        // fragment is missing or of another type, the title is left as it is.
        val fragment = activity.supportFragmentManager.findFragmentByTag("Template_Data")
        if (fragment is TemplateDataFragment) {
            AppUtils.setActionBarTitle(
                activity.supportActionBar,
                fragment.templateDetail?.name
            )
        }
    }

    companion object
}

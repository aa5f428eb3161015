/*
 * Shows one panel row per sync result in a RecyclerView. Each row is a ListPanelBinding built by
 * looking up its child views, then filled according to the item's SyncStatus. onCreateViewHolder
 * inflates the row layout and stops with an exception if any expected child is absent.
 * onBindViewHolder reads the item at that position from the constructor list and sets visibility,
 * icons, text and layout weights on the binding. On each row, tapping the image shows or hides the
 * content layout, and tapping the action button calls the SyncViewClickListener passed to the
 * constructor.
 */
package com.beltalia.emismobile.framework.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.binding.ListPanelBinding
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.SyncStatus
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Items may be CommandResponse or String; any other element type binds nothing. When compact is
 * true, failed rows show the action button.
 */
class SyncErrorAdapter<T>(private val commandStateEntityList: List<T>, private val onSyncViewClickEvent: SyncViewClickListener, private val compact: Boolean) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    // Never assigned, so the nested list's layout manager is created without a context
    private var itemsActivity: Activity? = null

    /**
     * Callback with no arguments: every row's action button calls the same method, so the listener
     * cannot tell which row was tapped.
     */
    interface SyncViewClickListener {
        fun onSyncViewClick()
    }

    /**
     * The row layout's root is passed as the parent's layout params source but not attached, as
     * RecyclerView requires for item views.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val rootView = LayoutInflater.from(parent.context).inflate(ResourceIds.LayoutIds.sync_error_dialog_item, parent, false)
        // Each required child is looked up in turn; the first missing one is reported by its resource name
        var viewId = ResourceIds.ViewIds.title_view
        val titleView = rootView.findViewById<EmisTextView>(viewId)
        if (titleView != null) {
            viewId = ResourceIds.ViewIds.subtitle_view
            val subtitleView = rootView.findViewById<EmisTextView>(viewId)
            if (subtitleView != null) {
                viewId = ResourceIds.ViewIds.content_layout
                val contentLayout = rootView.findViewById<LinearLayout>(viewId)
                if (contentLayout != null) {
                    viewId = ResourceIds.ViewIds.image_view
                    val imageView = rootView.findViewById<EmisImageView>(viewId)
                    if (imageView != null) {
                        viewId = ResourceIds.ViewIds.label_view
                        val labelView = rootView.findViewById<EmisTextView>(viewId)
                        if (labelView != null) {
                            viewId = ResourceIds.ViewIds.detail_view
                            val detailView = rootView.findViewById<EmisTextView>(viewId)
                            if (detailView != null) {
                                viewId = ResourceIds.ViewIds.inner_layout
                                val innerLayout = rootView.findViewById<LinearLayout>(viewId)
                                if (innerLayout != null) {
                                    viewId = ResourceIds.ViewIds.action_button
                                    val actionButton = rootView.findViewById<Button>(viewId)
                                    if (actionButton != null) {
                                        viewId = ResourceIds.ViewIds.list_layout
                                        val listLayout = rootView.findViewById<LinearLayout>(viewId)
                                        if (listLayout != null) {
                                            viewId = ResourceIds.ViewIds.item_list
                                            val itemList = rootView.findViewById<EmisRecyclerView>(viewId)
                                            if (itemList != null) {
                                                viewId = ResourceIds.ViewIds.list_title_view
                                                val listTitleView = rootView.findViewById<EmisTextView>(viewId)
                                                if (listTitleView != null) {
                                                    viewId = ResourceIds.ViewIds.footer_icon
                                                    val footerIcon = rootView.findViewById<EmisImageView>(viewId)
                                                    if (footerIcon != null) {
                                                        viewId = ResourceIds.ViewIds.footer_text
                                                        val footerText = rootView.findViewById<EmisTextView>(viewId)
                                                        if (footerText != null) {
                                                            val binding = ListPanelBinding(
                                                                rootView as LinearLayout,
                                                                titleView,
                                                                subtitleView,
                                                                contentLayout,
                                                                imageView,
                                                                labelView,
                                                                detailView,
                                                                innerLayout,
                                                                actionButton,
                                                                listLayout,
                                                                itemList,
                                                                listTitleView,
                                                                footerIcon,
                                                                footerText
                                                            )
                                                            return SyncErrorViewHolder(binding)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; viewId still holds the ID tried last, so
        // the message names the first missing view, e.g. if image_view is absent the name of
        // image_view is reported.
        throw NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(viewId)}")
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        // Every holder comes from onCreateViewHolder, so this cast always sees a
        // SyncErrorViewHolder.
        val viewHolder = holder as SyncErrorAdapter<*>.SyncErrorViewHolder
        viewHolder.binding.apply {
            val item = commandStateEntityList[position]
            if (item is CommandResponse) {
                viewHolder.state = item
                when (item.status) {
                    SyncStatus.COMPLETED -> {
                        // In these branches 0 is View.VISIBLE and 8 is View.GONE. Completed rows
                        // show the completion icon with the description and hide both the action
                        // button and the toggle image.
                        footerIcon?.visibility = 0
                        footerIcon?.setImageResource(ResourceIds.Drawable2.ic_sync_completed)
                        footerText.text = item.description
                        actionButton.visibility = 8
                        imageView.visibility = 8
                    }
                    SyncStatus.FAILED -> {
                        // A lone failed item has nothing to collapse, so the toggle image is
                        // hidden and the content is always shown. With several items only position
                        // 0 starts expanded: for three failed rows, row 0 shows its content with
                        // the image rotated 180, and rows 1 and 2 are collapsed with rotation 0.
                        if (commandStateEntityList.size == 1) {
                            imageView.visibility = 8
                            contentLayout.visibility = 0
                        } else {
                            imageView.visibility = 0
                            contentLayout.visibility = if (position == 0) 0 else 8
                            imageView.rotation = if (position == 0) 180f else 0f
                        }
                        footerIcon.visibility = 0
                        // In compact mode the footer text gets weight 6 instead of 8, and the
                        // visible action button sits beside it.
                        if (compact) {
                            actionButton.visibility = 0
                            footerText.layoutParams = AppUtils.createWeightedLayoutParams(6f)
                            footerIcon.setImageResource(ResourceIds.Drawable2.ic_sync_failed_action)
                        } else {
                            actionButton.visibility = 8
                            footerText.layoutParams = AppUtils.createWeightedLayoutParams(8f)
                            footerIcon.setImageResource(ResourceIds.Drawable2.ic_sync_failed)
                        }
                        // Text appearance is applied through the application instance, not the
                        // row's context.
                        AppUtils.setTextAppearanceCompat(EMISMobileApplication.getInstance(), footerText, ResourceIds.TextAppearances.failed_text_appearance)
                        footerText.text = item.endpoint
                        // The title prefers the error's description when it is non-empty;
                        // otherwise it uses the message, and "" when the message is null.
                        titleView.text = when {
                            !item?.error?.description.isNullOrEmpty() -> item?.error?.description
                            else -> item?.message ?: ""
                        }
                        labelView.visibility = 0
                        detailView.visibility = 0
                        listLayout.visibility = 8
                        // The label takes reason whenever it is non-null, even if empty; only then
                        // does it fall back to a non-empty error message, and finally "".
                        labelView.text = when {
                            item.reason != null -> item.reason
                            !item.error?.message.isNullOrEmpty() -> item.error?.message
                            else -> ""
                        }
                    }
                    // Overwritten rows replace the label and detail with a nested list of the
                    // item's error strings, and show the footer icon with the reason as footer
                    // text.
                    SyncStatus.OVER_WRITTEN_CHANGES -> {
                        footerIcon?.visibility = 0
                        footerIcon?.setImageResource(ResourceIds.Drawable2.ic_sync_overwritten)
                        footerText.layoutParams = AppUtils.createWeightedLayoutParams(8f)
                        footerText.text = item?.reason ?: ""
                        titleView.text = item?.details
                        actionButton.visibility = 8
                        imageView.visibility = 0
                        labelView.visibility = 8
                        detailView.visibility = 8
                        listLayout.visibility = 0
                        // A new layout manager is set on every bind of such a row.
                        itemList.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(itemsActivity)
                        // When errors is null, no adapter is assigned, so the nested list keeps
                        // whatever adapter it already had.
                        item.errors?.let { itemList.adapter = SimpleStringAdapter(it.toMutableList()) }
                    }
                    else -> {
                    }
                }
            } else if (item is String) {
                // String items only put their text in the footer; title, label and content
                // visibility are left as they were set by earlier binds.
                viewHolder.text = item
                footerIcon.visibility = 8
                footerText.text = viewHolder.text
                actionButton.visibility = 8
                imageView.visibility = 8
            }
        }
    }

    /**
     * The count is the size of the constructor list, so positions passed to onBindViewHolder index
     * it directly.
     */
    override fun getItemCount(): Int {
        return commandStateEntityList.size
    }

    /**
     * An inner class, so click handling can reach the adapter's onSyncViewClickEvent.
     */
    inner class SyncErrorViewHolder(internal val binding: ListPanelBinding) : androidx.recyclerview.widget.RecyclerView.ViewHolder(binding.rootLayout), View.OnClickListener {
        internal var state: CommandResponse? = null
        internal var text: String = ""

        /**
         * Listeners are registered once per holder, not on each bind, so rebinding does not add
         * handlers.
         */
        init {
            binding.actionButton.setOnClickListener(this)
            binding.imageView.setOnClickListener(this)
        }

        /**
         * One listener serves both views; the view's ID decides whether to call the callback or
         * toggle the content.
         */
        override fun onClick(view: View) {
            val viewId = view.id
            when (viewId) {
                ResourceIds.ViewIds.action_button -> onSyncViewClickEvent.onSyncViewClick()
                ResourceIds.ViewIds.image_view -> {
                    with(binding) {
                        // isShown is true only if contentLayout and all its ancestors are visible.
                        // Collapsing resets the rotation to 0 and expanding sets it to 180, the
                        // same rotations onBindViewHolder uses for collapsed and expanded rows.
                        if (contentLayout.isShown) {
                            contentLayout.visibility = 8
                            imageView.rotation = 0f
                        } else {
                            contentLayout.visibility = 0
                            imageView.rotation = 180f
                        }
                    }
                }
            }
        }
    }
}

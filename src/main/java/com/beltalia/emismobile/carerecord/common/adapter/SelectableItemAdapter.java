/*
 * RecyclerView adapter that shows IDisplayText items as rows, with text filtering and optional
 * check-box selection. allItems is the full list and visibleItems is what is shown; the filter
 * builds a new visibleItems from allItems. onBindViewHolder chooses a row's look from the item's
 * runtime type, and the first matching branch wins. A check-box click updates the caller's
 * selectedItems, copies the checked flag onto matching items in allItems and reports to
 * selectionListener. Other clicks reach itemClickListener only when the adapter is not selectable.
 * selectedPosition records the one professional contact row whose details are expanded.
 */
package com.beltalia.emismobile.carerecord.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalia.emismobile.carerecord.CareRecordResources;
import com.beltalia.emismobile.carerecord.common.callbacks.BiConsumer;
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer;
import com.beltalia.emismobile.entities.DocumentDetail;
import com.beltalia.emismobile.entities.IDisplayText;
import com.beltalia.emismobile.entities.PatientAssociates;
import com.beltalia.emismobile.entities.PatientProfessionalContact;
import com.beltalia.emismobile.entities.ProblemsEntry;
import com.beltalia.emismobile.entities.ReferralReason;
import com.beltalia.emismobile.entities.Service;
import com.beltalia.emismobile.entities.TemplateHeader;
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel;
import com.beltalia.emismobile.framework.application.EMISMobileApplication;
import com.beltalia.emismobile.framework.util.AppUtils;
import com.beltalia.emismobile.framework.util.DateTimeUtils;
import com.beltalia.emismobile.resources.ResourceConstants;

import java.util.ArrayList;
import java.util.List;

public final class SelectableItemAdapter<T extends IDisplayText> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Kept as the caller's list itself; the filter reads it and updateSelection changes flags on
     * its elements.
     */
    private List<T> allItems;
    private boolean selectable = false;
    /**
     * Starts as a separate copy of allItems and is later replaced wholesale by filter results.
     */
    private List<T> visibleItems;
    private ItemFilter itemFilter;
    /**
     * Set by the caller; while null, row clicks do nothing.
     */
    public Consumer<T> itemClickListener;
    private RecyclerView recyclerView;
    /**
     * Index into visibleItems of the expanded contact row, or -1 when no row is expanded.
     */
    int selectedPosition = -1;
    /**
     * Caller's list, changed in place; while null, check-box clicks are ignored.
     */
    private List<T> selectedItems;
    /**
     * Receives the whole selection list and the toggled item; it must be set whenever
     * selectedItems is non-null, since it is called without a null check.
     */
    private BiConsumer<List<T>, T> selectionListener;

    /**
     * Leaves selectedItems and selectionListener null and selectable false, so check boxes show
     * state but clicks on them change nothing.
     */
    public SelectableItemAdapter(List<T> items) {
        this.allItems = items;
        this.visibleItems = new ArrayList<>();
        this.visibleItems.addAll(this.allItems);
        this.itemFilter = new ItemFilter(this);
    }

    /**
     * isSelectable decides whether Service and PatientProfessionalContact rows get check boxes,
     * and it blocks itemClickListener while true.
     */
    public SelectableItemAdapter(List<T> items, List<T> selectedItems, BiConsumer<List<T>, T> listener, boolean isSelectable) {
        this.allItems = items;
        this.selectedItems = selectedItems;
        this.selectionListener = listener;
        this.selectable = isSelectable;
        this.visibleItems = new ArrayList<>();
        this.visibleItems.addAll(this.allItems);
        this.itemFilter = new ItemFilter(this);
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public final int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public final Filter getFilter() {
        return itemFilter;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layoutRes) {
        // The second argument is the view type, which here equals the position; every type
        // inflates the same row layout.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(CareRecordResources.LayoutIds.selectableItem, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        holder.titleView.setText(visibleItems.get(position).getDisplayText());
        // Hidden by default; only the branches below that need it make it visible again.
        holder.checkBox.setVisibility(View.GONE);

        // Only enabled headers get header styling; a disabled TemplateHeader falls through to the
        // later checks and normally ends with the default styling.
        if (visibleItems.get(position) instanceof TemplateHeader && ((TemplateHeader) visibleItems.get(position)).isEnabled()) {
            holder.titleView.setTextColor(ContextCompat.getColor(EMISMobileApplication.Companion.getInstance(), CareRecordResources.ColorResources.headerColor));
            holder.subtitleView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setColorFilter(ContextCompat.getColor(EMISMobileApplication.Companion.getInstance(), CareRecordResources.ColorResources.headerColor));
            return;
        }

        // The box shows the archived flag and the subtitle shows onsetDate as stored.
        if (visibleItems.get(position) instanceof ProblemsEntry) {
            holder.checkBox.setVisibility(View.VISIBLE);
            ProblemsEntry problemsEntry = (ProblemsEntry) visibleItems.get(position);
            holder.checkBox.setChecked(problemsEntry.getArchived());
            holder.subtitleView.setText(problemsEntry.onsetDate);
            return;
        }

        boolean isDetail;
        DocumentDetail documentDetail;
        RelativeLayout.LayoutParams params;
        // The title is laid out between the right anchor and the subtitle, and the date is
        // reformatted from yyyy-MM-dd HH:mm:ss into dd-MMM-yyyy, which drops the time.
        if (visibleItems.get(position) instanceof DocumentDetail) {
            holder.checkBox.setVisibility(View.VISIBLE);
            documentDetail = (DocumentDetail) visibleItems.get(position);

            int rightAnchorId = CareRecordResources.ViewIds.rightAnchorId;
            int subtitleId = CareRecordResources.ViewIds.subtitleId;
            params = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, subtitleId);
            params.addRule(RelativeLayout.RIGHT_OF, rightAnchorId);
            holder.titleView.setLayoutParams(params);

            holder.checkBox.setChecked(documentDetail.isDownloaded());
            holder.subtitleView.setText(DateTimeUtils.reformatDate(documentDetail.getDate(), "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy"));
            return;
        }

        if (visibleItems.get(position) instanceof ReferralReason) {
            holder.checkBox.setVisibility(View.VISIBLE);
            ReferralReason referralReason = (ReferralReason) visibleItems.get(position);
            holder.checkBox.setChecked(referralReason.isChecked());
            return;
        }

        // Services get a check box only in selectable mode; otherwise they reach the default
        // styling at the end.
        if (visibleItems.get(position) instanceof Service && selectable) {
            holder.checkBox.setVisibility(View.VISIBLE);
            Service service = (Service) visibleItems.get(position);
            holder.checkBox.setChecked(service.isDefault);
            return;
        }

        if (visibleItems.get(position) instanceof PatientAssociates) {
            PatientAssociates pa = (PatientAssociates) visibleItems.get(position);
            // Title becomes the display text, then " - ", then relationshipToPatient; the icon and
            // background are left as the layout set them.
            String titleAndRelation = visibleItems.get(position).getDisplayText() + " - " + pa.relationshipToPatient;
            holder.titleView.setText(titleAndRelation);
            return;
        }

        // Contact rows show a check box, a type label and an expandable block of detail fields.
        if (visibleItems.get(position) instanceof PatientProfessionalContact && selectable) {
            holder.checkBox.setVisibility(View.VISIBLE);
            PatientProfessionalContact contact = (PatientProfessionalContact) visibleItems.get(position);
            holder.checkBox.setChecked(contact.isChecked());
            holder.contactNameView.setVisibility(View.VISIBLE);
            holder.contactNameView.setText(contact.getProfessionalContactTypeDescription());
            holder.expandButton.setVisibility(View.VISIBLE);
            holder.titleView.setPadding(10, 10, 10, 0);

            holder.detailOneView.setText(contact.getClinicalDisciplineTerm());
            // With no address, detailTwoView keeps whatever text the layout gave it.
            if (contact.getAddress() != null) {
                holder.detailTwoView.setText(AppUtils.formatAddress(contact.getAddress()));
            }
            holder.detailThreeView.setText(contact.getEmailAddress());
            holder.detailFourView.setText(contact.getWorkPhoneNumber());
            holder.detailFiveView.setText(contact.getWorkPhoneNotes());
            holder.detailSixView.setText(contact.getMobilePhoneNumber());
            holder.detailSevenView.setText(contact.getMobilePhoneNotes());
            holder.detailEightView.setText(contact.getFaxNumber());
            holder.detailNineView.setText(contact.getFaxNumberNotes());

            // isDetail is captured at bind time, and the click listener below relies on it being
            // current because every toggle rebinds the affected rows.
            isDetail = (position == selectedPosition);
            holder.detailsLayout.setVisibility(isDetail ? View.VISIBLE : View.GONE);
            holder.expandButton.setRotation(isDetail ? 180.0f : 0.0f);
            holder.itemView.setActivated(isDetail);
            // Toggles the expanded details: collapses this row if open, otherwise expands it
            holder.expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Example: with row 2 expanded, tapping row 5 sets selectedPosition to 5 and
                    // redraws rows 2 and 5; tapping row 5 again sets it to -1 and redraws only row
                    // 5.
                    int previousPosition = selectedPosition;
                    selectedPosition = isDetail ? -1 : position;
                    // The size check skips an index that a filter has pushed past the end of the
                    // list.
                    if (previousPosition != -1 && previousPosition != position && previousPosition < getItemCount()) {
                        notifyItemChanged(previousPosition);
                    }
                    notifyItemChanged(position);
                }
            });
            return;
        }

        if (visibleItems.get(position) instanceof InboundReferralAssignedToServiceUIModel) {
            InboundReferralAssignedToServiceUIModel model = (InboundReferralAssignedToServiceUIModel) visibleItems.get(position);
            // The text comes from the same source the filter matches against, so the shown text
            // and the search stay in step.
            String text = model.getCanAssignToAnyService() ? model.getService().getDisplayText() : model.getUserServices().getDisplayText();
            holder.titleView.setText(text);
            return;
        }

        // Default styling for any item that no branch above handled.
        holder.iconView.setVisibility(View.GONE);
        holder.titleView.setBackground(ContextCompat.getDrawable(EMISMobileApplication.Companion.getInstance(), CareRecordResources.DrawableIds.defaultBackground));
    }

    @Override
    public final int getItemViewType(int position) {
        // Returning the position makes every position its own view type, so holders are never
        // reused across positions and per-row layout rules cannot carry over to another row.
        return position;
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public ImageView iconView;
        public TextView subtitleView;
        public AppCompatCheckBox checkBox;
        public ImageView expandButton;
        public LinearLayout detailsLayout;
        public TextView contactNameView;
        public TextView detailOneView;
        public TextView detailTwoView;
        public TextView detailThreeView;
        public TextView detailFourView;
        public TextView detailFiveView;
        public TextView detailSixView;
        public TextView detailSevenView;
        public TextView detailEightView;
        public TextView detailNineView;
        public LinearLayout footerLayout;

        /**
         * The row, its check box and its expand button all start with this holder as click
         * listener; bound contact rows replace the expand button's listener.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(CareRecordResources.ViewIds.titleId);
            this.iconView = itemView.findViewById(CareRecordResources.ViewIds.iconId);
            this.subtitleView = itemView.findViewById(CareRecordResources.ViewIds.subtitleId);
            this.checkBox = itemView.findViewById(CareRecordResources.ViewIds.checkBoxId);
            itemView.setOnClickListener(this);
            this.checkBox.setOnClickListener(this);

            this.expandButton = itemView.findViewById(CareRecordResources.ViewIds.expandButtonId);
            this.expandButton.setOnClickListener(this);
            this.contactNameView = itemView.findViewById(CareRecordResources.ViewIds.contactNameId);

            this.detailsLayout = itemView.findViewById(CareRecordResources.ViewIds.detailsLayoutId);
            this.detailOneView = itemView.findViewById(CareRecordResources.ViewIds.detailOneId);
            this.detailTwoView = itemView.findViewById(CareRecordResources.ViewIds.detailTwoId);
            this.detailThreeView = itemView.findViewById(CareRecordResources.ViewIds.detailThreeId);
            this.detailFourView = itemView.findViewById(CareRecordResources.ViewIds.detailFourId);
            this.detailFiveView = itemView.findViewById(CareRecordResources.ViewIds.detailFiveId);
            this.detailSixView = itemView.findViewById(CareRecordResources.ViewIds.detailSixId);
            this.detailSevenView = itemView.findViewById(CareRecordResources.ViewIds.detailSevenId);
            this.detailEightView = itemView.findViewById(CareRecordResources.ViewIds.detailEightId);
            this.detailNineView = itemView.findViewById(CareRecordResources.ViewIds.detailNineId);
            this.footerLayout = itemView.findViewById(CareRecordResources.ViewIds.footerLayoutId);
        }

        @Override
        public final void onClick(View view) {
            IDisplayText item;
            // Can be -1 while the list is changing, which is why each path checks the range before
            // indexing.
            int position = getAdapterPosition();
            // By the time the click arrives, the check box has already toggled, so isChecked
            // reports the new state.
            if (view.getId() == CareRecordResources.ViewIds.checkBoxId) {
                if (position < 0 || position >= visibleItems.size()) {
                    return;
                }
                item = (IDisplayText) visibleItems.get(position);
                if (selectedItems != null) {
                    if (checkBox.isChecked()) {
                        // contains uses equals, so an item already selected is not added twice.
                        if (!selectedItems.contains(item)) {
                            // Each type marks the item before adding it; types not listed here are
                            // neither marked nor added.
                            if (item instanceof ProblemsEntry) {
                                updateSelection((T) item, true);
                                selectedItems.add((T) item);
                            } else if (item instanceof DocumentDetail) {
                                updateSelection((T) item, true);
                                selectedItems.add((T) item);
                            } else if (item instanceof ReferralReason) {
                                // Referral reasons can only be selected up to a fixed limit
                                if (selectedItems.size() < ResourceConstants.daysInWeek) {
                                    updateSelection((T) item, true);
                                    selectedItems.add((T) item);
                                } else {
                                    // Once the limit is reached, the tick is undone and the list
                                    // stays unchanged, yet the listener below still fires.
                                    checkBox.setChecked(false);
                                }
                            } else if (item instanceof Service) {
                                updateSelection((T) item, true);
                                selectedItems.add((T) item);
                            } else if (item instanceof PatientProfessionalContact) {
                                updateSelection((T) item, true);
                                selectedItems.add((T) item);
                            }
                        }
                    } else if (selectedItems.contains(item)) {
                        selectedItems.remove(item);
                        updateSelection((T) item, false);
                    }
                    // Fires on every check-box click while selectedItems is set, even when the
                    // selection did not change.
                    selectionListener.accept(selectedItems, (T) item);
                    return;
                }
                return;
            }
            // Clicks on the row or the expand button reach itemClickListener only when the adapter
            // is not selectable.
            if (itemClickListener != null && !selectable && position >= 0 && position < visibleItems.size()) {
                itemClickListener.accept(visibleItems.get(position));
            }
        }

        /**
         * Scans allItems linearly and sets the flag on every element equal to the item and on the
         * item itself; if nothing in allItems is equal, no flag changes at all.
         */
        private void updateSelection(T item, boolean selected) {
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i).equals(item)) {
                    if (item instanceof ProblemsEntry) {
                        ((ProblemsEntry) allItems.get(i)).setArchived(selected);
                        ((ProblemsEntry) item).setArchived(selected);
                    } else if (item instanceof DocumentDetail) {
                        ((DocumentDetail) allItems.get(i)).setDownloaded(selected);
                        ((DocumentDetail) item).setDownloaded(selected);
                    } else if (item instanceof ReferralReason) {
                        ((ReferralReason) allItems.get(i)).setChecked(selected);
                        ((ReferralReason) item).setChecked(selected);
                    } else if (item instanceof Service) {
                        ((Service) allItems.get(i)).isDefault = selected;
                        ((Service) item).isDefault = selected;
                    } else if (item instanceof PatientProfessionalContact) {
                        ((PatientProfessionalContact) allItems.get(i)).setChecked(selected);
                        ((PatientProfessionalContact) item).setChecked(selected);
                    }
                }
            }
        }
    }

    /**
     * Builds a filtered copy of allItems; publishResults swaps it into visibleItems and redraws.
     */
    final class ItemFilter extends Filter {
        /**
         * Held only so publishResults can tell the adapter to redraw.
         */
        private SelectableItemAdapter adapter;

        public ItemFilter(SelectableItemAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected final FilterResults performFiltering(CharSequence constraint) {
            List<T> filtered = new ArrayList<>();
            if (constraint.length() == 0 || constraint.equals("")) {
                filtered.addAll(allItems);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (int i = 0; i < allItems.size(); i++) {
                    if (allItems.get(i) instanceof InboundReferralAssignedToServiceUIModel) {
                        InboundReferralAssignedToServiceUIModel model = (InboundReferralAssignedToServiceUIModel) allItems.get(i);
                        if (model.getCanAssignToAnyService()) {
                            if (model.getService().getDisplayText().toLowerCase().contains(filterPattern)) {
                                filtered.add(allItems.get(i));
                            }
                        } else if (model.getUserServices().getDisplayText().toLowerCase().contains(filterPattern)) {
                            filtered.add(allItems.get(i));
                        }
                    } else if (((IDisplayText) allItems.get(i)).getDisplayText().toLowerCase().contains(filterPattern)) {
                        filtered.add(allItems.get(i));
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected final void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list with the filtered copy while allItems stays intact;
            // selectedPosition is not reset, so it now indexes into the new list.
            visibleItems = (List<T>) results.values;
            adapter.notifyDataSetChanged();
        }
    }
}

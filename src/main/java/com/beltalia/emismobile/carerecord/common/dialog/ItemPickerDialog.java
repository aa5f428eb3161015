/*
 * Shows a dialog listing items of one ItemPickerType, with a search box that filters the list and
 * an optional frequently-used list above it. A factory method packs the lists, the type and the
 * single or multi flag into the arguments Bundle. onAttach keeps the hosting CareRecordActivity,
 * onCreate unpacks the arguments, and onViewCreated sets per-type texts and sizes and builds the
 * adapters. A single pick reaches accept(T), which hands the item to listener and dismisses. A
 * multi-select change reaches accept(List, E), which sends the selection to the parent fragment in
 * an Intent.
 */
package com.beltalia.emismobile.carerecord.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltalia.emismobile.carerecord.CareRecordResources;
import com.beltalia.emismobile.carerecord.addschedule.CustomScheduleTemplateFragment;
import com.beltalia.emismobile.carerecord.common.adapter.SelectableItemAdapter;
import com.beltalia.emismobile.carerecord.common.callbacks.BiConsumer;
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer;
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity;
import com.beltalia.emismobile.entities.FilledTemplate;
import com.beltalia.emismobile.entities.IDisplayText;
import com.beltalia.emismobile.entities.ItemPickerType;
import com.beltalia.emismobile.entities.PatientProfessionalContact;
import com.beltalia.emismobile.entities.ReferralReason;
import com.beltalia.emismobile.entities.Service;
import com.beltalia.emismobile.entities.TemplateHeader;
import com.beltalia.emismobile.framework.components.EmisMobileEditText;
import com.beltalia.emismobile.framework.sync.BaseDialogFragment;
import com.beltalia.emismobile.framework.util.AppUtils;
import com.beltalia.emismobile.framework.util.RequestCode;

import java.util.ArrayList;
import java.util.List;

/**
 * @description This is the utlity dialog class which will be used to display to user list of items based on itemPickerType and also has an option to search the items and also users with a option to
 * choose the items as well
 */
public class ItemPickerDialog<T extends IDisplayText, E> extends BaseDialogFragment implements
        TextWatcher,
        View.OnClickListener,
        View.OnTouchListener,
        Consumer<T>,
        BiConsumer<List<T>, E>,
        EmisMobileEditText.KeyImeChangeListener {

    /**
     * Stays null when the parent fragment is missing or is not a DialogResultListener. In that case
     * multi-select results are never reported.
     */
    private DialogResultListener parentListener;
    private EmisMobileEditText searchEditText;
    private TextView emptyMessageLabel;
    /**
     * Templates already added; null unless the dialog came from newTemplateInstance. When present,
     * onCreate drops matching headers from both lists.
     */
    private ArrayList<FilledTemplate> selectedTemplates;

    /**
     * Receives a single pick; when null, a pick only dismisses the dialog. It is set on the
     * instance and not stored in the arguments, so a fragment recreated from saved state starts
     * with it null.
     */
    public Consumer<T> listener;

    /**
     * Adapter for the main list, built in onViewCreated; afterTextChanged filters through it, so
     * it must exist before any search text changes.
     */
    SelectableItemAdapter<T> adapter;

    private RecyclerView itemsList;
    private RecyclerView frequentlyUsedList;
    private TextView itemsTitleLabel;
    private TextView referralReasonsLabel;
    private TextView professionalContactsLabel;
    private LinearLayout headerLayout;

    private TextView frequentlyUsedLabel;
    private ItemPickerType itemPickerType;
    private CareRecordActivity careRecordActivity;

    /**
     * Lists read from the arguments in onCreate. Each one is null when the factory used did not
     * store its key.
     */
    private ArrayList<? extends T> allItems;
    private ArrayList<? extends T> frequentlyUsedItems;
    /**
     * Only newMultiSelectInstance stores this list; the PatientProfessionalContact case reads its
     * size, so that case needs a multi-select instance.
     */
    private ArrayList<? extends T> allSelectedItems;
    private boolean multiSelect;

    private TextView customSchedulesButton;

    /**
     * Zero, used both as the empty text length in onKeyImeChange and as the "no drawable" resource
     * id in resetSearchIcon.
     */
    private final int defaultState = 0;

    /**
     * Multi-select picker: the current selection travels with the items, and results go back
     * through accept(List, E) to the parent fragment, not through listener. No frequently-used
     * list is stored.
     */
    public static <T extends Parcelable> ItemPickerDialog newMultiSelectInstance(ArrayList<T> allItemTypes, ItemPickerType itemPickerType, ArrayList<T> allSelectedItemTypesList) {

        Bundle args = new Bundle();
        args.putParcelableArrayList("allItemTypes", allItemTypes);

        args.putSerializable("itemPickerType", itemPickerType);
        args.putParcelableArrayList("allSelectedItemTypesList", allSelectedItemTypesList);
        args.putBoolean("isMultiSelect", true);

        ItemPickerDialog fragment = new ItemPickerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Single-select picker: a tap goes to accept(T) and listener. The frequently-used list is
     * shown above the main list when it is non-empty.
     */
    public static <T extends Parcelable> ItemPickerDialog newSingleSelectInstance(ArrayList<T> allItemTypes, ArrayList<T> frequentlyUsedslist, ItemPickerType itemPickerType) {

        Bundle args = new Bundle();
        args.putSerializable("itemPickerType", itemPickerType);
        args.putParcelableArrayList("allItemTypes", allItemTypes);
        args.putBoolean("isMultiSelect", false);
        args.putParcelableArrayList("frequentlyUsedItemTypes", frequentlyUsedslist);

        ItemPickerDialog fragment = new ItemPickerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newSingleSelectInstance with the same arguments.
     */
    public static <T extends Parcelable> ItemPickerDialog newInstance(ArrayList<T> allItemTypes, ArrayList<T> frequentlyUsedslist, ItemPickerType itemPickerType) {
        return newSingleSelectInstance(allItemTypes, frequentlyUsedslist, itemPickerType);
    }

    /**
     * Single-select template picker; it also passes the templates already added so onCreate can
     * hide them.
     */
    public static <T extends Parcelable> ItemPickerDialog newTemplateInstance(ArrayList<T> allItemTypes, ArrayList<T> frequentlyUsedslist, ItemPickerType itemPickerType, ArrayList<FilledTemplate> selectedTemplates) {

        Bundle args = new Bundle();
        args.putSerializable("itemPickerType", itemPickerType);
        args.putParcelableArrayList("allItemTypes", allItemTypes);
        args.putParcelableArrayList("frequentlyUsedItemTypes", frequentlyUsedslist);
        args.putParcelableArrayList("selectedTemplates", selectedTemplates);
        args.putBoolean("isMultiSelect", false);

        ItemPickerDialog fragment = new ItemPickerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // A null parent casts to null without error; a parent of another type throws
            // ClassCastException, which the catch swallows.
            parentListener = (DialogResultListener) getParentFragment();
        } catch(Exception e) {
            //ignore
        }

        this.itemPickerType = (ItemPickerType)getArguments().getSerializable("itemPickerType");
        // The cast through ArrayList<?> only changes the static type; elements are not checked
        // here, so a wrong element fails only when read as FilledTemplate.
        this.selectedTemplates = (ArrayList<FilledTemplate>)(ArrayList<?>)getArguments().getParcelableArrayList("selectedTemplates");
        this.allItems = getArguments().getParcelableArrayList("allItemTypes");
        this.allSelectedItems = getArguments().getParcelableArrayList("allSelectedItemTypesList");
        this.frequentlyUsedItems = getArguments().getParcelableArrayList("frequentlyUsedItemTypes");

        multiSelect = getArguments().getBoolean("isMultiSelect");

        // Filtering applies only to template pickers; the lists are changed in place and the same
        // objects are stored back.
        if (itemPickerType.equals(ItemPickerType.TemplateHeader)) {
            this.allItems = removeAddedTemplates((ArrayList<T>)this.allItems);
            this.frequentlyUsedItems = removeAddedTemplates((ArrayList<T>)this.frequentlyUsedItems);
        }
    }

    /**
     * Walks backwards so a removal never shifts an element that has not been visited yet. A header
     * is dropped when a selected template's title equals its headerId. For example, with [A, B, C]
     * and a selected title equal to B's headerId, C is kept, B is removed and A is kept. Elements
     * that are not TemplateHeader are always kept. With null or empty selectedTemplates the list
     * is returned unchanged.
     */
    private ArrayList<T> removeAddedTemplates (ArrayList<T> itemsList) {
        if (this.selectedTemplates != null && this.selectedTemplates.size() > 0) {
            for (int i = itemsList.size() - 1; i >= 0; i--) {
                if (itemsList.get(i) instanceof TemplateHeader) {
                    TemplateHeader remTemplate = (TemplateHeader) itemsList.get(i);
                    for (int j = 0; j < selectedTemplates.size(); j++) {
                        if (selectedTemplates.get(j).getTitle().equals(remTemplate.getHeaderId())) {
                            itemsList.remove(remTemplate);
                            break;
                        }
                    }
                }
            }
        }
        return itemsList;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //remove title bar
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Android requires requestFeature before the dialog's content is set, which is why the
        // title bar is removed here, before onCreateView.
        if (d.getWindow() != null) {
            d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // A tap outside the dialog closes it without a pick or result.
        d.setCanceledOnTouchOutside(true);

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Dialog dialog = getDialog();
        //keep the keyboard hidden when the dialog opens
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View layout = inflater.inflate(CareRecordResources.LayoutIds.dialog_item_picker, container, false);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View rootView = getView();

        TextView header_label = (TextView) rootView.findViewById(CareRecordResources.ViewIds.item_picker_header_label);
        this.itemsTitleLabel = (TextView) rootView.findViewById(CareRecordResources.ViewIds.item_picker_items_title);
        this.emptyMessageLabel = (TextView) rootView.findViewById(CareRecordResources.ViewIds.item_picker_empty_message);
        this.referralReasonsLabel = (TextView) rootView.findViewById(CareRecordResources.ViewIds.referral_reasons_label);

        this.itemsList = (RecyclerView) rootView.findViewById(CareRecordResources.ViewIds.item_picker_list);
        // Off by default; setFullScreenLayout turns it back on for the types that enlarge the
        // list.
        this.itemsList.setNestedScrollingEnabled(false);

        this.headerLayout = (LinearLayout) rootView.findViewById(CareRecordResources.ViewIds.item_picker_header_layout);

        this.professionalContactsLabel = (TextView) rootView.findViewById(CareRecordResources.ViewIds.item_picker_professional_contacts_label);

        // Sets the header, list title and empty message for the picker type. Several types also
        // stretch the list to screen size. CustomSchedules hides the list title and shows a
        // button. PatientProfessionalContact hides the header layout and shows a count of selected
        // contacts.
        switch (itemPickerType) {

            case ConsultationType:

                header_label.setText(getString(CareRecordResources.Strings.consultation_type_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.consultation_type_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.consultation_type_empty_message));

                break;

            case TaskType:

                header_label.setText(getString(CareRecordResources.Strings.task_type_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.task_type_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.task_type_empty_message));

                break;

            case OrganisationPerson:

                header_label.setText(getString(CareRecordResources.Strings.organisation_person_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.organisation_person_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.organisation_person_empty_message));

                setFullScreenLayout();

                break;

            case TemplateHeader:

                header_label.setText(getString(CareRecordResources.Strings.template_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.template_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.template_empty_message));

                setFullScreenLayout();

                break;

            case CustomSchedules:

                this.itemsTitleLabel.setVisibility(View.GONE);

                // The button is only wired up in this case, so onClick's custom schedule branch
                // can only fire for this type.
                customSchedulesButton = (TextView) getView().findViewById(CareRecordResources.ViewIds.item_picker_custom_schedule_button);
                customSchedulesButton.setVisibility(View.VISIBLE);

                header_label.setText(getResources().getString(CareRecordResources.Strings.custom_schedule_picker_title));
                emptyMessageLabel.setText(getResources().getString(CareRecordResources.Strings.custom_schedule_empty_message));

                customSchedulesButton.setOnClickListener(this);

                break;

            case ReferralTarget:

                header_label.setText(getString(CareRecordResources.Strings.referral_target_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.referral_target_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.referral_target_empty_message));

                setFullScreenLayout();

                break;

            case AssignedService:

                header_label.setText(getString(CareRecordResources.Strings.assigned_service_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.assigned_service_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.assigned_service_empty_message));

                setFullScreenLayout();
                break;

            case ServiceType:

                header_label.setText(getString(CareRecordResources.Strings.service_type_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.service_type_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.service_type_empty_message));

                setFullScreenLayout();
                break;

            case ClinicalTerm:

                header_label.setText(getString(CareRecordResources.Strings.clinical_term_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.clinical_term_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.clinical_term_empty_message));

                break;

            case ReferralReasons:

                header_label.setText(getString(CareRecordResources.Strings.referral_reason_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.referral_reason_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.referral_reason_empty_message));

                this.referralReasonsLabel.setVisibility(View.VISIBLE);

                setFullScreenLayout();

                break;

            case InitialRTTPeriodCode:

                header_label.setText(getString(CareRecordResources.Strings.rtt_period_code_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.rtt_period_code_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.rtt_period_code_empty_message));

                break;

            case CarePathways:

                header_label.setText(getString(CareRecordResources.Strings.care_pathway_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.care_pathway_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.care_pathway_empty_message));

                break;

            case EpisodeTitles:

                header_label.setText(getString(CareRecordResources.Strings.episode_title_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.episode_title_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.episode_title_empty_message));

                break;

            case CarePlanOutcome:

                header_label.setText(getString(CareRecordResources.Strings.care_plan_outcome_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.care_plan_outcome_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.care_plan_outcome_empty_message));

                break;

            case CarePlanReasons:

                header_label.setText(getString(CareRecordResources.Strings.care_plan_reason_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.care_plan_reason_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.care_plan_reason_empty_message));

                break;

            case ContributingService:

                header_label.setText(getString(CareRecordResources.Strings.contributing_service_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.contributing_service_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.contributing_service_empty_message));

                setFullScreenLayout();

                break;

            case PatientAssociate:

                header_label.setText(getString(CareRecordResources.Strings.patient_associate_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.patient_associate_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.patient_associate_empty_message));

                break;

            case MasterCarePlans:

                header_label.setText(getString(CareRecordResources.Strings.master_care_plan_picker_title));
                itemsTitleLabel.setText(getString(CareRecordResources.Strings.master_care_plan_list_title));
                emptyMessageLabel.setText(getString(CareRecordResources.Strings.master_care_plan_empty_message));

                break;

            case PatientProfessionalContact:

                // On phones the window is widened to the full screen width; this relies on
                // careRecordActivity being set in onAttach.
                if (!AppUtils.isTablet()) {
                    int widthPix = careRecordActivity.getResources().getDisplayMetrics().widthPixels;
                    int heightPix = AppUtils.getDialogHeight(careRecordActivity);
                    getDialog().getWindow().setLayout(widthPix, heightPix);
                }

                headerLayout.setVisibility(View.GONE);
                itemsTitleLabel.setVisibility(View.GONE);

                this.professionalContactsLabel.setVisibility(View.VISIBLE);

                header_label.setText(CareRecordResources.Strings.professional_contact_picker_title);

                // Shows the count of the initial selection; accept(List, E) refreshes it as the
                // selection changes.
                this.professionalContactsLabel.setText(getString(CareRecordResources.Strings.selected_professional_contacts_count, this.allSelectedItems.size()));

                break;

            default:

                break;
        }

        this.searchEditText = (EmisMobileEditText) rootView.findViewById(CareRecordResources.ViewIds.item_picker_search);
        this.searchEditText.setOnTouchListener(this);
        this.searchEditText.setKeyImeChangeListener(this);
        // Focus goes to the search box while the soft input mode keeps the keyboard hidden until
        // the user touches it.
        this.searchEditText.requestFocus();

        this.searchEditText.addTextChangedListener(this);

        resetSearchIcon();

        this.frequentlyUsedLabel = (TextView) rootView.findViewById(CareRecordResources.ViewIds.item_picker_frequently_used_label);

        // The dialog is a BiConsumer<List<T>, E>, but the adapter expects BiConsumer<List<T>, T>.
        // The cast through the raw type bypasses that compile-time check, and generics are erased
        // at run time. The same instance is also the click listener, so single picks reach
        // accept(T).
        adapter = new SelectableItemAdapter<T>((List<T>) allItems, (List<T>) allSelectedItems, (BiConsumer<List<T>, T>) (BiConsumer) this, multiSelect);
        adapter.itemClickListener = this;
        itemsList.setAdapter(adapter);

        this.frequentlyUsedList = rootView.findViewById(CareRecordResources.ViewIds.frequently_used_list);

        // The label is hidden when there are no frequently-used items; otherwise that list shares
        // this click listener, so a pick from either list ends in accept(T).
        if (this.frequentlyUsedItems == null || this.frequentlyUsedItems.size() == 0) {
            this.frequentlyUsedLabel.setVisibility(View.GONE);
        }
        else {
            SelectableItemAdapter fqAdapter = new SelectableItemAdapter<T>((List<T>) frequentlyUsedItems);
            fqAdapter.itemClickListener = this;
            this.frequentlyUsedList.setAdapter(fqAdapter);
        }

        // Only an empty, non-null list shows the empty message here; a null allItems leaves the
        // default visibility.
        if (this.allItems != null && this.allItems.size() == 0) {
            this.itemsTitleLabel.setVisibility(View.GONE);
            this.itemsList.setVisibility(View.GONE);
            this.emptyMessageLabel.setVisibility(View.VISIBLE);
        }

        TextView closeButton = (TextView)rootView.findViewById(CareRecordResources.ViewIds.item_picker_close);
        closeButton.setOnClickListener(this);

        // Sizing runs for every type after the switch, including types that already set a
        // full-screen list.
        int widthPix = AppUtils.getDialogWidth(careRecordActivity);
        int heightPix = AppUtils.getDialogHeight(careRecordActivity);
        AppUtils.setWindowWidth(getView(), getDialog().getWindow(), ViewGroup.LayoutParams.WRAP_CONTENT, widthPix);
        AppUtils.setWindowHeight(getView(), getDialog().getWindow(),heightPix);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Focus is requested again each time the dialog returns to the foreground.
        searchEditText.requestFocus();
    }

    @Override
    public void onAttach (Context context) {

        super.onAttach(context);
        // The host must be a CareRecordActivity or this cast throws; onViewCreated,
        // setFullScreenLayout and returnSelection all use this field.
        careRecordActivity = (CareRecordActivity)context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Any touch shows the cursor, which onKeyImeChange may have hidden.
        searchEditText.setCursorVisible(true);

        // Index 2 is the end (right) compound drawable, the clear icon that afterTextChanged adds
        // only while text is present.
        if (searchEditText.getCompoundDrawables()[2] == null) {
            return false;
        }

        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        // The touch counts as a tap on the clear icon when it lands within the icon's width from
        // the right edge. For example, with a view 400 px wide and an icon 48 px wide, any x from
        // 352 upward clears the text. Returning false otherwise lets the EditText handle the touch
        // normally.
        if (event.getX() >= v.getWidth() - searchEditText.getCompoundDrawables()[2]
                .getIntrinsicWidth()) {

            // Clearing fires afterTextChanged, which resets the filter and the icon and brings
            // back the frequently-used list.
            searchEditText.setText("");

            return true;
        }

        return false;
    }

    @Override
    public final void onKeyImeChange(int keyCode, KeyEvent event) {

        // Back hides the cursor only when the search box is empty; text that is still present
        // keeps it visible.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && searchEditText.getText().length() == defaultState) {
            searchEditText.setCursorVisible(false);
        }
    }

    private void resetSearchIcon() {

        // Arguments are left, top, right and bottom drawable ids; 0 means none, so the clear icon
        // is removed and only the search icon stays.
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(CareRecordResources.DrawableIds.ic_search, defaultState, defaultState, defaultState);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Close only dismisses. The custom schedule button dismisses first and then, if the
        // activity is still attached, opens the custom schedule fragment in the activity's
        // fragment container.
        if (id == CareRecordResources.ViewIds.item_picker_close) {
            dismiss();
        } else if (id == CareRecordResources.ViewIds.item_picker_custom_schedule_button) {
            this.dismiss();
            if (this.careRecordActivity != null) {
                CustomScheduleTemplateFragment addChronicDiseaseFragment = CustomScheduleTemplateFragment.newInstance(null, false);
                this.careRecordActivity.showFragment(CareRecordResources.ViewIds.fragment_container, addChronicDiseaseFragment, "custom_schedule_template", true);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Filter runs the filtering on a worker thread and calls onFilterComplete on the UI
        // thread. The empty message is toggled there from the adapter's count after filtering, not
        // from the text itself.
        adapter.getFilter().filter(s.toString(), new Filter.FilterListener() {

            @Override
            public void onFilterComplete(int i) {

                if (adapter.getItemCount() == 0) {

                    itemsTitleLabel.setVisibility(View.GONE);
                    emptyMessageLabel.setVisibility(View.VISIBLE);
                } else {
                    itemsTitleLabel.setVisibility(View.VISIBLE);
                    emptyMessageLabel.setVisibility(View.GONE);
                }
            }
        });

        // Any search text hides the frequently-used section and adds the clear icon. Empty text
        // removes the icon and shows the section again only if it has items.
        if (s.length() > 0) {
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(CareRecordResources.DrawableIds.ic_search, 0, CareRecordResources.DrawableIds.ic_clear, 0);
            this.frequentlyUsedLabel.setVisibility(View.GONE);
            this.frequentlyUsedList.setVisibility(View.GONE);
        } else {
            resetSearchIcon();
            if (this.frequentlyUsedItems != null && this.frequentlyUsedItems.size() > 0) {
                this.frequentlyUsedLabel.setVisibility(View.VISIBLE);
                this.frequentlyUsedList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void accept(T t) {

        // The pick goes to listener if one is set, and the dialog is then dismissed in either
        // case.
        if (listener != null) {
            Consumer<T> localListener = this.listener;
            localListener.accept(t);
        }
        dismiss();
    }

    @Override
    public final void accept(List<T> t, E e) {

        // Multi-select results are reported only when the parent fragment is a
        // DialogResultListener; otherwise the change stays in the adapter.
        if (parentListener != null) {

            // The first element or the type of e decides the referral case, so an empty list
            // still routes as referral reasons. Otherwise the type of e decides. Referral reasons
            // are checked first.
            if ((!t.isEmpty() && t.get(0) instanceof ReferralReason) || e instanceof ReferralReason) {
                returnSelection(RequestCode.REQ_CODE_REFERRAL_REASONS.getValue(), t, "selectedReferralReasons");
            }
            else if (e instanceof Service) {
                returnSelection(RequestCode.REQ_CODE_CONTRIBUTING_SERVICES.getValue(), t, "selectedCarePlanContributingServices");
            }
            else if (e instanceof PatientProfessionalContact) {

                // The count label is updated to the new selection size before the result is sent.
                professionalContactsLabel.setText(getString(CareRecordResources.Strings.selected_professional_contacts_count, t.size()));

                returnSelection(RequestCode.REQ_CODE_PROFESSIONAL_CONTACTS.getValue(), t, "selectedCarePlanPatientProfessionalContacts");
            }
        }
    }

    /**
     * Puts the selection into the activity's own Intent under arrayName and passes that Intent to
     * the parent. putExtras merges, so keys from earlier calls stay on the same Intent. The raw
     * ArrayList cast throws unless tList is an ArrayList at run time.
     */
    private void returnSelection(int reqCode, List<T> tList, String arrayName) {

        Intent intent = careRecordActivity.getIntent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(arrayName, (ArrayList) tList);
        intent.putExtras(bundle);
        parentListener.onResult(reqCode, Activity.RESULT_OK, intent);
    }

    /**
     * Sizes the list to the full screen in pixels and turns nested scrolling back on. It needs
     * itemsList, which is found before the switch, and careRecordActivity, which is set in
     * onAttach.
     */
    private void setFullScreenLayout() {

        ViewGroup.LayoutParams params = this.itemsList.getLayoutParams();
        params.height = this.careRecordActivity.getResources().getDisplayMetrics().heightPixels;
        params.width = this.careRecordActivity.getResources().getDisplayMetrics().widthPixels;
        itemsList.setLayoutParams(params);
        itemsList.setNestedScrollingEnabled(true);
    }
}

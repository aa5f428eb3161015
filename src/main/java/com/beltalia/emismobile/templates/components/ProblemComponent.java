/*
 * Builds and drives the form row for one code of a template component. It inflates a check-list or
 * plain item layout and shows optional date, numeric value, comment and qualifier inputs. For
 * single-select, non-numeric codes when isFeature23Enabled, it also shows a problem panel with
 * status, significance, episode and duration spinners plus onset dates. The constructor wires
 * views and listeners, setEvent fills them from a saved EncounterEvent, and buildEvent reads them
 * back into a new EncounterEvent whose CodedEntry carries the problem data. Problem entries come
 * from an AnnotationStoreViewModel, are filtered by code and current qualifiers, and are
 * re-selected after date or qualifier changes; shared fields such as dateValue, endDate and the
 * two onset calendars carry state between these calls.
 */
package com.beltalia.emismobile.templates.components;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.beltalia.emismobile.entities.NewConsultationPostBody;
import com.beltalia.emismobile.entities.ProblemsEntry;
import com.beltalia.emismobile.entities.User;
import com.beltalia.emismobile.entities.templates.Code;
import com.beltalia.emismobile.entities.templates.CodeHistoryValue;
import com.beltalia.emismobile.entities.templates.Coded;
import com.beltalia.emismobile.entities.templates.CodedEntry;
import com.beltalia.emismobile.entities.templates.ComponentDefinition;
import com.beltalia.emismobile.entities.templates.EncounterEvent;
import com.beltalia.emismobile.entities.templates.QualifierItems;
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemDaysEnum;
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum;
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemSignificanceEnum;
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemStatusEnum;
import com.beltalia.emismobile.framework.consultation.problems.ProblemFilters;
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity;
import com.beltalia.emismobile.framework.util.AppUtils;
import com.beltalia.emismobile.framework.util.DateTimeUtils;
import com.beltalia.emismobile.framework.util.UserFeatureFlags;
import com.beltalia.emismobile.framework.util.UserSessionCache;
import com.beltalia.emismobile.templates.R;
import com.beltalia.emismobile.templates.adapter.ProblemDaysAdapter;
import com.beltalia.emismobile.templates.adapter.ProblemEpisodeAdapter;
import com.beltalia.emismobile.templates.adapter.ProblemSignificanceAdapter;
import com.beltalia.emismobile.templates.adapter.ProblemStatusAdapter;
import com.beltalia.emismobile.templates.adapter.QualifierSpinnerAdapter;
import com.beltalia.emismobile.templates.customview.EmisTextView;
import com.beltalia.emismobile.templates.dialogs.DatePickerFragment;
import com.beltalia.emismobile.templates.dialogs.TemplatePagerFragment;
import com.beltalia.emismobile.templates.drawingstate.AnnotationStoreViewModel;
import com.beltalia.emismobile.templates.format.DateFormatUtils;
import com.beltalia.emismobile.templates.format.ViewUtils;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import static com.beltalia.emismobile.entities.templates.enumConstants.ProblemDaysEnum.CUSTOM;
import static com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum.FIRST_EPISODE;
import static com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum.FLARE_UP;
import static com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum.NEW_EPISODE;
import static com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum.REVIEW;
import static com.beltalia.emismobile.entities.templates.enumConstants.ProblemStatusEnum.PAST_ENDED_PROBLEM;

/**
 * One instance acts as its own date-set, text, click and spinner-selection listener, so each
 * callback below branches on view id or adapter type to tell its sources apart. Equality and
 * hashing use componentIndex, position and code, so two rows built for the same code slot compare
 * equal whatever their current input.
 */
@SuppressWarnings({"WeakerAccess"})
public final class ProblemComponent implements DatePickerDialog.OnDateSetListener, TextWatcher,
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    // Used for inflating, resources and dialogs. It is cast to FragmentActivity when a date prompt
    // is set up or clicked, so it must be one in that case; the problem view model is looked up
    // only when it is a BaseDrawerActivity.
    Context context;
    // Passed to DatePickerFragment.newInstance and compared in equals; it is not otherwise read
    // here.
    private int componentIndex;
    // Index into definition.codes for this row; together with definition.description it forms the
    // key that ties a DatePickerFragment back to this row.
    public int position;
    // The constructor dereferences def.codes before any null check, so a definition must be
    // supplied.
    private ComponentDefinition definition;
    private TextView dateText;
    // Backs the event date. It is created in the constructor for date prompts and problem
    // components, or parsed in setEvent; onDateSet writes into it directly, so it has to be set
    // before the date picker reports.
    private Calendar calendar;
    // Event date as a "yyyy-MM-dd HH:mm:ss" string. It stays null when the definition has neither
    // a date prompt nor a problem component, and buildEvent then leaves effectiveTime unset.
    private String dateValue;
    private EditText valueEdit;
    private EditText commentEdit;
    private TextView titleText;
    private TextView errorText;
    private TextView lengthText;
    public View view;
    public Code code;
    // Written by the comment watcher and by each qualifier length watcher, so whichever watcher
    // ran last decides what isValid reports.
    private boolean inputInvalid = false;

    // Read from event.text9 and event.text11 in setEvent and written back in buildEvent. A
    // non-null endDate changes the episode choices, the end-row visibility and the problem GUID
    // choice.
    public String endDate;
    public String endTime;

    LinearLayout qualifierContainer;

    // These lists hold the enum values in the same order given to the spinner adapters, so a
    // spinner position indexes straight into them. setupEpisodes replaces episodeOptions with the
    // choices it puts in the episode spinner.
    private ArrayList<ProblemDaysEnum> daysOptions = new ArrayList<>(Arrays.asList(ProblemDaysEnum.values()));
    private ArrayList<ProblemEpisodeEnum> episodeOptions = new ArrayList<>(Arrays.asList(ProblemEpisodeEnum.values()));
    private ArrayList<ProblemSignificanceEnum> significanceOptions = new ArrayList<>(Arrays.asList(ProblemSignificanceEnum.values()));
    private ArrayList<ProblemStatusEnum> statusOptions = new ArrayList<>(Arrays.asList(ProblemStatusEnum.values()));

    protected TextView problemDaysLabel = null;
    protected TextView problemEpisodeLabel = null;
    protected LinearLayout problemDetailsLayout = null;
    protected LinearLayout episodeLayout = null;
    protected LinearLayout durationLayout = null;
    protected LinearLayout endLayout = null;
    protected TextView onsetStartLabel = null;
    protected TextView onsetEndLabel = null;
    // Date shown on onsetStartLabel. It is created lazily by several methods, and applyOnsetEnd
    // formats it as the onset end time.
    private Calendar startCalendar = null;
    // Listeners for the two onset pickers. They are built in the constructor's problem branch, so
    // in other rows they stay null and showDatePicker does nothing.
    private DatePickerDialog.OnDateSetListener startDateListener = null;
    private Spinner statusSpinner = null;
    private Spinner significanceSpinner = null;
    private Spinner episodeSpinner = null;
    private Spinner daysSpinner = null;
    private LinearLayout onsetLayout = null;
    private TextView onsetText = null;
    // Date shown on onsetText; applyOnsetDate sends that text as the onset start. It is null until
    // setOnsetVisibility or setEvent assigns it, and clicking onsetText before then opens no
    // picker.
    private Calendar endCalendar = null;
    private DatePickerDialog.OnDateSetListener endDateListener = null;
    // Problem list for this code and its qualifiers. It is re-selected in the constructor,
    // setEvent, buildEvent, onDateSet and refreshProblems, and read by the status, episode and
    // GUID logic.
    private ProblemsEntry problemEntry = null;
    private AnnotationStoreViewModel viewModel = null;
    private List<ProblemsEntry> problemEntries = null;
    private TextView durationText = null;
    private TextView durationErrorText = null;
    // Display name of the episode status restored from a saved problem and handed to setupEpisodes
    // on later status selections to force that episode choice.
    private String localEpisodeStatus = null;
    private TextView recurrenceText = null;
    protected TextView onsetDateText = null;
    protected MaterialCheckBox onsetCheckBox = null;
    private TextView significanceErrorText = null;

    // Keyed by a generated view id per qualifier spinner. The value is true until that spinner's
    // first selection callback, so the selection made while restoring a saved value does not
    // trigger refreshProblems.
    HashMap<Integer, Boolean> spinnerTouched = new HashMap<>();

    // Preconditions: def is non-null and pos is a valid index into def.codes. Views are found once
    // here and kept in fields; the problem views stay null unless the problem branch below runs.
    public ProblemComponent(Context context, int pos, ComponentDefinition def, int cindex) {
        this.context = context;
        this.definition = def;
        this.position = pos;
        componentIndex = cindex;
        code = def.codes.get(pos);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A multi-select definition uses the check-list layout, which also shows the code term;
        // otherwise the plain item layout is used.
        if (definition != null && definition.multiSelect) {
            //Check list element layout
            view = inflater.inflate(R.layout.code_check_item, null);
        } else {
            //default element layout
            view = inflater.inflate(R.layout.code_item, null);
        }
        view.setBackground(null);
        TextView codeText;
        if (definition != null && definition.multiSelect) {
            codeText = view.findViewById(R.id.code_term);
            codeText.setText(code.term);
        }
        dateText = view.findViewById(R.id.event_date);
        dateText.setOnClickListener(this);

        // With a date prompt the date defaults to now. A picker already present under the
        // "DatePicker" tag is reconnected to this row when its componentInternalId equals
        // description + position, the same key onClick passes to newInstance, so its result still
        // reaches onDateSet.
        if (definition != null && definition.datePrompt) {
            dateText.setVisibility(View.VISIBLE);
            calendar = Calendar.getInstance();
            dateValue = DateTimeUtils.formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
            dateText.setText(DateFormatUtils.convertDateFormat(dateValue, "yyyy-MM-dd HH:mm:ss", "EEE, d MMM yyyy"));

            //Get hold of dialog and set listener
            Fragment dialogFragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(
                    "DatePicker");
            if (dialogFragment != null && dialogFragment instanceof DatePickerFragment) {
                DatePickerFragment datePickerFragment = (DatePickerFragment) dialogFragment;
                if (definition != null &&
                                datePickerFragment.componentInternalId
                                .equals((definition).description + position)) {
                    datePickerFragment.listener = this;
                }
            }
        }
        // Problem components without a date prompt still get a current date, because problem
        // filtering and buildEvent need dateValue.
        if (dateValue == null && ProblemFilters.ProblemQueries.isProblemComponent(definition)) {
            calendar = Calendar.getInstance();
            dateValue = DateTimeUtils.formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
        }

        // The numeric row is hidden unless the code is numeric; valueEdit is found either way
        // because isValid and buildEvent read it for numeric codes.
        valueEdit = view.findViewById(R.id.numeric_value);
        if (code.numeric) {
            ((LinearLayout) view.findViewById(R.id.numeric_value_layout)).setVisibility(View.VISIBLE);
            TextView unitsLabel = view.findViewById(R.id.numeric_units);
            unitsLabel.setText(code.units);
        }
        commentEdit = view.findViewById(R.id.associated_text);
        // The comment field starts with the definition's default text; setEvent later overwrites
        // it with the saved associated text.
        if (definition != null && definition.textPrompt) {
            ((LinearLayout) view.findViewById(R.id.associated_text_layout)).setVisibility(View.VISIBLE);
            commentEdit.setText((definition).defaultText);
        }
        titleText = view.findViewById(R.id.code_history);
        errorText = view.findViewById(R.id.numeric_value_error);
        // This instance's afterTextChanged enforces the comment length limit and updates
        // inputInvalid.
        commentEdit.addTextChangedListener(this);
        lengthText = view.findViewById(R.id.length_warning);
        //qualifiers
        qualifierContainer = view.findViewById(R.id.qualifier_container);

        // The view model is scoped to the "Template" pager fragment, so every row on that template
        // shares one problem store. Without a BaseDrawerActivity or that fragment it stays null
        // and the constructor selects no problems.
        if (context instanceof BaseDrawerActivity) {
            final FragmentManager fm = ((BaseDrawerActivity) context).getSupportFragmentManager();

            if (((TemplatePagerFragment) fm.findFragmentByTag("Template")) != null) {
                ViewModelProvider fragmentStateViewModelProvider = new ViewModelProvider((TemplatePagerFragment) fm.findFragmentByTag("Template"));
                viewModel = fragmentStateViewModelProvider.get(AnnotationStoreViewModel.class);
            }
        }

        //---------PROBLEMS section for single, non-numeric codes----------//
        if (!def.multiSelect && UserFeatureFlags.INSTANCE.isFeature23Enabled()) {

            if (def.codes != null && !def.codes.isEmpty() && pos >= 0 && !def.codes.get(pos).numeric) {

                problemDaysLabel = view.findViewById(R.id.problem_days_label);
                problemEpisodeLabel = view.findViewById(R.id.problem_episode_label);

                problemDetailsLayout = view.findViewById(R.id.problem_details_layout);
                statusSpinner = view.findViewById(R.id.problem_status_spinner);
                significanceSpinner = view.findViewById(R.id.problem_significance_spinner);
                episodeSpinner = view.findViewById(R.id.problem_episode_spinner);
                daysSpinner = view.findViewById(R.id.problem_days_spinner);
                // Adapters are built from the full enum arrays so that positions match the option
                // lists above. The episode adapter is not set here; setupEpisodes sets it once
                // problem entries and dates are known.
                statusSpinner.setAdapter(new ProblemStatusAdapter(context, ProblemStatusEnum.values()));
                significanceSpinner.setAdapter(new ProblemSignificanceAdapter(context, ProblemSignificanceEnum.values()));
                daysSpinner.setAdapter(new ProblemDaysAdapter(context, ProblemDaysEnum.values()));

                episodeLayout = view.findViewById(R.id.problem_episode_layout);
                durationLayout = view.findViewById(R.id.problem_duration_layout);
                endLayout = view.findViewById(R.id.problem_end_layout);
                onsetStartLabel = view.findViewById(R.id.problem_onset_start);
                onsetStartLabel.setOnClickListener(this);
                onsetEndLabel = view.findViewById(R.id.problem_onset_end);
                onsetEndLabel.setOnClickListener(this);

                //spinner click listener
                statusSpinner.setOnItemSelectedListener(this);
                significanceSpinner.setOnItemSelectedListener(this);
                episodeSpinner.setOnItemSelectedListener(this);
                daysSpinner.setOnItemSelectedListener(this);

                onsetLayout = view.findViewById(R.id.problem_onset_layout);
                onsetText = view.findViewById(R.id.problem_onset_text);
                durationText = view.findViewById(R.id.problem_duration_text);
                durationErrorText = view.findViewById(R.id.problem_duration_error);
                significanceErrorText = view.findViewById(R.id.problem_significance_error);
                recurrenceText = view.findViewById(R.id.problem_recurrence_text);
                onsetDateText = view.findViewById(R.id.problem_onset_date_text);
                onsetCheckBox = view.findViewById(R.id.problem_onset_check);
                onsetText.setOnClickListener(this);

                // Picker callbacks copy year, month and day into the matching calendar, keeping
                // its time of day, and refresh the label. They do nothing if that calendar is
                // still null.
                startDateListener = (view1, year, month, day) -> {
                    if (startCalendar != null) {
                        startCalendar.set(Calendar.YEAR, year);
                        startCalendar.set(Calendar.MONTH, month);
                        startCalendar.set(Calendar.DAY_OF_MONTH, day);
                        setOnsetStartText(startCalendar.getTime());
                    }
                };

                endDateListener = (view12, year, month, day) -> {
                    if (endCalendar != null) {
                        endCalendar.set(Calendar.YEAR, year);
                        endCalendar.set(Calendar.MONTH, month);
                        endCalendar.set(Calendar.DAY_OF_MONTH, day);
                        setOnsetEndText(endCalendar.getTime());
                    }
                };

                onsetLayout = view.findViewById(R.id.problem_onset_layout);

                // The qualifier container is still empty here, so collectQualifiers returns null
                // and the first selection is filtered by code and concept id alone.
                if (viewModel != null) {
                    Code code = def.codes.get(pos);
                    problemEntries = ProblemFilters.ProblemQueries.selectProblems(
                            code.code,
                            (ArrayList) collectQualifiers(),
                            viewModel.getOrLoadProblemEntries(),
                            code.snomedConceptId);
                }
            }
        }
    }

    //--------populate the UI with the event data----------//
    @SuppressWarnings({"ConstantConditions"})
    public void setEvent(EncounterEvent event) {
        // Restores the row from a saved event. The order matters: the date is restored before
        // qualifier rows are rebuilt, the problem list is selected from the saved qualifiers, and
        // then the spinners are set. endDate and endTime are assigned last, so any setupEpisodes
        // call in here still sees the previous endDate.
        if (definition != null && definition.textPrompt) {
            commentEdit.setText(event.associatedText);
        }
        // The numeric value is restored only when the whole codedEntry.numericValue.value chain is
        // present.
        if (code.numeric && event.codedEntry != null && event.codedEntry.numericValue != null
                && event.codedEntry.numericValue.value != null) {
            valueEdit.setText(event.codedEntry.numericValue.value);
        }
        // Date-prompt and problem rows both parse effectiveTime into calendar and show it as "EEE,
        // d MMM yyyy"; other rows keep their constructor state.
        if (definition != null && definition.datePrompt) {
            dateValue = event.effectiveTime;
            calendar = DateFormatUtils.parseDate(dateValue, "yyyy-MM-dd HH:mm:ss");
            dateText.setText(DateFormatUtils.convertDateFormat(dateValue
                    , "yyyy-MM-dd HH:mm:ss"
                    , "EEE, d MMM yyyy"));
        } else if (ProblemFilters.ProblemQueries.isProblemComponent(definition)) {
            dateValue = event.effectiveTime;
            calendar = DateFormatUtils.parseDate(dateValue, "yyyy-MM-dd HH:mm:ss");
            dateText.setText(DateFormatUtils.convertDateFormat(dateValue
                    , "yyyy-MM-dd HH:mm:ss"
                    , "EEE, d MMM yyyy"));
        }
        //qualifiers
        if (event.codedEntry != null && event.codedEntry.qualifierIdentifierValues != null
                 && UserFeatureFlags.INSTANCE.isAnnotationImageDownloadEnabled()) {

            for (NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue qualifierIdentifierValue : event.codedEntry.qualifierIdentifierValues) {

                if (qualifierIdentifierValue != null && qualifierIdentifierValue.getDataType() != null) {

                    if (qualifierIdentifierValue.getDataType().equals("Text")) {

                        final String qualifierName = qualifierIdentifierValue.getIdentifier();
                        String qualifierValue = qualifierIdentifierValue.getValue();

                        View qualifierLayout = LayoutInflater.from(context).inflate(R.layout.qualifier_text_item, (ViewGroup) view, false);
                        qualifierContainer.addView(qualifierLayout);

                        TextView textviewQualifierName = qualifierLayout.findViewById(R.id.qualifier_text_name);
                        textviewQualifierName.setText(qualifierName);

                        TextView textviewQualifierValue = qualifierLayout.findViewById(R.id.qualifier_text_value);
                        textviewQualifierValue.setText(qualifierValue);

                        //watch change
                        TextView charsErrorText = qualifierLayout.findViewById(R.id.length_warning);
                        // Text qualifiers get the text length limit, and their edits re-run
                        // problem selection.
                        watchTextLength(context, charsErrorText, textviewQualifierValue, false);
                        watchOnsetText(textviewQualifierValue);

                        ImageView buttonRemove = qualifierLayout.findViewById(R.id.qualifier_text_remove);
                        buttonRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The remove button's parent is the qualifier row itself; after
                                // removal the problem list is re-selected without that qualifier.
                                qualifierContainer.removeView((View) v.getParent());
                                refreshProblems();
                            }
                        });

                    } else  if (qualifierIdentifierValue.getDataType().equals("Integer")||qualifierIdentifierValue.getDataType().equals("Numeric")) {

                        final String qualifierName = qualifierIdentifierValue.getIdentifier();
                        String qualifierValue = qualifierIdentifierValue.getValue();

                        View qualifierLayout = LayoutInflater.from(context).inflate(R.layout.qualifier_numeric_item, (ViewGroup) view, false);
                        qualifierContainer.addView(qualifierLayout);

                        TextView textviewQualifierName = qualifierLayout.findViewById(R.id.qualifier_numeric_name);
                        textviewQualifierName.setText(qualifierName);

                        TextView textviewQualifierValue = qualifierLayout.findViewById(R.id.qualifier_numeric_value);
                        textviewQualifierValue.setText(qualifierValue);

                        //watch change
                        TextView charsErrorText = qualifierLayout.findViewById(R.id.length_warning);
                        // Numeric qualifiers use the numeric length limit.
                        watchTextLength(context, charsErrorText, textviewQualifierValue, true);
                        watchOnsetText(textviewQualifierValue);

                        ImageView buttonRemove = qualifierLayout.findViewById(R.id.qualifier_numeric_remove);
                        buttonRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                qualifierContainer.removeView((View) v.getParent());
                                refreshProblems();
                            }
                        });

                    } else if (qualifierIdentifierValue.getDataType().equals("DateTime")) {

                        final String qualifierName = qualifierIdentifierValue.getIdentifier();
                        String qualifierValue = qualifierIdentifierValue.getValue();

                        //Date time
                        View qualifierLayout = LayoutInflater.from(context).inflate(R.layout.qualifier_date_item, (ViewGroup) view, false);
                        qualifierContainer.addView(qualifierLayout);

                        TextView textviewQualifierName = qualifierLayout.findViewById(R.id.qualifier_date_name);
                        textviewQualifierName.setText(qualifierName);

                        TextView textviewQualifierValue = qualifierLayout.findViewById(R.id.qualifier_date_value);
                        textviewQualifierValue.setText(qualifierValue);

                        final ImageView buttonRemove = qualifierLayout.findViewById(R.id.qualifier_date_remove);
                        buttonRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                qualifierContainer.removeView((View) v.getParent());
                                refreshProblems();
                            }
                        });

                        // Walks the container, and for each date row found it sets the same click
                        // listener on this new row's value view. A later call replaces an earlier
                        // one, so the view ends up with a single listener.
                        int numberOfParents = qualifierContainer.getChildCount();
                        for (int i = 0; i < numberOfParents; i++) {
                            LinearLayout currentParent = (LinearLayout) qualifierContainer.getChildAt(i);
                            if (currentParent.getId() == R.id.qualifier_date_layout) {

                                final TextView textviewQualifierValueFinal = textviewQualifierValue;
                                textviewQualifierValueFinal.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The picker opens on today's date rather than the stored
                                        // value.
                                        Calendar c = Calendar.getInstance();
                                        int mYear = c.get(Calendar.YEAR);
                                        int mMonth = c.get(Calendar.MONTH);
                                        int mDay = c.get(Calendar.DAY_OF_MONTH);

                                        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                                                new DatePickerDialog.OnDateSetListener() {

                                                    @Override
                                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {


                                                        // monthOfYear is zero-based, so day 5 with month
                                                        // index 2 becomes "5-3-" plus the year, which is
                                                        // then reformatted to "dd-MMM-yyyy".
                                                        String selectedDate = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;

                                                        textviewQualifierValueFinal.setText(DateTimeUtils.reformatDate(selectedDate, "dd-MM-yyyy", "dd-MMM-yyyy"));
                                                        refreshProblems();
                                                    }
                                                }, mYear, mMonth, mDay);
                                        datePickerDialog.show();
                                    }
                                });
                            }
                        }

                    } else if (qualifierIdentifierValue.getDataType().equals("Spinner") && code != null && code.qualifiers != null && code.qualifiers.coded != null) {

                        for (Coded coded : code.qualifiers.coded) {

                            if (coded.codeDefinition != null && coded.codeDefinition.code != null && coded.codeDefinition.code.equals(qualifierIdentifierValue.getIdentifier())) {

                                final String qualifierName = coded.codeDefinition.term;
                                String qualifierValue = qualifierIdentifierValue.getValue();
                                List<QualifierItems> qualifierList = coded.items;

                                // holds only an id that tracks the first selection of this spinner
                                final View view = new View(context);
                                view.setId(View.generateViewId());
                                spinnerTouched.put(view.getId(), true);

                                //set spinner
                                View qualifierLayout = LayoutInflater.from(context).inflate(R.layout.qualifier_spinner_item, (ViewGroup) this.view, false);
                                qualifierContainer.addView(qualifierLayout);

                                final Spinner spinner ;
                                spinner = qualifierLayout.findViewById(R.id.qualifier_spinner);

                                ImageView buttonRemove = qualifierLayout.findViewById(R.id.qualifier_spinner_remove);
                                buttonRemove.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        qualifierContainer.removeView((View) v.getParent());
                                        refreshProblems();
                                    }
                                });

                                TextView textviewQualifierName = qualifierLayout.findViewById(R.id.qualifier_spinner_name);
                                textviewQualifierName.setText(qualifierName);

                                Context dropdownContext = context;
                                List<QualifierItems> itemList = qualifierList;

                                //set empty item if list not empty
                                if (itemList != null && itemList.size() > 0) {

                                    // A blank item (term " ", empty code) is inserted at index 0.
                                    // itemList is coded.items itself, so the insert persists on
                                    // the code definition, and the check on the first term stops a
                                    // second insert on a later restore.
                                    if (!(itemList.get(0).term.equals(" "))) {

                                        //add a default item ( empty option)
                                        QualifierItems emptyQualifierItem = new QualifierItems();
                                        emptyQualifierItem.displayText = "";
                                        emptyQualifierItem.code = "";
                                        emptyQualifierItem.term = " ";
                                        itemList.add(0, emptyQualifierItem);
                                    }
                                }

                                // The adapter wraps coded.items, which now starts with the blank
                                // item.
                                final QualifierSpinnerAdapter adapter = new QualifierSpinnerAdapter(dropdownContext, coded.items, coded.codeDefinition);

                                spinner.setAdapter(adapter);

                                //Set pre-selected
                                if (qualifierValue != null) {

                                    QualifierItems selectedItem = findQualifierItem(qualifierList, qualifierValue);
                                    spinner.setSelection(adapter.getPosition(selectedItem));
                                }

                                // The first callback finds true in spinnerTouched and skips the
                                // refresh, then flips the flag. Later user choices re-run problem
                                // selection.
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View selectedView, int i, long l) {

                                        if (spinnerTouched.get(view.getId()) == null || !spinnerTouched.get(view.getId())) {

                                            refreshProblems();
                                        }
                                        spinnerTouched.put(view.getId(), false);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                        /*Empty*/
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        //------------PROBLEMS section event----------------//
        if (definition != null && !definition.multiSelect) {

            if (UserFeatureFlags.INSTANCE.isFeature23Enabled() && ProblemFilters.ProblemQueries.isProblemComponent(definition)
                    && event.codedEntry != null && !event.codedEntry.numeric) {

                problemDetailsLayout.setVisibility(View.VISIBLE);

                // Selection uses the saved qualifiers rather than the rebuilt rows, and
                // setupEpisodes still sees the earlier localEpisodeStatus (null the first time),
                // because the field is assigned from the problem only afterwards.
                problemEntries = ProblemFilters.ProblemQueries.selectProblems(code.code, (ArrayList) event.codedEntry.qualifierIdentifierValues, viewModel.getOrLoadProblemEntries(), code.snomedConceptId);
                setupEpisodes(context, problemEntries, dateValue, endDate, localEpisodeStatus);

                NewConsultationPostBody.Pages.Sections.SectionEvent.Problem problem = event.codedEntry.problemInfo;

                if (problem != null) {

                    localEpisodeStatus = problem.getLocalEpisodeStatus();

                    // Spinner positions come from enum ordinals, which match the adapter order set
                    // in the constructor.
                    int statusPos = ProblemStatusEnum.Companion.fromApiLabel(problem.getProblemStatus()).ordinal();
                    statusSpinner.setSelection(statusPos);
                    significanceSpinner.setSelection(ProblemSignificanceEnum.Companion.fromApiLabel(problem.getSignificance()).ordinal());
                    // Any status other than the last position shows the episode row and hides the
                    // end row; the last position does the reverse and restores the onset end into
                    // startCalendar.
                    if (statusPos != statusOptions.size()-1) {

                          endLayout.setVisibility(View.GONE);
                          episodeLayout.setVisibility(View.VISIBLE);
                          // indexOf gives -1 when the saved episode is not among the choices
                          // setupEpisodes offered; the selection is then left as setupEpisodes
                          // chose it.
                          int episodePos = episodeOptions.indexOf(ProblemEpisodeEnum.Companion.fromDisplayName(problem.getLocalEpisodeStatus()));
                          if (episodePos>=0) {
                              episodeSpinner.setSelection(episodePos);
                          }

                          // For a new episode with flag2 set, the checkbox is ticked again and
                          // startCalendar and its label are restored from the saved onset end.
                          if (episodePos >= 0 && episodeOptions.get(episodePos).getDisplayName().equals(NEW_EPISODE.getDisplayName())) {
                              if (event.codedEntry.flag2 != null && event.codedEntry.flag2) {
                                  onsetCheckBox.setChecked(true);
                                  setOnsetFromString(problem.getOnsetEndDateTime());
                              }
                          }
                          // flag1 records whether the duration was custom. With flag1 null, the
                          // choice is inferred from the duration value; with true, the custom
                          // entry is shown and a positive duration is restored as text; with
                          // false, the preset for that value is selected.
                          if (event.codedEntry.flag1 == null) {
                              if (ProblemDaysEnum.Companion.fromApiLabel(problem.getDurationDays()).getDisplayName() == CUSTOM.getDisplayName()) {

                                  daysSpinner.setSelection(CUSTOM.ordinal());
                                  durationText.setText(problem.getDurationDays().toString());
                              } else {
                                  daysSpinner.setSelection(ProblemDaysEnum.Companion.fromApiLabel(problem.getDurationDays()).ordinal());
                              }
                          } else if (event.codedEntry.flag1) {
                              daysSpinner.setSelection(CUSTOM.ordinal());
                              if (problem.getDurationDays() != null && problem.getDurationDays() > 0) {
                                  durationText.setText(problem.getDurationDays().toString());
                              }
                          } else {
                              daysSpinner.setSelection(ProblemDaysEnum.Companion.fromApiLabel(problem.getDurationDays()).ordinal());
                          }
                       } else {
                          setOnsetFromString(problem.getOnsetEndDateTime());
                          endLayout.setVisibility(View.VISIBLE);
                          episodeLayout.setVisibility(View.GONE);
                       }

                    // The onset start falls back to the event date. Either way it is placed in
                    // endCalendar and shown on onsetText, which buildEvent sends back as the onset
                    // start.
                    String startDate = null;
                    if (problem.getOnsetStartDateTime() != null) {

                        startDate = problem.getOnsetStartDateTime();
                    } else {

                        startDate = dateValue;
                    }

                    if (startDate != null) {


                        Calendar startCal = DateFormatUtils.parseDate(startDate, "yyyy-MM-dd HH:mm:ss");
                        if (startCal != null) {

                            endCalendar = startCal;
                            setOnsetEndText(startCal.getTime());

                        }
                    }
                }

                // The return skips the hide branch below, so endDate and endTime are assigned here
                // as well.
                endDate = event.text9;
                endTime = event.text11;
                return;
            }

            // The panel exists only when the constructor's problem branch ran, hence the null
            // check.
            if (problemDetailsLayout != null) {

                problemDetailsLayout.setVisibility(View.GONE);
            }
        }

        endDate = event.text9;
        endTime = event.text11;
    }

    // Accessors for the comment field; getAssociatedText returns its text even when the text
    // prompt is hidden.
    public String getAssociatedText() {
        return commentEdit.getText().toString();
    }

    public void setAssociatedText(String text) {
        commentEdit.setText(text);
    }

    // Builds a fresh event from the current UI state; the row's own fields are not reset. It
    // clears the numeric error indicator first, and requireComment can show it again.
    public EncounterEvent buildEvent() {
        errorText.setVisibility(View.GONE);
        EncounterEvent event = new EncounterEvent();
        if (definition != null && definition.textPrompt) {
            event.associatedText = commentEdit.getText().toString();
        }

        // Problem rows without a date prompt still send their date, provided one was set.
        if (definition != null && definition.datePrompt) {
            event.effectiveTime = dateValue;
        } else if (dateValue != null && ProblemFilters.ProblemQueries.isProblemComponent(definition)) {
            event.effectiveTime = dateValue;
        }

        CodedEntry codedEntry = new CodedEntry();
        codedEntry.code = code.code;
        codedEntry.term = code.term;
        codedEntry.numeric = code.numeric;
        // The problem flag is set from the definition alone, so a numeric code in a problem
        // component is still marked as a problem.
        codedEntry.problem = ProblemFilters.ProblemQueries.isProblemComponent(definition);

        if (code.numeric) {
            CodedEntry.NumericValue numericValue = new CodedEntry.NumericValue(valueEdit.getText().toString(), code.units);
            codedEntry.numericValue = numericValue;
        }
        if (UserFeatureFlags.INSTANCE.isFeature11Enabled() && code.snomedConceptId != null) {

            codedEntry.snomedConceptId = code.snomedConceptId;
        }

        // With this flag off, the qualifier rows are not sent at all.
        if (UserFeatureFlags.INSTANCE.isAnnotationImageDownloadEnabled()) {

            codedEntry.qualifierIdentifierValues = collectQualifiers();
        }

        //-----------PROBLEMS-----------------------//
        NewConsultationPostBody.Pages.Sections.SectionEvent.Problem problem =
                new NewConsultationPostBody.Pages.Sections.SectionEvent.Problem();

        if (UserFeatureFlags.INSTANCE.isFeature23Enabled() &&
                ProblemFilters.ProblemQueries.isProblemComponent(definition) &&
                !definition.multiSelect &&
                !codedEntry.numeric) {

            // The section code must be numeric text, or Long.valueOf throws NumberFormatException.
            // A null section code skips all problem fields.
            String sectionCodeId = definition != null ? definition.consultationSection.getCode() : null;

            if (sectionCodeId != null) {

                problem.setCodeId(Long.valueOf(sectionCodeId));
                // The active entry is found in problemEntries as they stood before the
                // re-selection further down, and the GUID logic keeps using this value.
                ProblemsEntry activeProblemEntry = ProblemFilters.ProblemQueries.findActive(problemEntries, dateValue, endDate);

                int statusItem = statusSpinner.getSelectedItemPosition();
                if (statusItem >= 0) {
                    problem.setProblemStatus(statusOptions.get(statusItem).getApiLabel());
                }

                // The last status position gets an onset end instead of an episode. Other statuses
                // get episode labels and a possible onset start.
                if (statusItem == statusOptions.size()-1) {
                    applyOnsetEnd(problem, activeProblemEntry);
                }

                if (statusItem != statusOptions.size()-1) {
                    int episodeItem = episodeSpinner.getSelectedItemPosition();
                    if (episodeItem >= 0) {
                        ProblemEpisodeEnum selectedEpisode = episodeOptions.get(episodeItem);
                        problem.setEpisodeStatus(selectedEpisode.getApiPostLabel());
                        problem.setLocalEpisodeStatus(selectedEpisode.getDisplayName());
                        applyOnsetDate(problem);
                    }
                }
                int significanceItem = significanceSpinner.getSelectedItemPosition();
                if (significanceItem >= 0) {
                    problem.setSignificance(significanceOptions.get(significanceItem).getApiLabel());
                }
                // A custom duration is parsed from durationText, for example "30" becomes 30 days,
                // and flag1 is set to true. A preset stores its API label with flag1 false. The
                // last status clears the duration.
                if (statusItem!= statusOptions.size()-1) {
                    int daysItem = daysSpinner.getSelectedItemPosition();
                    if (daysItem >= 0) {

                        if (daysOptions.get(daysItem).getDisplayName() == CUSTOM.getDisplayName()) {
                            CharSequence durationString = durationText.getText();
                            if (durationString != null && durationString.length() > 0 && !durationString.equals("null")) {
                                problem.setDurationDays(Integer.valueOf(durationString.toString()));
                            }
                            codedEntry.flag1 = true;
                        } else {
                            codedEntry.flag1 = false;
                            problem.setDurationDays(daysOptions.get(daysItem).getApiLabel());
                        }

                    }
                } else {

                    problem.setDurationDays(null);
                }

                // Re-selects with the qualifiers currently in the rows, so the GUID lookups below
                // see edits made since the last refresh.
                if (viewModel != null) {

                    problemEntries = ProblemFilters.ProblemQueries.selectProblems(code.code,
                            (ArrayList) collectQualifiers(),
                            viewModel.getOrLoadProblemEntries(),
                            code.snomedConceptId);
                }

                ProblemFilters.ProblemQueries.findFirstDatedBefore(problemEntries, dateValue);

                // A ticked onset checkbox marks flag2 and adds the onset end through
                // applyOnsetEnd, the same path the last status uses.
                if (onsetCheckBox.isChecked()) {

                    codedEntry.flag2 = true;
                    applyOnsetEnd(problem, activeProblemEntry);
                }
                applyOnsetDate(problem);

                //Guid
                //look for active at this date
                ProblemsEntry activeAtProblemEntry = ProblemFilters.ProblemQueries.findActiveAt(problemEntries, dateValue);
                String problemGuid = null;
                String candidateGuid = null;

                if (endDate == null && statusSpinner.getSelectedItem() == PAST_ENDED_PROBLEM && activeAtProblemEntry != null) {

                    candidateGuid = activeAtProblemEntry.problemGuid;
                }

                // For a new episode, the entry active at the date becomes the candidate only when
                // an active entry also exists and its GUID differs from endDate.
                if (episodeSpinner.getSelectedItem() == NEW_EPISODE) {

                    if (activeProblemEntry != null && activeAtProblemEntry != null &&
                            !Objects.equals(activeAtProblemEntry.problemGuid, endDate)) {

                        candidateGuid = activeAtProblemEntry.problemGuid;
                    }
                } else if (episodeSpinner.getSelectedItem() == REVIEW || episodeSpinner.getSelectedItem() == FLARE_UP) {

                    // Review and flare-up with no active entry fall back to a past entry, accepted
                    // only if the event date is after that entry's onset date (parsed as
                    // "dd-MMM-yyyy").
                    if (activeProblemEntry == null) {

                        ProblemsEntry ProblemsEntry = ProblemFilters.ProblemQueries.findPast(problemEntries, dateValue, endDate);

                        if (ProblemsEntry != null) {

                            Calendar activeCalendar = DateFormatUtils.parseDate(dateValue, "yyyy-MM-dd HH:mm:ss");
                            if (activeCalendar != null) {

                                String start = ProblemsEntry.onsetDate;
                                Date endEventDate = DateTimeUtils.parseDateLondon(start, "dd-MMM-yyyy");
                                if (activeCalendar.getTime().after(endEventDate)) {
                                    candidateGuid = ProblemsEntry.problemGuid;
                                }
                            }
                        }
                    }
                }

                // With an endDate, review and flare-up prefer the entry from findExcluding and
                // fall back to the candidate; other episodes use the candidate as it is.
                if (endDate != null) {

                    if (statusSpinner.getSelectedItem() != PAST_ENDED_PROBLEM) {
                        if (episodeSpinner.getSelectedItem() == REVIEW ||
                                episodeSpinner.getSelectedItem() == FLARE_UP) {

                            ProblemsEntry excEntry = ProblemFilters.ProblemQueries.findExcluding(problemEntries, dateValue, endDate);

                            problemGuid = (excEntry != null) ? excEntry.problemGuid : candidateGuid;
                        } else {

                            problemGuid = candidateGuid;
                        }
                    }
                } else if (statusSpinner.getSelectedItem() != PAST_ENDED_PROBLEM) {
                    if (episodeSpinner.getSelectedItem() == REVIEW ||
                            episodeSpinner.getSelectedItem() == FLARE_UP) {

                        problemGuid = (activeProblemEntry != null) ? activeProblemEntry.problemGuid : candidateGuid;
                    }
                }

                problem.setProblemGuid(problemGuid);
            }
        }

        codedEntry.problemInfo = problem;

        event.codedEntry = codedEntry;

        // Section and template metadata are copied from the definition. The section parent is set
        // when isFeature17Enabled is off or the definition has a default.
        if (definition != null) {
            event.consultationSection = definition.consultationSection;
            if (!UserFeatureFlags.INSTANCE.isFeature17Enabled() || (definition).hasDefault)
                event.setSectionParent(definition.code, definition.term, definition.sectionParentText);

            // A component GUID is sent with an occurrence of 1.
            if (!TextUtils.isEmpty((definition).componentGuid)) {
                event.templateComponentGuid = (definition).componentGuid;
                event.templateComponentOccurrence = 1;
            }

            // Under this flag the definition's attributes are carried in the event's generic flag
            // and text slots; text9 and text11 hold endDate and endTime.
            if (UserFeatureFlags.INSTANCE.isFeature23Enabled()) {
                event.flag = (definition).hasDefault;
                event.text1 = (definition).helpText;
                event.text2 = (definition).altText;
                event.text3 = (definition).placeholder;
                event.flag2 = (definition).readOnly;
                event.text4 = (definition).minValue;
                event.text5 = (definition).maxValue;
                event.text6 = (definition).label;
                event.text7 = (definition).groupName;
                event.text8 = (definition).term;
            }

            event.text11 = endTime;
            event.text9 = endDate;
        }

        return event;
    }

    // Shows the first history value that matches this code, either by a non-empty SNOMED concept
    // id or by equal code text. The title is left as it is when nothing matches or the list is
    // null.
    public void watchDateList(List<CodeHistoryValue> list) {

        if (list != null) {

            for (CodeHistoryValue codeHistoryValue : list) {

                if ((!TextUtils.isEmpty(codeHistoryValue.snomedConceptId)
                        && codeHistoryValue.snomedConceptId.equals(code.snomedConceptId))
                        || codeHistoryValue.code.equals(code.code)) {

                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(ViewUtils.formatCodeHistory(codeHistoryValue));
                    return;
                }
            }
        }
    }

    // A numeric code with an empty value is invalid. Otherwise the result is the last length check
    // from any watched field.
    public boolean isValid() {
        if (code.numeric && valueEdit.getText().toString().length() <= 0) {
            return false;
        }
        return !inputInvalid;
    }

    // Checks the problem panel, shaking and focusing the first failing field and returning false.
    // A custom duration must be present and between 1 and 10000 days: "0" and "10001" fail,
    // "10000" passes. The check is skipped for the ended status. Significance fails when the first
    // position holds the EMPTY option. Non-problem rows return true.
    public Boolean validateInput() {

        if (!code.numeric && ProblemFilters.ProblemQueries.isProblemComponent(definition)
                && UserFeatureFlags.INSTANCE.isFeature23Enabled()) {

            Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);

            Integer statusItem = statusSpinner.getSelectedItemPosition();
            if (statusItem != null &&
                    !statusOptions.get(statusItem).getDisplayName().equals(PAST_ENDED_PROBLEM.getDisplayName())) {

                int daysItem = daysSpinner.getSelectedItemPosition();
                if (daysItem >= 0) {

                    if (daysOptions.get(daysItem).getDisplayName() == CUSTOM.getDisplayName()) {

                        CharSequence durationString = durationText.getText();

                        if (durationString.toString().isEmpty()) {

                            durationErrorText.setVisibility(View.VISIBLE);
                            durationErrorText.setText(AppUtils.instance.getStringResource(R.string.duration_required));

                            durationText.requestFocus();
                            durationText.startAnimation(shakeAnimation);
                            durationErrorText.startAnimation(shakeAnimation);

                            return false;
                        }

                        if(!durationString.toString().isEmpty() ) {

                            if (Integer.valueOf(durationString.toString()) == 0 || Integer.valueOf(durationString.toString()) > 10000) {

                                durationText.requestFocus();
                                durationText.startAnimation(shakeAnimation);

                                durationErrorText.setVisibility(View.VISIBLE);
                                durationErrorText.setText(AppUtils.instance.getStringResource(R.string.duration_out_of_range));
                                durationErrorText.startAnimation(shakeAnimation);

                                return false;
                            }
                        }
                    }
                }
            }

            Integer selectedItem = significanceSpinner.getSelectedItemPosition();
            if (selectedItem != null && selectedItem == 0 &&
                    significanceOptions.get(selectedItem).getDisplayName().equals(ProblemSignificanceEnum.EMPTY.getDisplayName())) {

                    significanceErrorText.setVisibility(View.VISIBLE);
                    significanceErrorText.setText(AppUtils.instance.getStringResource(R.string.significance_required));
                    significanceErrorText.startAnimation(shakeAnimation);
                    significanceSpinner.startAnimation(shakeAnimation);
                    significanceSpinner.requestFocus();

                    return false;
            }
        }
        return true;
    }

    // Shows the numeric error and requests focus when a numeric code has no value; other rows are
    // left as they are.
    public void requireComment() {
        if (code.numeric && valueEdit.getText().toString().length() == 0) {
            view.requestFocus();
            errorText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Routes clicks from the event date and the two onset labels. The keyboard is hidden
        // first, so it does not cover the dialog.
        ViewUtils.hideKeyboard(view, context);
        // The fragment key description + position matches the constructor's reconnection check, so
        // the picker's result still reaches this row after it is shown again.
        if (view.getId() == R.id.event_date) {
            Calendar pastCalendar = null;
            Calendar futureCalendar = Calendar.getInstance();
            DatePickerFragment datePickerFragment =
                    DatePickerFragment.newInstance(definition.description + position, componentIndex
                            , calendar, pastCalendar, futureCalendar);
            datePickerFragment.listener = this;
            datePickerFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "DatePicker");
        } else if (view.getId() == R.id.problem_onset_start) {

            // The onset start picker creates its calendar on first use; the onset text picker has
            // no such default and opens only once endCalendar exists.
            if (startCalendar == null) {
                startCalendar = Calendar.getInstance();
            }
            showDatePicker(startCalendar, this.context, this.startDateListener);
        } else if (view.getId() == R.id.problem_onset_text) {

            showDatePicker(endCalendar, this.context, this.endDateListener);
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Only the date part changes; the calendar keeps its previous time of day. The label uses
        // a UK locale, while dateValue keeps the machine format.
        calendar.set(year, month, day);
        dateValue = DateTimeUtils.formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
        dateText.setText(new SimpleDateFormat("EEE, d MMM yyyy", Locale.UK).format(calendar.getTime()));
        //Reload the problem episodes for the new date
        if (UserFeatureFlags.INSTANCE.isFeature23Enabled() &&
                ProblemFilters.ProblemQueries.isProblemComponent(definition)) {

            // Episodes are rebuilt with a null episode status, so the choice is derived again from
            // the entries around the new date, but only while the panel is visible and a view
            // model exists.
            if (problemDetailsLayout != null &&
                    problemDetailsLayout.getVisibility() == View.VISIBLE &&
                    viewModel != null && definition != null && definition.codes != null) {

                problemEntries = ProblemFilters.ProblemQueries.selectProblems(definition.codes.get(position).code, (ArrayList) collectQualifiers(), viewModel.getOrLoadProblemEntries(), definition.codes.get(position).snomedConceptId);
                setupEpisodes(context, problemEntries, dateValue, endDate, null);
            }
        }
    }

    @SuppressWarnings({"WeakerAccess"})
    @Override
    public void afterTextChanged(Editable editable) {
        // A user with dynamic templates enabled in the org config gets the GP limit; others get
        // the portal limit. Reaching the limit already counts: with a limit of N, the Nth
        // character shows the warning.
        int lengthLimitGp = context.getResources().getInteger(R.integer.max_text_length_gp);
        int lengthLimitPortal = context.getResources().getInteger(R.integer.max_text_length);

        User currentUser = UserSessionCache.INSTANCE.getUser();
        if (currentUser != null &&
                UserSessionCache.INSTANCE.getUser().orgConfig != null
                && UserSessionCache.INSTANCE.getUser().orgConfig.getDynamicTemplateEnabled()) {

            setLengthIndicator(editable.length() >= lengthLimitGp);

        } else {

            setLengthIndicator(editable.length() >= lengthLimitPortal);
        }
    }

    // Shows or hides the length warning and records the state in inputInvalid for isValid.
    private void setLengthIndicator(boolean show) {
        if (show) {
            lengthText.setVisibility(View.VISIBLE);
            inputInvalid = true;
        } else {
            lengthText.setVisibility(View.GONE);
            inputInvalid = false;
        }
    }

    @SuppressWarnings({"WeakerAccess"})
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        /*Empty*/
    }

    @SuppressWarnings({"WeakerAccess"})
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        /*Empty*/
    }

    // Rebuilds qualifier values from the rows in display order, identified by root layout id. It
    // returns null when there are no rows, and otherwise a list that may be empty, because rows
    // with an empty name or value are skipped; the blank spinner item has an empty code and is
    // skipped that way.
    private List<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue> collectQualifiers() {
        int qualifierCount = qualifierContainer.getChildCount();
        List<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue> qualifierIdentifierValues = null;
        if (qualifierCount > 0) {
            qualifierIdentifierValues = new ArrayList<>();
            for (int i = 0; i < qualifierCount; i++) {
                View currentParent = qualifierContainer.getChildAt(i);
                if (currentParent.getId() == R.id.qualifier_text_layout) { //text
                    TextView textViewQualifierName = currentParent.findViewById(R.id.qualifier_text_name);
                    EditText textViewQualifierValue = currentParent.findViewById(R.id.qualifier_text_value);
                    String qualifierName = textViewQualifierName.getText().toString();
                    String qualifierValue = textViewQualifierValue.getText().toString();
                    if (!TextUtils.isEmpty(qualifierName)
                            && !TextUtils.isEmpty(qualifierValue)) {
                        NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue qualifierIdentifierValue =
                                new NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue();
                        qualifierIdentifierValue.setIdentifier(qualifierName);
                        qualifierIdentifierValue.setValue(qualifierValue);
                        qualifierIdentifierValue.setDataType("Text");
                        qualifierIdentifierValues.add(qualifierIdentifierValue);
                    }
                } else if (currentParent.getId() == R.id.qualifier_numeric_layout) { // numeric
                    TextView textViewQualifierName = currentParent.findViewById(R.id.qualifier_numeric_name);
                    EditText textViewQualifierValue = currentParent.findViewById(R.id.qualifier_numeric_value);
                    String qualifierName = textViewQualifierName.getText().toString();
                    String qualifierValue = textViewQualifierValue.getText().toString();
                    if (!TextUtils.isEmpty(qualifierName)
                            && !TextUtils.isEmpty(qualifierValue)) {
                        NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue qualifierIdentifierValue =
                                new NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue();
                        qualifierIdentifierValue.setIdentifier(qualifierName);
                        qualifierIdentifierValue.setValue(qualifierValue);
                        // Numeric rows are posted as "Integer", whichever numeric type they were
                        // loaded as.
                        qualifierIdentifierValue.setDataType("Integer");
                        qualifierIdentifierValues.add(qualifierIdentifierValue);
                    }

                } else if (currentParent.getId() == R.id.qualifier_date_layout) { //time
                    TextView textViewQualifierName = currentParent.findViewById(R.id.qualifier_date_name);
                    EmisTextView textViewQualifierValue = currentParent.findViewById(R.id.qualifier_date_value);
                    String qualifierName = textViewQualifierName.getText().toString();
                    String qualifierValue = textViewQualifierValue.getText().toString();
                    if (!TextUtils.isEmpty(qualifierName)
                            && !TextUtils.isEmpty(qualifierValue)) {
                        NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue qualifierIdentifierValue =
                                new NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue();
                        qualifierIdentifierValue.setIdentifier(qualifierName);
                        qualifierIdentifierValue.setValue(qualifierValue);
                        qualifierIdentifierValue.setDataType("DateTime");
                        qualifierIdentifierValues.add(qualifierIdentifierValue);
                    }

                } else if (currentParent.getId() == R.id.qualifier_spinner_layout) { //spinner

                    final AppCompatSpinner spinner = currentParent.findViewById(R.id.qualifier_spinner);
                    QualifierItems item = (QualifierItems) spinner.getSelectedItem();

                    // Spinner qualifiers post the chosen item's display text as the identifier and
                    // its code as the value.
                    String qualifierName = item.displayText;
                    String qualifierValue = item.code;

                    if (!TextUtils.isEmpty(qualifierName)
                            && !TextUtils.isEmpty(qualifierValue)) {
                        NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue qualifierIdentifierValue =
                                new NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue();
                        qualifierIdentifierValue.setIdentifier(qualifierName);
                        qualifierIdentifierValue.setValue(qualifierValue);
                        qualifierIdentifierValue.setDataType("Spinner");
                        qualifierIdentifierValues.add(qualifierIdentifierValue);
                    }
                }
            }
        }
        return qualifierIdentifierValues;
    }

    // Returns the first item whose code equals the value, or null.
    private static QualifierItems findQualifierItem(List<QualifierItems> qualifierList, String value) {
        for (QualifierItems item : qualifierList) {
            if (item.code.equals(value)) {
                return item;
            }
        }
        return null;
    }

    // Length check for a qualifier field, using the numeric or text limit. It writes the shared
    // inputInvalid, so clearing one field's warning also clears the flag set by another field.
    private void watchTextLength(final Context context, final View warningIndicator, View textView, final Boolean isNumeric) {

        ((TextView) textView).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                /*Empty*/
            }

            @Override
            public void afterTextChanged(Editable s) {

                int lengthLimit;
                if (isNumeric) {

                    lengthLimit = context.getResources().getInteger(R.integer.max_qualifier_numeric_length);
                } else {

                    lengthLimit = context.getResources().getInteger(R.integer.max_qualifier_text_length);
                }
                if (s.length() >= lengthLimit) {

                    warningIndicator.setVisibility(View.VISIBLE);
                    inputInvalid = true;
                } else {  //hide the warning again
                    warningIndicator.setVisibility(View.GONE);
                    inputInvalid = false;
                }
            }
        });
    }

    // Both labels use "dd-MMM-yyyy"; applyOnsetDate parses onsetText back with that same pattern.
    private void setOnsetStartText(Date date)
    {
        onsetStartLabel.setText(DateTimeUtils.formatDate(date, "dd-MMM-yyyy"));
    }

    private void setOnsetEndText(Date date)
    {
        onsetText.setText(DateTimeUtils.formatDate(date, "dd-MMM-yyyy"));
    }

    // Shows startCalendar, created as now if missing, in "dd-MMM-yyyy" by formatting it to the
    // machine format and converting.
    private void setDateText(TextView text) {
        if (startCalendar == null) {
            startCalendar = Calendar.getInstance();
        }
        String date = DateTimeUtils.formatDate(startCalendar.getTime(), "yyyy-MM-dd HH:mm:ss");
        text.setText(DateFormatUtils.convertDateFormat(date, "yyyy-MM-dd HH:mm:ss",
                "dd-MMM-yyyy"));
    }

    // Dispatches on the adapter type, because one listener serves all four problem spinners. The
    // status branch compares item ids with enum ordinals, so it relies on the status adapter's ids
    // matching positions.
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getAdapter() instanceof ProblemStatusAdapter) {

            if (!statusOptions.isEmpty()) {

                statusSpinner.setSelection(position);

                // Active and health-administration statuses rebuild the episode choices, show the
                // episode row and hide the end row. For review or flare-up they also re-check
                // whether the onset row applies.
                if ( parent.getItemIdAtPosition(position) == ProblemStatusEnum.ACTIVE_PROBLEM.ordinal()) {

                    setupEpisodes(context, problemEntries, dateValue, endDate, localEpisodeStatus);

                    setSectionVisibility(View.VISIBLE, View.GONE);

                    if (episodeSpinner.getSelectedItem().equals(REVIEW) || episodeSpinner.getSelectedItem() == FLARE_UP) {
                            updateStatusVisibility();
                    }
                } else if (parent.getItemIdAtPosition(position) == ProblemStatusEnum.HEALTH_ADMINISTRATION.ordinal()) {

                    setupEpisodes(context, problemEntries, dateValue, endDate, localEpisodeStatus);

                    setSectionVisibility(View.VISIBLE, View.GONE);

                    if (episodeSpinner.getSelectedItem() == REVIEW || episodeSpinner.getSelectedItem() == FLARE_UP) {

                        updateStatusVisibility();
                    }
                } else if (parent.getItemIdAtPosition(position) == ProblemStatusEnum.PAST_ENDED_PROBLEM.ordinal()) {

                    if (endDate == null && ProblemFilters.ProblemQueries.findActiveAt(problemEntries, dateValue) != null) {

                        setSectionVisibility(View.GONE, View.VISIBLE);

                    } else {

                        setSectionVisibility(View.GONE, endDate != null ? View.GONE : View.VISIBLE);
                    }

                    setOnsetVisibility(View.GONE);
                    setDateText(onsetStartLabel);

                } else {

                    setSectionVisibility(View.VISIBLE, View.GONE);
                }
            }
        } else if (parent.getAdapter() instanceof ProblemSignificanceAdapter) {

            significanceSpinner.setSelection(position);

            // The first significance position asks selectSignificance to set a value from the
            // problem entries at the event date.
            if (position == 0) {

                ProblemFilters.ProblemQueries.selectSignificance(problemEntries, dateValue, significanceSpinner);
            }
        } else if (parent.getAdapter() instanceof ProblemEpisodeAdapter) {

            // The optional rows are hidden first, so each episode branch shows only what it needs.
            onsetCheckBox.setVisibility(View.GONE);
            endLayout.setVisibility(View.GONE);
            recurrenceText.setVisibility(View.GONE);
            onsetLayout.setVisibility(View.GONE);

            episodeSpinner.setSelection(position);

            // A new episode while another episode is active shows that episode's onset date, plus
            // the checkbox and end row that let it be closed.
            if (parent.getItemAtPosition(position) == ProblemEpisodeEnum.NEW_EPISODE) {

                //check for active episode
                ProblemsEntry activeProblemEntry = ProblemFilters.ProblemQueries.findActive(problemEntries, dateValue, endDate);
                //look for active at this date
                ProblemsEntry activeAtProblemEntry = ProblemFilters.ProblemQueries.findActiveAt(problemEntries, dateValue);

                if (activeProblemEntry != null) {

                    if (activeAtProblemEntry != null) {

                        onsetDateText.setText(String.format(AppUtils.instance.getStringResource(R.string.episode_onset_date), activeAtProblemEntry.onsetDate));
                    }

                    setDateText(onsetStartLabel);

                    onsetCheckBox.setVisibility(View.VISIBLE);
                    endLayout.setVisibility(View.VISIBLE);
                }

            } else if (parent.getItemAtPosition(position) == ProblemEpisodeEnum.REVIEW) {

                updateStatusVisibility();

            } else if (parent.getItemAtPosition(position) == ProblemEpisodeEnum.FLARE_UP) {

                updateStatusVisibility();

            } else if (parent.getItemAtPosition(position) == ProblemEpisodeEnum.END_EPISODE) {

                statusSpinner.setSelection(ProblemStatusEnum.PAST_ENDED_PROBLEM.ordinal());

            } else {

                setOnsetVisibility(View.GONE);
            }
        } else if (parent.getAdapter() instanceof ProblemDaysAdapter) {

            // The duration input is shown only for the custom choice.
            durationLayout.setVisibility((position == ProblemDaysEnum.CUSTOM.ordinal()) ? View.VISIBLE : View.GONE);
            daysSpinner.setSelection(position, true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        /*Empty*/
    }

    // Showing the end row also calls setOnsetFromString with an empty string; startCalendar is
    // kept if that string does not parse.
    private void setSectionVisibility(int episode, int end) {

        episodeLayout.setVisibility(episode);
        endLayout.setVisibility(end);
        if (end == View.VISIBLE) {

            setOnsetFromString("");
        }
    }

    // validateDate decides whether the onset row applies and is also given recurrenceText.
    private void updateStatusVisibility() {
        setOnsetVisibility(ProblemFilters.ProblemQueries.validateDate(problemEntries, dateValue, endDate, recurrenceText) ? View.VISIBLE : View.GONE);
    }

    // When shown, the onset text defaults to endCalendar, created as now if needed. When hidden,
    // the text is cleared, so a later re-show starts from endCalendar again.
    private void setOnsetVisibility(int visibility) {
        onsetLayout.setVisibility(visibility);
        if (visibility == View.VISIBLE) {

            if (endCalendar == null) {
                endCalendar = Calendar.getInstance();
            }

            if (onsetText.getText() == null || onsetText.getText().equals("")) {

                setOnsetEndText(endCalendar.getTime());
            }

        } else {
            onsetText.setText("");
        }
    }

    // Does nothing unless context, listener and calendar are all present. It opens on the
    // calendar's date and blocks dates after now.
    private static void showDatePicker(Calendar calendar, Context context, DatePickerDialog.OnDateSetListener onDateSetListener) {
        if (context != null && onDateSetListener != null && calendar != null) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            final DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener, year, month, day);
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis()); //Don't allow future dates.
            datePickerDialog.show();
        }
    }

    // An onset start is sent only if the onset row is visible and has text; the "dd-MMM-yyyy"
    // label is converted to the machine format.
    private void applyOnsetDate(NewConsultationPostBody.Pages.Sections.SectionEvent.Problem problem) {

        if (onsetText.getText() != null &&
                !TextUtils.isEmpty(onsetText.getText())
                && onsetLayout.getVisibility() == View.VISIBLE) {

            String isoDate = DateFormatUtils.convertDateFormat(onsetText.getText().toString(), "dd-MMM-yyyy", "yyyy-MM-dd HH:mm:ss");
            problem.setOnsetStartDateTime(isoDate);
        }
    }

    // startCalendar is created if missing. A null or unparseable string leaves it, and the label,
    // unchanged.
    private void setOnsetFromString(String date) {
        if (startCalendar == null) {
            startCalendar = Calendar.getInstance();
        }
        if (date != null) {
            Calendar parsedCalendar = DateFormatUtils.parseDate(date, "yyyy-MM-dd HH:mm:ss");
            if (parsedCalendar != null) {
                startCalendar = parsedCalendar;
                setOnsetStartText(parsedCalendar.getTime());
            }
        }
    }

    // Picks the episode to preselect. A known episodeStatus display name wins; otherwise a
    // previous and a current entry give review, a previous entry alone gives new episode, and none
    // gives first episode. An unrecognised status keeps first episode. The choice set depends on
    // whether the result is first episode and whether endDate is set.
    private void setupEpisodes(Context context, List<ProblemsEntry> list, String date, String endDate, String episodeStatus) {
        ProblemsEntry episodePreviousEntry = ProblemFilters.ProblemQueries.findExcluding(list, date, endDate);
        ProblemsEntry episodeCurrentEntry = ProblemFilters.ProblemQueries.findActive(list, date, endDate);
        ProblemEpisodeEnum selectedEpisodeType = FIRST_EPISODE;
        if (context != null && episodeSpinner != null) {
            if (episodeStatus != null) {
                if (episodeStatus.equals(FIRST_EPISODE.getDisplayName()))
                    selectedEpisodeType = FIRST_EPISODE;
                else if (episodeStatus.equals(NEW_EPISODE.getDisplayName()))
                    selectedEpisodeType = NEW_EPISODE;
                else if (episodeStatus.equals(REVIEW.getDisplayName()))
                    selectedEpisodeType = REVIEW;
                else if (episodeStatus.equals(FLARE_UP.getDisplayName()))
                    selectedEpisodeType = FLARE_UP;
            } else if (episodePreviousEntry != null && episodeCurrentEntry != null) {
                selectedEpisodeType = REVIEW;
            } else if (episodePreviousEntry != null) {
                selectedEpisodeType = NEW_EPISODE;
            } else {
                selectedEpisodeType = FIRST_EPISODE;
            }
            ProblemEpisodeEnum[] episodeStates = (selectedEpisodeType == FIRST_EPISODE) ?
                    ProblemEpisodeEnum.Companion.getEpisodeUpdateChoices(endDate != null) :
                    ProblemEpisodeEnum.Companion.getEpisodeChoices(endDate != null);

            // A new adapter replaces the list, so episodeOptions must be replaced too, keeping
            // positions in buildEvent and setEvent aligned with the spinner.
            episodeOptions = new ArrayList<>(Arrays.asList(episodeStates));
            ProblemEpisodeAdapter episodeAdapter = new ProblemEpisodeAdapter(context, episodeStates);

            episodeSpinner.setAdapter(episodeAdapter);
            if (selectedEpisodeType == FIRST_EPISODE) {
                episodeSpinner.setSelection(episodeOptions.indexOf(FIRST_EPISODE));
            } else {
                if (selectedEpisodeType == NEW_EPISODE) {
                    episodeSpinner.setSelection(episodeOptions.indexOf(NEW_EPISODE));
                } else if (selectedEpisodeType == REVIEW) {
                    episodeSpinner.setSelection(episodeOptions.indexOf(REVIEW));
                } else if (selectedEpisodeType == FLARE_UP) {
                    episodeSpinner.setSelection(episodeOptions.indexOf(FLARE_UP));
                }
            }
        }
    }

    // For the ended status the onset end is startCalendar's date unless endDate is set, in which
    // case it is cleared. For a new episode it is set only when an active entry exists; other
    // cases leave it unchanged.
    private void applyOnsetEnd(NewConsultationPostBody.Pages.Sections.SectionEvent.Problem problem, ProblemsEntry activeProblemEntry) {

        if (statusSpinner.getSelectedItem() == PAST_ENDED_PROBLEM) {

            if (endDate == null && ProblemFilters.ProblemQueries.findActiveAt(problemEntries, dateValue) != null) {

                problem.setOnsetEndDateTime(DateTimeUtils.formatDate(startCalendar.getTime(), "yyyy-MM-dd HH:mm:ss"));

            } else if (endDate != null) {

                problem.setOnsetEndDateTime(null);
            } else {

                problem.setOnsetEndDateTime(DateTimeUtils.formatDate(startCalendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
            }
        } else if (episodeSpinner.getSelectedItem() == NEW_EPISODE) {

            //New Episode
            if (activeProblemEntry != null) {

                problem.setOnsetEndDateTime(DateTimeUtils.formatDate(startCalendar.getTime(), "yyyy-MM-dd HH:mm:ss"));
            }
        }
    }

    // Rows match when index, position and code are equal; hashCode uses the same three fields.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProblemComponent that = (ProblemComponent) o;
        return componentIndex == that.componentIndex && position == that.position && Objects.equals(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentIndex, position, code);
    }

    // Re-selects problems with the current qualifier rows, then updates significance and rebuilds
    // the episode choices with no forced status. It runs for non-numeric codes of problem
    // components under isFeature23Enabled.
    public void refreshProblems() {

        if (UserFeatureFlags.INSTANCE.isFeature23Enabled() && ProblemFilters.ProblemQueries.isProblemComponent(definition)) {

            if (definition.codes != null && !definition.codes.isEmpty()) {

                if (definition.codes.get(position) != null && !definition.codes.get(position).numeric) {

                    problemEntries = ProblemFilters.ProblemQueries.selectProblems(definition.codes.get(position).code, (ArrayList) collectQualifiers(), viewModel.getOrLoadProblemEntries(), definition.codes.get(position).snomedConceptId);

                    ProblemFilters.ProblemQueries.selectSignificance(problemEntries, dateValue, significanceSpinner);
                    setupEpisodes(context, problemEntries, dateValue, endDate, null);
                }
            }
        }
    }

    // refresh the problems when the qualifier value changes
    private void watchOnsetText(final TextView textView) {

        // Refreshes problem selection after each edit of a qualifier value, so selectProblems sees
        // the new qualifier text.
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
             }

             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
                 /*Empty*/
             }

             @Override
             public void afterTextChanged(Editable s) {

                  // The refresh runs when the hash of the view's current text equals the hash of
                  // the edited buffer.
                  if (textView.getText().hashCode() == s.hashCode()) {

                      refreshProblems();
                 }
             }
        });
    }
}

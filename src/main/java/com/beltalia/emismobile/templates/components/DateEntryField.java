/*
 * Builds one item row of a template form: it inflates a multi- or single-select row, optionally
 * shows a date picked through DatePickerFragment and a free-text input, and turns the row into an
 * EncounterEvent. The date is held twice, as calendar for the picker and as dateValue in
 * 'yyyy-MM-dd HH:mm:ss' for the event, and onDateSet and applyEvent update both. applyEvent loads
 * a saved event into the row, and buildEvent writes it out again, carrying notes and reference
 * through. As a TextWatcher it flags text at or over a length limit, which isValid reports.
 */
package com.beltalia.emismobile.templates.components;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.beltalia.emismobile.entities.templates.ComponentDefinition;
import com.beltalia.emismobile.entities.templates.EncounterEvent;
import com.beltalia.emismobile.framework.util.UserFeatureFlags;
import com.beltalia.emismobile.framework.util.UserSessionCache;
import com.beltalia.emismobile.templates.ResourceIds;
import com.beltalia.emismobile.templates.dialogs.DatePickerFragment;
import com.beltalia.emismobile.templates.format.DateFormatUtils;
import com.beltalia.emismobile.templates.format.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public final class DateEntryField
        implements TextWatcher, DatePickerDialog.OnDateSetListener, View.OnClickListener {

    private Context context;
    private ComponentDefinition definition;
    private int mode;
    private EditText textInput;
    private TextView errorView;

    //Date specific values.
    private Calendar calendar;
    private String dateValue;
    private TextView dateView;

    private boolean invalid = false;

    public int position;
    private String label;

    public String reference;
    public String notes;

    public View rootView;

    public DateEntryField(
            final Context context,
            final int position,
            final ComponentDefinition componentDefinition,
            final int mode) {
        this.context = context;
        this.position = position;
        this.definition = componentDefinition;
        this.mode = mode;

        // label stays null unless position is non-negative and textItems has entries; position
        // must also be below the size of textItems, or get throws.
        if (position >= 0 && definition.textItems != null && !definition.textItems.isEmpty()) {
            this.label = definition.textItems.get(position);
        }

        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the layout matching the component type.
        if (definition.multiSelect) {
            // Inflated without a parent, so the caller must add rootView to a container itself.
            rootView = inflater.inflate(ResourceIds.Layout2.multiSelectItemLayout, null);
        } else {
            rootView = inflater.inflate(ResourceIds.Layout2.singleSelectItemLayout, null);
        }

        // Only multi-select rows show the label; a null label leaves the text empty.
        if (this.definition.multiSelect) {
            final TextView textView = rootView.findViewById(ResourceIds.ViewIds.itemLabel);

            textView.setText(label);
        }

        dateView = rootView.findViewById(ResourceIds.ViewIds.dateText);
        dateView.setOnClickListener(this);

        if (this.definition.datePrompt) {
            // Show the element.
            this.dateView.setVisibility(View.VISIBLE);

            // Seeds the date with the current moment; dateValue keeps the storage format while the
            // view shows the shorter 'EEE, d MMM yyyy' form.
            calendar = Calendar.getInstance();
            // Save the date value for building the event.
            dateValue = DateFormatUtils.formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
            // Show the current date.
            dateView.setText(
                    DateFormatUtils.convertDateFormat(
                            dateValue,
                            "yyyy-MM-dd HH:mm:ss",
                            "EEE, d MMM yyyy"));

            // A picker already shown under the 'DatePicker' tag is pointed back at this row when
            // its id equals description plus position, the id onClick gives new pickers, so its
            // date reaches this instance; context must be a FragmentActivity here and in onClick.
            final Fragment fragment =
                    ((FragmentActivity) this.context).getSupportFragmentManager().findFragmentByTag("DatePicker");

            if (fragment != null && fragment instanceof DatePickerFragment) {
                final DatePickerFragment datePickerFragment = (DatePickerFragment) fragment;

                if (datePickerFragment.componentInternalId.equals(
                        this.definition.description + this.position)) {
                    datePickerFragment.listener = this;
                }
            }
        }

        this.textInput = rootView.findViewById(ResourceIds.ViewIds.textInput);

        if (this.definition.textPrompt) {
            final LinearLayout linearLayout = rootView.findViewById(ResourceIds.ViewIds.textInputLayout);
            linearLayout.setVisibility(View.VISIBLE);

            this.textInput.setText(this.definition.defaultText);
        }

        // Added after the default text is set, so the prefill skips the length check and isValid
        // starts true whatever its length.
        this.textInput.addTextChangedListener(this);

        this.errorView = rootView.findViewById(ResourceIds.ViewIds.errorText);
    }

    @Override
    public void onClick(final View widget) {
        ViewUtils.hideKeyboard(widget, context);

        if (widget.getId() == ResourceIds.ViewIds.dateText) {
            // Opens the picker on the row's current calendar, identified by the
            // description-plus-position id the constructor matches on and shown under the tag it
            // searches for.
            final DatePickerFragment datePickerFragment =
                    DatePickerFragment.newInstance(
                            definition.description + position,
                            mode,
                            calendar,
                            null,
                            Calendar.getInstance());

            datePickerFragment.listener = this;
            datePickerFragment.show(
                    ((FragmentActivity) context).getSupportFragmentManager(),
                    "DatePicker");
        }
    }

    /**
     * Callback to update the UI and save date related data after the user
     * selects a date within the DatePickerFragment.
     */
    @Override
    public void onDateSet(final DatePicker datePicker, final int year, final int month, final int day) {
        // Only the date fields change, so the time of day is kept; month is zero-based as
        // DatePickerDialog delivers it, and both stored and shown values are rebuilt from the
        // calendar.
        calendar.set(year, month, day);
        dateValue = DateFormatUtils.formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
        dateView.setText(
                (new SimpleDateFormat("EEE, d MMM yyyy", Locale.UK)).format(calendar.getTime()));
    }

    public void applyEvent(EncounterEvent encounterEvent) {
        if (definition.textPrompt) {
            // Removes every occurrence of the label followed by a space, e.g. label 'Size' turns
            // 'Size large' into 'large'.
            textInput.setText(encounterEvent.associatedText.replace(label + " ", ""));
        }

        if (definition.datePrompt) {
            // The calendar is rebuilt from the saved time so a picker opened later starts on it.
            dateValue = encounterEvent.effectiveTime;
            calendar = DateFormatUtils.parseDate(dateValue, "yyyy-MM-dd HH:mm:ss");
            dateView.setText(DateFormatUtils.convertDateFormat(dateValue, "yyyy-MM-dd HH:mm:ss", "EEE, d MMM yyyy"));
        }

        // Kept so buildEvent writes them back: notes always into text9, reference into text11 only
        // with feature 23 on.
        notes = encounterEvent.text9;
        reference = encounterEvent.text11;
    }

    public EncounterEvent buildEvent() {
        final EncounterEvent event = new EncounterEvent();

        if (this.definition.datePrompt) {
            event.effectiveTime = dateValue;
        }

        // With includePrompt the term is the definition label, a space and the item, e.g. 'Site'
        // and 'Left' give 'Site Left'; otherwise just the item.
        event.uncodedTerm = definition.includePrompt ?
                definition.label + " " + definition.textItems.get(this.position) :
                definition.textItems.get(this.position);

        event.consultationSection = definition.consultationSection;

        // A single space is used both when there is no text prompt and when the entered text is
        // empty.
        String associatedText = " ";

        if (definition.textPrompt) {
            associatedText = textInput.getText().toString();
        }

        event.associatedText = !TextUtils.isEmpty(associatedText) ? associatedText : " ";

        // The section parent is set unless feature 17 is on and the definition has no default.
        if (!UserFeatureFlags.INSTANCE.isFeature17Enabled() || this.definition.hasDefault) {
            event.setSectionParent(definition.code, definition.term, definition.sectionParentText);
        }

        if (!TextUtils.isEmpty(definition.componentGuid)) {
            event.templateComponentGuid = definition.componentGuid;
            event.templateComponentOccurrence = 1;
        }

        // With feature 23 on, the definition's metadata and this row's reference are copied into
        // the event's generic flag and text slots.
        if (UserFeatureFlags.INSTANCE.isFeature23Enabled()) {
            event.flag = definition.hasDefault;
            event.text1 = definition.helpText;
            event.text2 = definition.altText;
            event.text3 = definition.placeholder;
            event.flag2 = definition.readOnly;
            event.text4 = definition.minValue;
            event.text5 = definition.maxValue;
            event.text6 = definition.label;
            event.text7 = definition.groupName;
            event.text8 = definition.term;
            event.text11 = reference;
        }
        event.text9 = notes;

        return event;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Do nothing.
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Do nothing.
    }

    @Override
    public void afterTextChanged(final Editable s) {
        final int textLengthLimit =
                context.getResources().getInteger(ResourceIds.IntegerIds.textLengthLimit);
        final int messageLengthLimit =
                context.getResources().getInteger(ResourceIds.IntegerIds.messageLengthLimit);

        // Dynamic templates on the cached user's org config choose textLengthLimit; otherwise,
        // including when no user or config is cached, messageLengthLimit applies. The error shows
        // at the limit itself: with a limit of 10, ten characters show it and nine hide it.
        if (UserSessionCache.INSTANCE.getUser() != null
                && UserSessionCache.INSTANCE.getUser().orgConfig != null
                && UserSessionCache.INSTANCE.getUser().orgConfig.getDynamicTemplateEnabled()) {
            setErrorVisible(s.length() >= textLengthLimit);
        } else {
            setErrorVisible(s.length() >= messageLengthLimit);
        }
    }

    /**
     * Keeps the error view and the invalid flag in step; isValid reads that flag, so it reflects
     * only the last text change.
     */
    private void setErrorVisible(final boolean state) {
        if (state) {
            errorView.setVisibility(View.VISIBLE);
            invalid = true;
        } else {
            errorView.setVisibility(View.GONE);
            invalid = false;
        }
    }

    public boolean isValid() {
        return !invalid;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final DateEntryField that = (DateEntryField) object;

        // Equality uses mode, position and label only; entered text, date, notes and reference are
        // ignored, and hashCode hashes the same three values so the two stay consistent.
        return mode == that.mode
                && position == that.position
                && Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, position, label);
    }
}

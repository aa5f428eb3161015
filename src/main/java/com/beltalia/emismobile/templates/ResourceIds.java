/*
 * Gives the module's code stable names for its layout, view, string, integer, colour, bool, menu,
 * animation, font and styleable resources, grouped into nested holder classes by resource type.
 * Each field copies a value from the R class in the same package, so code that reads a resource
 * names the field here instead of R. Every value is a resource id, not the resource itself:
 * callers still resolve it through the Android resource APIs, such as inflating a layout, calling
 * findViewById, or reading a string, integer, colour or bool from Resources. Several names here
 * differ from the R entry they point at. Some pairs of names share one R entry.
 */
package com.beltalia.emismobile.templates;

/**
 * Names the code uses for this module's resources, each pointing at the resource aapt generates in R.
 */
public final class ResourceIds {
    /**
     * The private constructor stops anyone creating an instance. The class only acts as a
     * namespace for the nested holders.
     */
    private ResourceIds() {}

    /**
     * Holds layout resource ids for inflation with LayoutInflater or as a content view. Field
     * names mix camelCase and snake_case, and many drop the templates_ prefix that the R entry
     * carries. When adding an entry, look up the R name on the right-hand side rather than
     * inferring it from the field name.
     */
    public static final class Layout2 {
        public static final int annotationLayout = R.layout.templates_annotation_layout;
        public static final int annotationToolBarLayout = R.layout.annotation_tool_bar_layout;
        public static final int bloodPressureLayout = R.layout.templates_blood_pressure_layout;
        public static final int checkboxRow = R.layout.templates_checkbox_row;
        /**
         * The four *_qualifier_row fields point at qualifier_*_item layouts. This one is the
         * spinner-item layout, used for the coded row. The view ids inside these rows are the
         * coded_*, date_*, numeric_* and text_* entries of ViewIds.
         */
        public static final int coded_qualifier_row = R.layout.qualifier_spinner_item;
        /**
         * The date row layout. Its views are reached through ViewIds.date_row, date_title,
         * date_value and date_remove_button.
         */
        public static final int date_qualifier_row = R.layout.qualifier_date_item;
        public static final int dialogComponentPicker = R.layout.templates_dialog_component_picker;
        public static final int diaryEntryLayout = R.layout.templates_diary_entry_layout;
        public static final int editImageFragment = R.layout.edit_image_fragment;
        public static final int emptyLayout = R.layout.templates_empty_layout;
        public static final int form_layout = R.layout.templates_form_layout;
        public static final int fragmentTemplatePager = R.layout.templates_fragment_template_pager;
        public static final int freeTextLayout = R.layout.templates_free_text_layout;
        public static final int hyperlinkLayout = R.layout.templates_hyperlink_layout;
        public static final int itemFilterableCode = R.layout.templates_item_filterable_code;
        public static final int itemSingleSelect = R.layout.templates_item_single_select;
        public static final int multiSelectCodePickListLayout = R.layout.templates_multi_select_code_pick_list_layout;
        public static final int multiSelectItemLayout = R.layout.templates_multi_select_item_layout;
        public static final int multiSelectTextPickListLayout = R.layout.templates_multi_select_text_pick_list_layout;
        /**
         * The numeric row layout. Its views are reached through numeric_title, numeric_value and
         * numeric_remove_button. ViewIds has no numeric row container entry matching coded_row or
         * date_row.
         */
        public static final int numeric_qualifier_row = R.layout.qualifier_numeric_item;
        public static final int pickerDialog = R.layout.templates_picker_dialog;
        public static final int searchBar = R.layout.templates_search_bar;
        public static final int sectionLayout = R.layout.templates_section_layout;
        public static final int simpleTextView = R.layout.templates_simple_text_view;
        public static final int singleCodeLayout = R.layout.templates_single_code_layout;
        public static final int singleSelectCodePickListLayout = R.layout.templates_single_select_code_pick_list_layout;
        public static final int singleSelectItemLayout = R.layout.templates_single_select_item_layout;
        public static final int singleSelectTextPickListLayout = R.layout.templates_single_select_text_pick_list_layout;
        public static final int singleTextLayout = R.layout.templates_single_text_layout;
        public static final int textInformationLayout = R.layout.templates_text_information_layout;
        /**
         * The text row layout. Its views are reached through text_title, text_value and
         * text_remove_button in ViewIds.
         */
        public static final int text_qualifier_row = R.layout.qualifier_text_item;
        public static final int warningPopup = R.layout.templates_warning_popup;
        public static final int yesNoPromptLayout = R.layout.templates_yes_no_prompt_layout;
    }

    /**
     * A second layout holder, kept apart from Layout2. Its two entries keep their R names
     * unchanged and carry no templates_ prefix.
     */
    public static final class Layout {
        public static final int dialog_item_picker = R.layout.dialog_item_picker;
        public static final int dialog_tool_tip = R.layout.dialog_tool_tip;
    }

    /**
     * Holds view ids for findViewById and similar lookups. A given id only finds a view inside a
     * hierarchy inflated from a layout that declares it.
     */
    public static final class ViewIds {
        public static final int actionId = R.id.actionId;
        public static final int action_done = R.id.action_done;
        /**
         * The three menu action fields are renamed: action_primary, action_secondary and
         * action_tertiary resolve to R.id.menu_primary_action, menu_secondary_action and
         * menu_tertiary_action.
         */
        public static final int action_primary = R.id.menu_primary_action;
        public static final int action_secondary = R.id.menu_secondary_action;
        public static final int action_tertiary = R.id.menu_tertiary_action;
        public static final int annotationContainer = R.id.annotationContainer;
        public static final int annotationId = R.id.annotationId;
        public static final int annotationView = R.id.annotationView;
        public static final int arrowImage = R.id.arrowImage;
        public static final int captionId = R.id.captionId;
        public static final int checkBox = R.id.checkBox;
        public static final int clearIcon = R.id.clearIcon;
        public static final int closeIcon = R.id.closeIcon;
        /**
         * Each qualifier row's field name swaps the qualifier_spinner_ prefix for coded_. So
         * coded_remove_button, coded_row and coded_title resolve to qualifier_spinner_remove,
         * qualifier_spinner_layout and qualifier_spinner_name.
         */
        public static final int coded_remove_button = R.id.qualifier_spinner_remove;
        public static final int coded_row = R.id.qualifier_spinner_layout;
        public static final int coded_title = R.id.qualifier_spinner_name;
        public static final int componentCaption = R.id.componentCaption;
        public static final int componentCheckbox = R.id.componentCheckbox;
        public static final int componentClearButton = R.id.componentClearButton;
        public static final int componentHelpText = R.id.componentHelpText;
        public static final int componentHint = R.id.componentHint;
        public static final int componentInput = R.id.componentInput;
        public static final int componentLabel = R.id.componentLabel;
        public static final int componentLink = R.id.componentLink;
        public static final int componentMenu = R.id.componentMenu;
        public static final int componentNotes = R.id.componentNotes;
        public static final int componentStatus = R.id.componentStatus;
        public static final int componentTitle = R.id.componentTitle;
        public static final int componentToolTipButton = R.id.componentToolTipButton;
        public static final int componentTooltip = R.id.componentTooltip;
        public static final int component_label = R.id.component_label;
        public static final int configureButton = R.id.configureButton;
        public static final int containerId = R.id.containerId;
        public static final int content_layout = R.id.content_layout;
        public static final int dateText = R.id.dateText;
        /**
         * The date_ fields map the same way onto qualifier_date_remove, qualifier_date_layout,
         * qualifier_date_name and qualifier_date_value. date_view further down is a separate,
         * unprefixed id.
         */
        public static final int date_remove_button = R.id.qualifier_date_remove;
        public static final int date_row = R.id.qualifier_date_layout;
        public static final int date_title = R.id.qualifier_date_name;
        public static final int date_value = R.id.qualifier_date_value;
        public static final int date_view = R.id.date_view;
        public static final int detailId = R.id.detailId;
        public static final int diastolic_input = R.id.diastolic_input;
        public static final int divider = R.id.divider;
        public static final int dividerId = R.id.dividerId;
        /**
         * done_action resolves to R.id.action_done_text. It is not the same id as action_done just
         * above, which resolves to R.id.action_done.
         */
        public static final int done_action = R.id.action_done_text;
        public static final int editImageButton = R.id.editImageButton;
        public static final int empty_message = R.id.empty_message;
        /**
         * endId and editImageButton both hold R.id.editImageButton. A lookup by either name
         * returns the same view, and changing that id in the layout affects both names.
         */
        public static final int endId = R.id.editImageButton;
        public static final int errorText = R.id.errorText;
        public static final int error_view = R.id.error_view;
        public static final int extra_row = R.id.extra_row;
        public static final int footer_layout = R.id.footer_layout;
        /**
         * The camelCase name maps to the snake_case R entry fragment_container. This is the id a
         * fragment transaction would target.
         */
        public static final int fragmentContainer = R.id.fragment_container;
        public static final int headerLayout = R.id.headerLayout;
        public static final int helperText = R.id.helperText;
        public static final int hintId = R.id.hintId;
        public static final int hint_view = R.id.hint_view;
        public static final int history_view = R.id.history_view;
        public static final int htmlWebView = R.id.htmlWebView;
        public static final int iconImage = R.id.iconImage;
        public static final int infoText = R.id.infoText;
        public static final int info_icon = R.id.info_icon;
        public static final int inputField = R.id.inputField;
        public static final int itemContainer = R.id.itemContainer;
        public static final int itemHelp = R.id.itemHelp;
        public static final int itemHint = R.id.itemHint;
        public static final int itemLabel = R.id.itemLabel;
        public static final int itemStatus = R.id.itemStatus;
        public static final int itemTitle = R.id.itemTitle;
        public static final int itemValue = R.id.itemValue;
        public static final int item_picker_cancel = R.id.item_picker_cancel;
        public static final int item_picker_divider = R.id.item_picker_divider;
        public static final int item_picker_empty_text = R.id.item_picker_empty_text;
        public static final int item_picker_list_container = R.id.item_picker_list_container;
        public static final int item_picker_recycler = R.id.item_picker_recycler;
        public static final int item_picker_results_text = R.id.item_picker_results_text;
        public static final int item_picker_search_divider = R.id.item_picker_search_divider;
        public static final int item_picker_search_input = R.id.item_picker_search_input;
        public static final int item_picker_search_toolbar = R.id.item_picker_search_toolbar;
        public static final int item_picker_title = R.id.item_picker_title;
        public static final int item_picker_toolbar_divider = R.id.item_picker_toolbar_divider;
        public static final int labelId = R.id.labelId;
        public static final int labelText = R.id.labelText;
        public static final int menu_button = R.id.menu_button;
        public static final int noteId = R.id.noteId;
        public static final int noteText = R.id.noteText;
        public static final int note_view = R.id.note_view;
        public static final int notes_input = R.id.notes_input;
        /**
         * The numeric_ fields resolve to qualifier_numeric_remove, qualifier_numeric_name and
         * qualifier_numeric_value.
         */
        public static final int numeric_remove_button = R.id.qualifier_numeric_remove;
        public static final int numeric_title = R.id.qualifier_numeric_name;
        public static final int numeric_value = R.id.qualifier_numeric_value;
        public static final int pick_button = R.id.pick_button;
        public static final int pick_count = R.id.pick_count;
        public static final int pickerButton = R.id.pickerButton;
        public static final int pickerList = R.id.pickerList;
        public static final int pickerTitle = R.id.pickerTitle;
        public static final int qualifier_container = R.id.qualifier_container;
        /**
         * qualifier_error resolves to R.id.length_warning, not to an id named after qualifiers.
         */
        public static final int qualifier_error = R.id.length_warning;
        public static final int qualifier_link = R.id.qualifier_link;
        public static final int qualifier_spinner = R.id.qualifier_spinner;
        public static final int radioButton = R.id.radioButton;
        public static final int removeItem = R.id.removeItem;
        public static final int searchIcon = R.id.searchIcon;
        public static final int selected_items_container = R.id.selected_items_container;
        public static final int separator = R.id.separator;
        public static final int snackbarContainer = R.id.snackbarContainer;
        /**
         * startId and configureButton both hold R.id.configureButton. Either name finds the same
         * view.
         */
        public static final int startId = R.id.configureButton;
        public static final int statusId = R.id.statusId;
        /**
         * subtitleId resolves to R.id.dateText, the same id as the dateText field above. It is a
         * different id from subtitleText, which resolves to R.id.subtitleText.
         */
        public static final int subtitleId = R.id.dateText;
        public static final int subtitleText = R.id.subtitleText;
        public static final int systolic_input = R.id.systolic_input;
        public static final int templatePager = R.id.templatePager;
        public static final int templateTabs = R.id.templateTabs;
        public static final int textInput = R.id.textInput;
        public static final int textInputLayout = R.id.textInputLayout;
        public static final int textView = R.id.textView;
        /**
         * The text_ fields resolve to qualifier_text_remove, qualifier_text_name and
         * qualifier_text_value.
         */
        public static final int text_remove_button = R.id.qualifier_text_remove;
        public static final int text_title = R.id.qualifier_text_name;
        public static final int text_value = R.id.qualifier_text_value;
        public static final int titleId = R.id.titleId;
        public static final int titleText = R.id.titleText;
        public static final int title_view = R.id.title_view;
        public static final int tool_tip_close = R.id.tool_tip_close;
        public static final int tool_tip_footer = R.id.tool_tip_footer;
        public static final int tool_tip_header = R.id.tool_tip_header;
        public static final int tool_tip_text = R.id.tool_tip_text;
        public static final int tool_tip_title = R.id.tool_tip_title;
        public static final int toolbarId = R.id.toolbarId;
        public static final int tooltip_text = R.id.tooltip_text;
        public static final int valueId = R.id.valueId;
        public static final int valueText = R.id.valueText;
        public static final int warning_popup_close = R.id.warning_popup_close;
        public static final int warning_popup_content = R.id.warning_popup_content;
        public static final int warning_popup_header = R.id.warning_popup_header;
    }

    /**
     * Holds string resource ids. The displayed text comes from Context.getString or
     * Resources.getString with one of these ids, and that call picks the entry for the current
     * locale.
     */
    public static final class StringIds {
        public static final int action_done_label = R.string.action_done_label;
        public static final int annotationPending = R.string.templates_annotation_pending;
        public static final int annotation_configure_title = R.string.annotation_configure_title;
        public static final int annotation_picker_empty = R.string.annotation_picker_empty;
        public static final int annotation_picker_results = R.string.annotation_picker_results;
        public static final int annotation_picker_title = R.string.annotation_picker_title;
        public static final int blankLabel = R.string.templates_blank_label;
        public static final int bp_error_diastolic_limit = R.string.bp_error_diastolic_limit;
        public static final int bp_error_missing = R.string.bp_error_missing;
        public static final int bp_error_range = R.string.bp_error_range;
        public static final int bp_error_systolic_limit = R.string.bp_error_systolic_limit;
        public static final int clear_annotations_cancel = R.string.clear_annotations_cancel;
        public static final int clear_annotations_confirm = R.string.clear_annotations_confirm;
        public static final int clear_annotations_message = R.string.clear_annotations_message;
        public static final int clear_annotations_title = R.string.clear_annotations_title;
        public static final int clearedValueStatus = R.string.templates_cleared_value_status;
        public static final int code_picker_empty = R.string.code_picker_empty;
        public static final int code_picker_results = R.string.code_picker_results;
        public static final int code_picker_title = R.string.code_picker_title;
        public static final int dateAfterMaxDate = R.string.templates_date_after_max_date;
        public static final int deactivatedStatus = R.string.templates_deactivated_status;
        public static final int deleted_status = R.string.deleted_status;
        public static final int pick_list_count = R.string.pick_list_count;
        public static final int pick_list_source = R.string.pick_list_source;
        public static final int pickerButtonText = R.string.templates_picker_button_text;
        public static final int secondaryEventType = R.string.templates_secondary_event_type;
        public static final int uncodedReactionMarker = R.string.templates_uncoded_reaction_marker;
    }

    /**
     * Holds ids of integer resources, not the numbers themselves. To get a limit, ratio or
     * divisor, read Resources.getInteger with the field. Using the field directly as a number
     * would give the resource id instead.
     */
    public static final class IntegerIds {
        /**
         * Integer resources can have qualified variants, so the value read at run time depends on
         * the device configuration. The separate Portrait and Landscape ids below make the
         * orientation choice in code instead.
         */
        public static final int availableHeightDivisor = R.integer.templates_available_height_divisor;
        public static final int dialogHeightDivisor = R.integer.templates_dialog_height_divisor;
        public static final int dialogMarginDivisorLandscape = R.integer.templates_dialog_margin_divisor_landscape;
        public static final int dialogMarginDivisorPortrait = R.integer.templates_dialog_margin_divisor_portrait;
        public static final int dialogWidthDivisorLandscape = R.integer.templates_dialog_width_divisor_landscape;
        public static final int dialogWidthDivisorPortrait = R.integer.templates_dialog_width_divisor_portrait;
        /**
         * The three length-limit ids are distinct resources. Which one applies to a field is
         * chosen by the code that reads them.
         */
        public static final int lengthLimitDefault = R.integer.templates_length_limit_default;
        public static final int lengthLimitDynamic = R.integer.templates_length_limit_dynamic;
        public static final int lengthLimitFlagged = R.integer.templates_length_limit_flagged;
        public static final int messageLengthLimit = R.integer.templates_message_length_limit;
        public static final int textLengthLimit = R.integer.templates_text_length_limit;
        /**
         * thresholdFalse and thresholdTrue are two separate integer resources. Each must be read
         * through Resources.getInteger like the rest of this holder.
         */
        public static final int thresholdFalse = R.integer.templates_threshold_false;
        public static final int thresholdTrue = R.integer.templates_threshold_true;
        public static final int tool_tip_height_ratio_landscape = R.integer.tool_tip_height_ratio_landscape;
        public static final int tool_tip_height_ratio_portrait = R.integer.tool_tip_height_ratio_portrait;
        public static final int upper_limit = R.integer.upper_limit;
    }

    /**
     * The first of three colour holders. Each holds colour resource ids that must be resolved, for
     * example with ContextCompat.getColor, before being set on a view.
     */
    public static final class ColorIds {
        public static final int annotationBorder = R.color.templates_annotation_border;
        public static final int selection = R.color.templates_selection;
        public static final int selectionOutline = R.color.templates_selection_outline;
        public static final int textDefault = R.color.templates_text_default;
        public static final int textHighlight = R.color.templates_text_highlight;
        public static final int textNormal = R.color.templates_text_normal;
    }

    /**
     * Colours for the active and inactive states, each with a foreground and a background entry.
     */
    public static final class Colors {
        public static final int activeBackground = R.color.templates_active_background;
        public static final int activeForeground = R.color.templates_active_foreground;
        public static final int inactiveBackground = R.color.templates_inactive_background;
        public static final int inactiveForeground = R.color.templates_inactive_foreground;
    }

    /**
     * Lower-case name, read by EditImageToolsBinding as ResourceIds.color. That binding resolves
     * the two background entries with ViewDataBinding.getColorFromResource to highlight or clear a
     * tool.
     */
    public static final class color {
        /**
         * The focus colour is the background of a selected tool or an open menu in
         * EditImageToolsBinding. The transparent colour is the background of every other tool.
         */
        public static final int image_editor_background_focus = R.color.image_editor_background_focus;
        public static final int image_editor_background_transparent = R.color.image_editor_background_transparent;
        public static final int image_editor_tint_active = R.color.image_editor_tint_active;
        public static final int image_editor_tint_inactive = R.color.image_editor_tint_inactive;
    }

    /**
     * A bool resource id. Its value comes from Resources.getBoolean, so it can vary with resource
     * qualifiers and needs no code change.
     */
    public static final class BoolIds {
        public static final int filterTouchesWhenObscured = R.bool.templates_filter_touches_when_obscured;
    }

    /**
     * A menu resource id, inflated into a Menu with MenuInflater.
     */
    public static final class MenuIds {
        public static final int problemMenu = R.menu.templates_problem_menu;
    }

    /**
     * An animation resource id, loaded with AnimationUtils.loadAnimation before being started on a
     * view.
     */
    public static final class Anim {
        public static final int validation_alert = R.anim.validation_alert;
    }

    /**
     * Font resource ids. They are resolved to a Typeface, for example with
     * ResourcesCompat.getFont.
     */
    public static final class FontFamily {
        public static final int arial = R.font.arial;
        public static final int arialBlack = R.font.arial_black;
    }

    public static final class StyleableIds {
        /**
         * The styleable attribute array, passed to obtainStyledAttributes. The index below only
         * has meaning inside the TypedArray that call returns.
         */
        public static final int[] emisWebView = R.styleable.TemplatesEmisWebView;
        /**
         * An index into the TypedArray built from emisWebView, not an attribute id. Read the text
         * zoom with a TypedArray getter at this index and recycle the array afterwards.
         */
        public static final int emisWebViewTextZoom = R.styleable.TemplatesEmisWebView_templatesTextZoom;
    }
}

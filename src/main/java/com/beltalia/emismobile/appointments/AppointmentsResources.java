/*
 * Gives the appointments screens their resource ids as int constants, grouped by resource type
 * into nested holder classes. Each field is set from the matching R field when its holder class
 * loads, so renaming a resource in XML breaks compilation here rather than at each caller. Several
 * constants share one value under different names, so code written against either name reaches the
 * same resource. Nothing here holds state or is instantiated, and callers read the static fields
 * directly.
 */
package com.beltalia.emismobile.appointments;

/**
 * Names the resources of the appointments screens under the names their callers use.
 */
public final class AppointmentsResources {
    /**
     * Private so the outer class only serves as a namespace for the nested holders.
     */
    private AppointmentsResources() {
    }

    public static final class LayoutIds {
        public static final int APPOINTMENT_NOTES_FRAGMENT = R.layout.appointment_notes_fragment;
        /**
         * Holds the same layout id as APPOINTMENT_NOTES_FRAGMENT, so either name inflates the same
         * layout.
         */
        public static final int appointmentNotesFragment = APPOINTMENT_NOTES_FRAGMENT;
        public static final int appointmentMapListFragment = R.layout.appointment_map_list_fragment;
        public static final int appointmentPager = R.layout.appointment_pager;
        public static final int appointment_map_list_item = R.layout.appointment_map_list_item;
        public static final int coach_mark_layout = R.layout.coach_mark_layout;
        public static final int directionsForRoute = R.layout.directions_for_route;
    }

    public static final class ViewIds {
        public static final int BIRTH_DATE_ROW = R.id.birth_date_row;
        public static final int GENDER_ROW = R.id.gender_row;
        public static final int IDENTIFIER_ROW = R.id.identifier_row;
        /**
         * pager, tabs, searchField, emptyLayout and listLayout match the fields of
         * AppointmentPagerBinding, which receives those views already looked up.
         */
        public static final int pager = R.id.pager;
        public static final int tabs = R.id.tabs;
        public static final int searchField = R.id.search_field;
        public static final int emptyLayout = R.id.empty_layout;
        public static final int listLayout = R.id.list_layout;
        public static final int progressLayout = R.id.progress_layout;
        public static final int recyclerView = R.id.recycler_view;
        /**
         * The same day_spinner id that FragmentBaseMapBinding resolves into its daySpinner field.
         */
        public static final int daySpinnerId = R.id.day_spinner;
        /** The map's container; LocationMapFragment looks the marker map up under this id. */
        public static final int mapContainerId = R.id.draw_markers_fragment;
        /**
         * Together with mapContainerId, this is one of the two container ids that
         * FragmentBaseMapBinding looks up for its map and list containers.
         */
        public static final int appointmentListContainerId = R.id.appointment_list_container;
        /** The route fragment replaces the whole appointments screen. */
        public static final int base_route_map_container = R.id.rl_appointment_container;
        /** The route map's container; LocationMapFragment looks the route map up under this id. */
        public static final int basePatientRouteContainer = R.id.route_map_fragment;
        public static final int patientTitleForRoute = R.id.patient_title_for_route;
        public static final int patientSubTitleForRoute = R.id.patient_sub_title_for_route;
        public static final int patientSecondaryForRoute = R.id.patient_secondary_for_route;
        public static final int patientTertiaryForRoute = R.id.patient_tertiary_for_route;
        public static final int patientQuaternaryForRoute = R.id.patient_quaternary_for_route;
        public static final int patientHiddenForRoute = R.id.patient_hidden_for_route;
        public static final int map_appointment_item_container = R.id.map_appointment_item_container;
        public static final int map_list_patient_name = R.id.map_list_patient_name;
        public static final int map_list_nhs = R.id.map_list_nhs;
        public static final int map_list_nhs_label = R.id.map_list_nhs_label;
        public static final int map_list_telephone = R.id.map_list_telephone;
        public static final int map_list_telephone_label = R.id.map_list_telephone_label;
        public static final int map_list_address = R.id.map_list_address;
        public static final int map_list_address_label = R.id.map_list_address_label;
        public static final int map_list_appointment = R.id.map_list_appointment;
        public static final int map_list_book = R.id.map_list_book;
        public static final int map_list_no_slots = R.id.map_list_no_slots;
        public static final int horizontal_divider = R.id.horizontal_divider;
        public static final int vertical_divider = R.id.vertical_divider;
        public static final int dismiss_button = R.id.dismiss_button;
        /** Toolbar items of the drawer menu: add (referral), search and map. */
        public static final int menuAddId = R.id.menu_referral;
        public static final int menuSearchId = R.id.menu_search;
        /**
         * Same value as placeNearbyMenuItem below: both are R.id.menu_map.
         */
        public static final int menuFilterId = R.id.menu_map;
        /**
         * coach_mark_menu_item and showRouteMenuItem equal menuAddId, and showPatientMenuItem
         * equals menuSearchId. A click handler comparing an item id against these names cannot
         * tell them apart, and a Java switch cannot list two of them as separate cases.
         */
        public static final int coach_mark_menu_item = R.id.menu_referral;
        public static final int placeNearbyMenuItem = R.id.menu_map;
        public static final int showRouteMenuItem = R.id.menu_referral;
        public static final int showPatientMenuItem = R.id.menu_search;
    }

    public static final class StringIds {
        /**
         * Ids of two strings, not the text; resolve them with getString before use.
         */
        public static final int route_firebase_action = R.string.route_firebase_action;
        public static final int route_firebase_label = R.string.route_firebase_label;
    }

    public static final class AppointmentsStrings {
        public static final int appointmentsTitle = R.string.appointments_title;
        public static final int dateOfBirthLabel = R.string.access_dob_label;
        public static final int genderLabel = R.string.access_gender_label;
        public static final int primaryIdentifierLabel = R.string.primary_identifier_label;
        public static final int user_session_slot = R.string.user_session_slot;
    }

    public static final class ColorIds {
        /**
         * Color resource ids, not color values. Resolve them through the context first, because an
         * id passed where a color int is expected is read as a colour.
         */
        public static final int deceasedRed = R.color.deceased_red;
        public static final int greyColor = R.color.grey_color;
        public static final int deceased_patient_text = R.color.deceased_patient_text;
        public static final int inactive_patient_text = R.color.inactive_patient_text;
        public static final int item_background = R.color.map_item_background;
        public static final int selected_item_background = R.color.map_selected_item_background;
        public static final int searchIconTint = R.color.search_icon_tint;
    }

    public static final class DrawableIds {
        public static final int searchIcon = R.drawable.ic_search_field;
        public static final int clearIcon = R.drawable.ic_clear_field;
        /**
         * A drawable, distinct from ColorIds.item_background, which points at
         * R.color.map_item_background of the same name.
         */
        public static final int map_item_background = R.drawable.map_item_background;
    }

    public static final class StyleIds {
        /**
         * Style ids passed whole to a text view; the two disabled entries are separate styles, not
         * the enabled ones with a flag.
         */
        public static final int label_text = R.style.MapLabelText;
        public static final int value_text = R.style.MapValueText;
        public static final int name_text = R.style.MapNameText;
        public static final int disabled_label_text = R.style.MapDisabledLabelText;
        public static final int disabled_value_text = R.style.MapDisabledValueText;
    }

    /** Integer resource ids, read with Resources.getInteger. */
    public static final class IntegerResources {
        public static final int portraitColumns = R.integer.notes_portrait_columns;
        public static final int landscapeColumns = R.integer.notes_landscape_columns;
        /**
         * One divisor id per orientation, paired like the column ids above.
         */
        public static final int dialogHeightDivisorPortrait = R.integer.access_dialog_height_divisor_portrait;
        public static final int dialogHeightDivisorLandscape = R.integer.access_dialog_height_divisor_landscape;
    }
}

/*
 * Gathers the framework's resource ids into nested classes by resource kind, so framework code
 * writes ResourceIds.ColorIds.text_default and the like instead of using R directly. Each constant
 * is an int copied from this package's generated R class when its nested class is first loaded. It
 * is a resource id, never the resource's value, so callers still resolve it through Resources or a
 * Context with getString, getColor, getBoolean and so on. The nested class decides the resource
 * kind. That is why the same name, such as Settings or map_warning_button, can appear in two
 * classes, once as a string and once as a view id.
 */
package com.beltalia.emismobile.framework;

/**
 * The framework's resources under the names its code uses; each name points at an R resource.
 */
public final class ResourceIds {
    /**
     * Private, so the outer class is never instantiated; it only namespaces the nested classes.
     */
    private ResourceIds() {
    }

    /** Animations */
    public static final class Animations {
        /**
         * These are R.anim ids. Loading the animation still needs a Context, for example through
         * AnimationUtils.loadAnimation.
         */
        public static final int scrollUp = R.anim.scroll_up;
        public static final int shakeAnimation = R.anim.shake_animation;
    }

    /** Booleans */
    public static final class BoolResIds {
        /**
         * These are R.bool ids, not booleans. The flag comes from Resources.getBoolean, which lets
         * a qualified resource folder give a different answer for each device configuration.
         */
        public static final int filterTouchesWhenObscured = R.bool.filterTouchesWhenObscured;
        public static final int isTablet = R.bool.isTablet;
    }

    /** Text appearances (styles) */
    public static final class TextAppearances {
        /**
         * A style id, the kind that TextView.setTextAppearance takes.
         */
        public static final int failed_text_appearance = R.style.failed_text_appearance;
    }

    /** Colours */
    public static final class ColorIds {
        /**
         * Colour ids; ContextCompat.getColor or Resources.getColor turns one into the ARGB int
         * that a view or paint needs.
         */
        public static final int WebColorStandard = R.color.WebColorStandard;
        public static final int progress_fill = R.color.progress_fill;
        public static final int progress_track = R.color.progress_track;
        public static final int requiredMarker = R.color.requiredMarker;
        public static final int sync_complete_text = R.color.sync_complete_text;
        public static final int text_default = R.color.text_default;
        public static final int text_placeholder = R.color.text_placeholder;
    }

    /** Strings shared by the framework screens */
    public static final class CommonStrings {
        /**
         * String ids for text shared by framework screens and for settings kept as strings; each
         * needs getString to become text.
         */
        public static final int ACCESS_TOKEN_DETAIL = R.string.ACCESS_TOKEN_DETAIL;
        public static final int ACCESS_TOKEN_MESSAGE = R.string.ACCESS_TOKEN_MESSAGE;
        public static final int ACCESS_TOKEN_TITLE = R.string.ACCESS_TOKEN_TITLE;
        public static final int OK = R.string.OK;
        public static final int SelectLocationText = R.string.SelectLocationText;
        public static final int Settings = R.string.Settings;
        public static final int UnsecuredDeviceTitle = R.string.UnsecuredDeviceTitle;
        public static final int UnsecuredDeviceTitleRooted = R.string.UnsecuredDeviceTitleRooted;
        public static final int app_preferences = R.string.app_preferences;
        public static final int clinicianRoleAltMarker = R.string.clinicianRoleAltMarker;
        public static final int clinicianRoleExtraMarker = R.string.clinicianRoleExtraMarker;
        public static final int clinicianRoleMarker = R.string.clinicianRoleMarker;
        /**
         * database_name, database_patches_file and database_version are string ids too, so the
         * version arrives as text and has to be parsed before any numeric use.
         */
        public static final int database_name = R.string.database_name;
        public static final int database_patches_file = R.string.database_patches_file;
        public static final int database_version = R.string.database_version;
        public static final int externalRolePrefix = R.string.externalRolePrefix;
        public static final int guestRoleMarker = R.string.guestRoleMarker;
        public static final int identifierLabel = R.string.identifierLabel;
        public static final int map_warning_button = R.string.map_warning_button;
        public static final int map_warning_message = R.string.map_warning_message;
        public static final int map_warning_title = R.string.map_warning_title;
        public static final int no_access_button = R.string.no_access_button;
        public static final int no_access_title = R.string.no_access_title;
        public static final int notSet = R.string.notSet;
        public static final int offline_cause = R.string.offline_cause;
        public static final int patientRoleMarker = R.string.patientRoleMarker;
        public static final int privilegedRoleAltMarker = R.string.privilegedRoleAltMarker;
        public static final int privilegedRoleExtraMarker = R.string.privilegedRoleExtraMarker;
        public static final int privilegedRoleMarker = R.string.privilegedRoleMarker;
        public static final int problemOnsetDateMessage = R.string.problemOnsetDateMessage;
        public static final int regionIdentifierLabel = R.string.regionIdentifierLabel;
        public static final int rolePrefix = R.string.rolePrefix;
        public static final int scotlandRegion = R.string.scotlandRegion;
        public static final int sessionRefreshMessage = R.string.sessionRefreshMessage;
        public static final int sessionRefreshTitle = R.string.sessionRefreshTitle;
        public static final int spinner_hint = R.string.spinner_hint;
        public static final int spinner_placeholder = R.string.spinner_placeholder;
        public static final int sync_complete = R.string.sync_complete;
        public static final int sync_failed = R.string.sync_failed;
        public static final int sync_in_progress = R.string.sync_in_progress;
        public static final int visited = R.string.visited;
        public static final int visitedNotIn = R.string.visitedNotIn;
    }

    /** Dimensions */
    public static final class Dimensions {
        /**
         * Dimension ids; getDimensionPixelSize converts one to pixels for the current screen
         * density, so the thumbnail size in pixels follows the device density.
         */
        public static final int thumbnailHeight = R.dimen.thumbnailHeight;
        public static final int thumbnailWidth = R.dimen.thumbnailWidth;
    }

    /** Drawables */
    public static final class Drawable {
        /**
         * Drawable ids are split across Drawable, Drawable2 and DrawableIds, so a name must be
         * read from the class that declares it.
         */
        public static final int ic_clear = R.drawable.ic_clear;
        public static final int ic_search = R.drawable.ic_search;
    }

    /** Sync status icons and backgrounds */
    public static final class Drawable2 {
        /**
         * ic_sync_complete and ic_sync_completed point at two separate resources despite their
         * near names, so using one in place of the other loads a different drawable.
         */
        public static final int ic_sync_complete = R.drawable.ic_sync_complete;
        public static final int ic_sync_completed = R.drawable.ic_sync_completed;
        public static final int ic_sync_failed = R.drawable.ic_sync_failed;
        public static final int ic_sync_failed_action = R.drawable.ic_sync_failed_action;
        public static final int ic_sync_overwritten = R.drawable.ic_sync_overwritten;
        /**
         * The constant name differs from the resource name title_background, so a search for
         * titleBackground will not find the resource file.
         */
        public static final int titleBackground = R.drawable.title_background;
    }

    /** Drawables */
    public static final class DrawableIds {
        /**
         * PHOTO_PLACEHOLDER refers to the resource photo_placeholder; the constant and the
         * resource differ in spelling.
         */
        public static final int PHOTO_PLACEHOLDER = R.drawable.photo_placeholder;
        public static final int bullet = R.drawable.bullet;
        public static final int control_gradient = R.drawable.control_gradient;
        public static final int external_image = R.drawable.external_image;
    }

    /** Integers */
    public static final class IntegerIds {
        /**
         * Integer ids, resolved with Resources.getInteger. The divisors and the column count are
         * read from resources, so a resource qualifier can change them for each configuration.
         */
        public static final int dialogHeightDivisor = R.integer.dialogHeightDivisor;
        public static final int dialogWidthDivisorLandscape = R.integer.dialogWidthDivisorLandscape;
        public static final int dialogWidthDivisorPortrait = R.integer.dialogWidthDivisorPortrait;
        public static final int gridColumns = R.integer.gridColumns;
        public static final int requestTimeout = R.integer.requestTimeout;
    }

    /** Layouts */
    public static final class LayoutIds {
        /**
         * Layout ids for LayoutInflater. Several constants are spelled differently from their
         * resource files: IMAGE_WITH_LABEL, SettingsFragment, discardPopup and simpleImageView map
         * to image_with_label, settings_fragment, discard_popup and simple_image_view.
         */
        public static final int IMAGE_WITH_LABEL = R.layout.image_with_label;
        public static final int SettingsFragment = R.layout.settings_fragment;
        public static final int UnsecuredDevicePopupFragment = R.layout.unsecured_device_popup_fragment;
        public static final int alert_popup_item = R.layout.alert_popup_item;
        public static final int discardPopup = R.layout.discard_popup;
        public static final int form = R.layout.form;
        public static final int item_picker_row = R.layout.item_picker_row;
        public static final int logout_warning_popup = R.layout.logout_warning_popup;
        public static final int map_warning_popup = R.layout.map_warning_popup;
        public static final int simpleImageView = R.layout.simple_image_view;
        public static final int simple_txtview = R.layout.simple_txtview;
        public static final int sync_error_dialog_item = R.layout.sync_error_dialog_item;
        public static final int sync_progress_dialog = R.layout.sync_progress_dialog;
    }

    /** Remote-config defaults */
    public static final class RemoteConfigDefaults {
        /**
         * An R.xml id, which is how an XML defaults file is handed to an API that reads it as a
         * resource.
         */
        public static final int XML = R.xml.remote_config_defaults;
    }

    /** Preference names and keys */
    public static final class StringIds {
        /**
         * These are ids of the strings that name preference files and keys. The actual file or key
         * name is the resolved string, so changing the resource text changes where values are
         * stored, and values saved under the old name are no longer found.
         */
        public static final int sessionPreferencesName = R.string.sessionPreferencesName;
        public static final int timestampKeyName = R.string.timestampKeyName;
        public static final int timestampPreferencesName = R.string.timestampPreferencesName;
        public static final int userTokenKeyName = R.string.userTokenKeyName;
    }

    /** View ids */
    public static final class ViewIds {
        /**
         * View ids shared by framework layouts; findViewById with one of these finds a view only
         * in a layout that declares that id.
         */
        public static final int ApplicationInformation = R.id.ApplicationInformation;
        public static final int ConsultationTypeText = R.id.ConsultationTypeText;
        public static final int DOCUMENT_CONTAINER = R.id.DOCUMENT_CONTAINER;
        public static final int ICON_CONTAINER = R.id.ICON_CONTAINER;
        public static final int ICON_IMAGE = R.id.ICON_IMAGE;
        public static final int LEFT_ICON = R.id.LEFT_ICON;
        public static final int LOADING_SPINNER = R.id.LOADING_SPINNER;
        public static final int MESSAGE_CONTAINER = R.id.MESSAGE_CONTAINER;
        public static final int MESSAGE_LABEL = R.id.MESSAGE_LABEL;
        public static final int RIGHT_ICON = R.id.RIGHT_ICON;
        public static final int Settings = R.id.Settings;
        public static final int SettingsBottomDivider = R.id.SettingsBottomDivider;
        public static final int SettingsConsultationTypeLabel = R.id.SettingsConsultationTypeLabel;
        public static final int SettingsLocationLabel = R.id.SettingsLocationLabel;
        public static final int SettingsLocationLayout = R.id.SettingsLocationLayout;
        public static final int SettingsLocationSpinner = R.id.SettingsLocationSpinner;
        public static final int SettingsLocationText = R.id.SettingsLocationText;
        public static final int SettingsMainLayout = R.id.SettingsMainLayout;
        public static final int UnsecureDevicePopupMessage = R.id.UnsecureDevicePopupMessage;
        public static final int UnsecureDevicePopupPrimary = R.id.UnsecureDevicePopupPrimary;
        public static final int UnsecureDevicePopupSecondary = R.id.UnsecureDevicePopupSecondary;
        public static final int UnsecureDevicePopupTitle = R.id.UnsecureDevicePopupTitle;
        public static final int action_button = R.id.action_button;
        public static final int alert_popup_bullet = R.id.alert_popup_bullet;
        public static final int alert_popup_val = R.id.alert_popup_val;
        public static final int bodyText = R.id.bodyText;
        public static final int capturedDate = R.id.capturedDate;
        public static final int container = R.id.container;
        public static final int content_layout = R.id.content_layout;
        public static final int detail_view = R.id.detail_view;
        public static final int discardButton = R.id.discardButton;
        public static final int fileName = R.id.fileName;
        public static final int footer_icon = R.id.footer_icon;
        public static final int footer_text = R.id.footer_text;
        public static final int image_view = R.id.image_view;
        public static final int inner_layout = R.id.inner_layout;
        public static final int item_label = R.id.item_label;
        public static final int item_list = R.id.item_list;
        public static final int label_view = R.id.label_view;
        public static final int list_layout = R.id.list_layout;
        public static final int list_title_view = R.id.list_title_view;
        public static final int logout_warning_cancel = R.id.logout_warning_cancel;
        public static final int logout_warning_logout = R.id.logout_warning_logout;
        public static final int logout_warning_message = R.id.logout_warning_message;
        public static final int logout_warning_title = R.id.logout_warning_title;
        /**
         * Same name as CommonStrings.map_warning_button but an R.id value, so the enclosing class
         * decides whether a string or a view is meant.
         */
        public static final int map_warning_button = R.id.map_warning_button;
        public static final int map_warning_message = R.id.map_warning_message;
        public static final int map_warning_title = R.id.map_warning_title;
        public static final int menuAction = R.id.menuAction;
        public static final int msgTextTv = R.id.msgTextTv;
        public static final int negativeButton = R.id.negativeButton;
        public static final int neutralButton = R.id.neutralButton;
        public static final int photoContainer = R.id.photoContainer;
        public static final int photoImage = R.id.photoImage;
        public static final int positiveButton = R.id.positiveButton;
        public static final int progressBar = R.id.progressBar;
        public static final int progressText = R.id.progressText;
        public static final int renameButton = R.id.renameButton;
        public static final int retakeButton = R.id.retakeButton;
        public static final int simple_textview = R.id.simple_textview;
        public static final int status = R.id.status;
        public static final int subtitle_view = R.id.subtitle_view;
        public static final int titleText = R.id.titleText;
        public static final int title_view = R.id.title_view;
    }

    /** View ids of the form layout */
    public static final class id {
        /**
         * The class is named id so call sites read like R.id, as in ResourceIds.id.row1Layout. R
         * here is this package's own class, so home is the package's id and not android.R.id.home.
         */
        public static final int home = R.id.home;
        public static final int iconView = R.id.iconView;
        /**
         * The row ids are not uniform. Rows 1, 3 and 9 have an icon id, row 7 has a check box, row
         * 8 has only a left text and row 9 has no text ids, so code that walks the rows cannot
         * assume every kind of id exists for each row.
         */
        public static final int row10Layout = R.id.row10Layout;
        public static final int row10TextLeft = R.id.row10TextLeft;
        public static final int row10TextRight = R.id.row10TextRight;
        public static final int row11Layout = R.id.row11Layout;
        public static final int row11TextLeft = R.id.row11TextLeft;
        public static final int row11TextRight = R.id.row11TextRight;
        public static final int row1Icon = R.id.row1Icon;
        public static final int row1Layout = R.id.row1Layout;
        public static final int row1TextLeft = R.id.row1TextLeft;
        public static final int row1TextRight = R.id.row1TextRight;
        public static final int row2Layout = R.id.row2Layout;
        public static final int row2TextLeft = R.id.row2TextLeft;
        public static final int row2TextRight = R.id.row2TextRight;
        public static final int row3Icon = R.id.row3Icon;
        public static final int row3Layout = R.id.row3Layout;
        public static final int row3TextLeft = R.id.row3TextLeft;
        public static final int row3TextRight = R.id.row3TextRight;
        public static final int row4Layout = R.id.row4Layout;
        public static final int row4TextLeft = R.id.row4TextLeft;
        public static final int row4TextRight = R.id.row4TextRight;
        public static final int row5Layout = R.id.row5Layout;
        public static final int row5TextLeft = R.id.row5TextLeft;
        public static final int row5TextRight = R.id.row5TextRight;
        public static final int row6Layout = R.id.row6Layout;
        public static final int row6TextLeft = R.id.row6TextLeft;
        public static final int row6TextRight = R.id.row6TextRight;
        public static final int row7CheckBox = R.id.row7CheckBox;
        public static final int row7Layout = R.id.row7Layout;
        public static final int row7TextLeft = R.id.row7TextLeft;
        public static final int row7TextRight = R.id.row7TextRight;
        public static final int row8Layout = R.id.row8Layout;
        public static final int row8TextLeft = R.id.row8TextLeft;
        public static final int row9Icon = R.id.row9Icon;
        public static final int titleView = R.id.titleView;
    }
}

/*
 * Gives this module's resource ids fixed names that callers use. Each field in StringIds copies
 * the matching R.string id from this package's R, so renaming a resource means changing only the
 * right-hand side here. Nothing else is computed or stored.
 */
package com.beltalia.emismobile.resources;

/**
 * Resources of the resources module under the names its callers use; each points at an R resource.
 */
public final class ResourceIds {
    /**
     * Private so the holder is never instantiated; callers only read its static ids.
     */
    private ResourceIds() {
    }

    /** Default server addresses and the no-network messages. */
    public static final class StringIds {
        /**
         * The four default server address ids come first. The no_network entries that follow form
         * a title and message pair for each action (sync, document download, template download,
         * patient find, appointment booking), plus one shared button label.
         */
        public static final int defaultUrl = R.string.default_url;
        public static final int defaultBaseUrl = R.string.default_base_url;
        public static final int defaultSecondaryUrl = R.string.default_secondary_url;
        public static final int defaultB2cUrl = R.string.default_b2c_url;
        public static final int no_network_button = R.string.no_network_button;
        public static final int no_network_sync_title = R.string.no_network_sync_title;
        public static final int no_network_sync_message = R.string.no_network_sync_message;
        public static final int no_network_download_document_title = R.string.no_network_download_document_title;
        public static final int no_network_download_document_message = R.string.no_network_download_document_message;
        public static final int no_network_download_template_title = R.string.no_network_download_template_title;
        public static final int no_network_download_template_message = R.string.no_network_download_template_message;
        public static final int no_network_patient_find_title = R.string.no_network_patient_find_title;
        public static final int no_network_patient_find_message = R.string.no_network_patient_find_message;
        public static final int no_network_book_appointment_title = R.string.no_network_book_appointment_title;
        public static final int no_network_book_appointment_message = R.string.no_network_book_appointment_message;
    }
}

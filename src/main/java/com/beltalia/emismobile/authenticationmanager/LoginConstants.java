package com.beltalia.emismobile.authenticationmanager;

/**
 * The login screen's resources under the names LoginActivity uses; each points at an R resource.
 */
public final class LoginConstants {
    private LoginConstants() {
    }

    public static final class Layouts {
        public static final int activityLogin = R.layout.activity_login;
    }

    public static final class Ids {
        public static final int toolbar = R.id.toolbar;
        public static final int fragmentContainer = R.id.content_frame;
    }

    public static final class Strings {
        public static final int tamperedTitle = R.string.tampered_title;
        public static final int tamperedBody = R.string.tampered_body;
        public static final int negativeButtonName = R.string.negative_button_default;
    }
}

/*
 * Wraps an inflated user data warning layout and finds its title, body, user list and two buttons
 * once, so the warning code uses fields instead of repeated lookups. It is created through bind.
 */
package com.beltalia.emismobile.framework.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.beltalia.emismobile.framework.R;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * The unsynced / unfinished user data warning's views (layout user_data_warning).
 */
public final class UserDataWarningBinding {
    private final LinearLayout root;
    public final EmisTextView titleText;
    public final EmisTextView bodyText;
    public final ListView userDataWarningUserList;
    public final EmisTextView positiveButton;
    public final EmisTextView negativeButton;

    private UserDataWarningBinding(LinearLayout root) {
        this.root = root;
        titleText = root.findViewById(R.id.user_data_warning_title);
        bodyText = root.findViewById(R.id.user_data_warning_body);
        userDataWarningUserList = root.findViewById(R.id.user_data_warning_user_list);
        positiveButton = root.findViewById(R.id.positive_button);
        negativeButton = root.findViewById(R.id.negative_button);
    }

    public LinearLayout getRoot() {
        return root;
    }

    /**
     * The view must be a LinearLayout or the cast throws. Any id absent under it leaves the
     * matching field null.
     */
    public static UserDataWarningBinding bind(View view) {
        return new UserDataWarningBinding((LinearLayout) view);
    }
}

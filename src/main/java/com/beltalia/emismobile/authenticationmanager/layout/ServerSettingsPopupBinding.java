/*
 * Inflates the server settings dialog and resolves its inputs, switch, error line and buttons once
 * into final fields. It supports both attached and unattached inflation and returns the dialog's
 * own root either way.
 */
package com.beltalia.emismobile.authenticationmanager.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.beltalia.emismobile.authenticationmanager.R;

/**
 * Holds the views of the server settings dialog (layout server_settings_popup): the server and
 * sign-in addresses, the offline switch, the error line and the two buttons.
 */
public final class ServerSettingsPopupBinding {
    private final LinearLayout root;
    public final EditText hostInput;
    public final EditText identityInput;
    public final SwitchCompat offlineSwitch;
    public final TextView errorMessage;
    public final Button resetButton;
    public final Button confirmButton;

    /**
     * A view id missing from the layout leaves its field null.
     */
    private ServerSettingsPopupBinding(LinearLayout root) {
        this.root = root;
        hostInput = root.findViewById(R.id.host_input);
        identityInput = root.findViewById(R.id.identity_input);
        offlineSwitch = root.findViewById(R.id.offline_switch);
        errorMessage = root.findViewById(R.id.error_message);
        resetButton = root.findViewById(R.id.reset_button);
        confirmButton = root.findViewById(R.id.confirm_button);
    }

    public static ServerSettingsPopupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, inflate adds the view to parent and returns parent itself, not
        // the new view.
        View view = inflater.inflate(R.layout.server_settings_popup, parent, attachToParent);
        // When attached, the new view is parent's last child, so it is taken from there. Otherwise
        // the inflated view is the root. The root must be a LinearLayout, or the cast throws.
        return new ServerSettingsPopupBinding((LinearLayout) (attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : view));
    }

    public LinearLayout getRoot() {
        return root;
    }
}

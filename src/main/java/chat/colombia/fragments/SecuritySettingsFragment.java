/*
 * Shows and edits the account password and an on/off status. A checkbox reveals the password
 * fields, the change button sends both new entries to the host, and a toggle reports status
 * changes to the host. Both actions go through ChatActions, which the host activity is expected to
 * implement. The condition comes from the argument bundle and the current password from
 * AppSettings. Both are applied in onViewCreated, once the views exist.
 */
package chat.colombia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import chat.colombia.R;
import chat.colombia.core.ChatActions;
import chat.colombia.message.AccountSettings;
import chat.colombia.prefs.AppSettings;

@SuppressLint("ValidFragment")
public class SecuritySettingsFragment extends Fragment {

    /**
     * onViewCreated reads this argument. The fragment must therefore be created through the
     * three-argument constructor with non-null AccountSettings before it is shown.
     */
    private static final String CONDITION_KEY = "condicion";

    // Layout para el Password
    private LinearLayout passwordLayout;
    private CheckBox enableCheckBox;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private Button changePasswordButton;
    private TextView currentPasswordText;
    private ToggleButton statusToggle;
    private AppSettings preferences;
    private ChatActions listener;
    private Activity activity;
    private AccountSettings accountSettings;

    /**
     * Only changes visibility of the password section. Text already entered stays in the fields
     * while hidden.
     */
    View.OnClickListener enableClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (enableCheckBox.isChecked()) {
                passwordLayout.setVisibility(View.VISIBLE);
            } else {
                passwordLayout.setVisibility(View.GONE);
            }
        }
    };

    View.OnClickListener changeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Does nothing unless the checkbox is ticked, so no change is sent while the section
            // is hidden.
            if (enableCheckBox.isChecked()) {
                // Both entries are lowercased and trimmed. Whether they match is left to
                // changePassword in the host.
                String clave = newPasswordField.getText().toString().toLowerCase().trim();
                String clave2 = confirmPasswordField.getText().toString().toLowerCase().trim();
                listener.changePassword(clave, clave2);
            }
        }
    };

    /**
     * Used when the system rebuilds the fragment. In that case preferences and listener are filled
     * in onAttach.
     */
    public SecuritySettingsFragment() { }

    @SuppressLint("ValidFragment")
    public SecuritySettingsFragment(Activity activity, Context context, AccountSettings accountSettings) {
        // With null settings no arguments are set, and the condition lookup in onViewCreated has
        // nothing to read.
        if(accountSettings != null) {
            this.accountSettings = accountSettings;
            // Kept in the arguments, which the system gives back to a rebuilt fragment.
            Bundle args = new Bundle();
            args.putString(CONDITION_KEY, accountSettings.getCondition());
            setArguments(args);
        }
        this.activity = activity;
        preferences = new AppSettings(activity);
        try {
            // If the activity does not implement ChatActions, it is finished and listener stays
            // null.
            listener = (ChatActions) activity;
        } catch(ClassCastException e) {
            // The host activity must implement ChatActions
            activity.finish();
        }
    }

    /**
     * Shows the password as HTML after a bold label. Below API 24 the one-argument fromHtml is
     * used, because the flag overload does not exist there.
     */
    public void setPasswordStatus(String password, String condition) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentPasswordText.setText(Html.fromHtml("<b>Contraseña Actual:</b> " + password, Html.FROM_HTML_MODE_LEGACY));
        } else {
            currentPasswordText.setText(Html.fromHtml("<b>Contraseña Actual:</b> " + password));
        }



        // Only "off", in any letter case, unchecks the toggle. Any other value checks it.
        if(condition.toLowerCase().equals("off"))
            statusToggle.setChecked(false);
        else
            statusToggle.setChecked(true);


        // Attached after the initial setChecked, so showing the stored state does not call
        // changeStatus. Each later flip sends the new checked state.
        statusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                listener.changeStatus(isChecked);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment rebuilt by the system through the empty constructor takes these from its host.
        if (preferences == null)
            preferences = new AppSettings(context);
        // If the host is not a ChatActions, listener stays null here.
        if (listener == null && context instanceof ChatActions)
            listener = (ChatActions) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_seguridad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //BEGIN: Contraseña
        passwordLayout = (LinearLayout) view.findViewById(R.id.passcontent);
        enableCheckBox = (CheckBox) view.findViewById(R.id.checkBoxClave);
        enableCheckBox.setOnClickListener(enableClickListener);
        newPasswordField = (EditText) view.findViewById(R.id.edit_clave);
        confirmPasswordField= (EditText) view.findViewById(R.id.edit_clave2);
        changePasswordButton = (Button) view.findViewById(R.id.cambiar_clave);
        changePasswordButton.setOnClickListener(changeClickListener);
        currentPasswordText = (TextView) view.findViewById(R.id.pass_text);
        statusToggle = (ToggleButton) view.findViewById(R.id.status_toggle);

        // The stored password comes from preferences; the condition comes from the argument bundle
        // the constructor set.
        setPasswordStatus(preferences.getMyPass(), getArguments().getString(CONDITION_KEY));
    }
}

/*
 * Shows the login form and routes its three buttons. Login passes the trimmed username and
 * password to the hosting activity through ChatActions; the other two buttons open the
 * password-recovery and registration activities.
 */
package chat.colombia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import chat.colombia.R;
import chat.colombia.activity.RecuperarActivity;
import chat.colombia.activity.RegistroActivity;
import chat.colombia.core.ChatActions;

public class LoginFragment extends Fragment {
    private ChatActions listener;
    private Activity activity;

    private EditText userField;
    private EditText passField;
    private Button loginButton;
    private Button recoverButton;
    private Button signupButton;

    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both values are trimmed, so surrounding spaces never reach login; empty fields are
            // passed on as empty strings.
            listener.login(userField.getText().toString().trim(), passField.getText().toString().trim());
        }
    };

    View.OnClickListener recoverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // activity is set in onCreate, which runs before the view exists and therefore before
            // any click.
            startActivity(new Intent(activity, RecuperarActivity.class));
        }
    };

    View.OnClickListener signupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(activity, RegistroActivity.class));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is attached before onCreate, so getActivity returns the host here. If the
        // host does not implement ChatActions, it is finished and listener stays null, so a login
        // click would fail.
        this.activity = getActivity();

        try{
            this.listener = (ChatActions)this.activity;
        }
        catch (ClassCastException e){
            this.activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        userField = (EditText)view.findViewById(R.id.namelogin);
        passField = (EditText)view.findViewById(R.id.passlogin);

        loginButton = (Button)view.findViewById(R.id.login);
        loginButton.setOnClickListener(loginClickListener);

        recoverButton = (Button)view.findViewById(R.id.recover);
        recoverButton.setOnClickListener(recoverClickListener);

        signupButton = (Button)view.findViewById(R.id.signup);
        signupButton.setOnClickListener(signupClickListener);
    }
}

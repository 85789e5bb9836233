/*
 * Runs the start screen where a user picks a nickname, accepts the terms and age dialogs, and
 * optionally enters an account password before joining the chat. Connect taps pass through
 * submitNickname (format checks) and proceedWithLogin (checkbox and password rules). Guests go
 * straight to connectChat, while account holders are verified by LoginTask, whose result reaches
 * saveAccount and then connectChat. connectChat fills the Chatsi singleton, waits behind a
 * progress dialog and opens ChatActivity. Stored preferences are read through prefsReader and
 * written through AlertStorage, and dismissDialogs keeps at most one tracked dialog on screen.
 */
package chat.colombia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.colombia.Chatsi;
import chat.colombia.R;
import chat.colombia.ui.ChatNotice;
import chat.colombia.net.EnvironmentChecker;
import chat.colombia.net.HttpPoster;
import chat.colombia.net.PlayServicesChecker;
import chat.colombia.prefs.AlertStorage;
import chat.colombia.prefs.AppSettings;
import chat.colombia.views.FixTextView;
import chat.colombia.views.OnboardingTour;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad de Inicio
 */

public class MainActivity extends AppCompatActivity {
    /**
     * Progress dialog shown while connectChat waits; it is closed by the delayed runnable through
     * dismissDialogs.
     */
    private AlertDialog connectingDialog;
    /**
     * Written by LoginTask on its background thread and read later inside the runnable it posts to
     * the UI thread.
     */
    private String serverMessage = "";
    /**
     * Trimmed nickname captured by proceedWithLogin and read by LoginTask in the background, so it
     * must be set before the task starts.
     */
    private String nickValue = "";
    /**
     * Trimmed password captured by proceedWithLogin; an empty value selects the guest path,
     * anything else sends LoginTask.
     */
    private String passValue = "";
    private EditText nickField;
    private EditText passField;
    private CheckBox termsCheck;
    private CheckBox ageCheck;
    private CheckBox accountCheck;
    /**
     * True for 2000 ms after a first back press, during which a second press exits.
     */
    private boolean backPressedOnce = false;
    private InterstitialAd interstitialAd;

    /**
     * Set by checkPermissions, verifyPermissions or onRequestPermissionsResult; connectChat only
     * proceeds when it is true.
     */
    private boolean permissionsGranted = false;
    private AlertDialog permissionDialog;

    private Button connectButton;
    private Button closeButton;
    private Button signUpButton;
    private Button loginButton;
    private RelativeLayout passLayout;

    /**
     * Read side of the stored settings; every write in this class goes through a new AlertStorage
     * instead.
     */
    private AppSettings prefsReader;

    private AlertDialog logoutDialog;
    private AlertDialog messageDialog;
    private AlertDialog updateDialog;
    private AlertDialog feedbackDialog;
    private AlertDialog termsDialog;
    private AlertDialog accountQuestionDialog;

    /**
     * Tapping the box toggles it, but the terms dialog then sets its final checked state from the
     * button pressed.
     */
    View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showTermsDialog();
        }
    };

    /**
     * Same pattern as the terms box: the age dialog's buttons decide the checkbox state.
     */
    View.OnClickListener ageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showAgeDialog();
        }
    };

    /**
     * Opens the account question, whose answer sets the checkbox and shows or hides the password
     * row.
     */
    View.OnClickListener accountQuestionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showAccountQuestionDialog();
        }
    };

    /**
     * Request code 1235 must match the check in onActivityResult, which logs out when the profile
     * screen returns the logout flag.
     */
    View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivityForResult(new Intent(MainActivity.this, CuentaActivity.class),1235);
        }
    };

    View.OnClickListener signUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(MainActivity.this, RegistroActivity.class));
        }
    };

    View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logout();
        }
    };

    View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            submitNickname();
        }
    };

    /**
     * Any edit to the nickname, even one typed character, empties the password field, so a
     * remembered password is never sent with a different nick.
     */
    TextWatcher nickTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            passField.setText("");
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Starts loading the interstitial early so it may be ready when connectChat's delayed runnable
     * checks isLoaded.
     */
    private void setupAds() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Validates the trimmed nickname in a fixed order, blank, then too short, then bad characters,
     * and shows the first failure; only a nick passing every check reaches proceedWithLogin.
     */
    private void submitNickname() {
        dismissDialogs();

        String nickValue = nickField.getText().toString();
        // The first character must be a letter or underscore; later ones may be letters, digits or
        // ^ - ` [ ] { } | _ \. For example "Juan_1" passes, "3abc" fails on its first character
        // and "ana.b" fails on the dot.
        Pattern pattern = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");

        String msgError = null;

        // A nickname of only spaces trims to an empty string and therefore gets the blank-nickname
        // message here.
        if (nickValue.trim().isEmpty() || nickValue.trim().equals("")) {
            msgError = getResources().getString(R.string.validation_blank_nickname);
        } else if (nickValue.trim().length() < 3) {
            msgError = getResources().getString(R.string.validation_short_nickname);
        } else if (nickValue.trim().equals(" ")) {
            msgError = getResources().getString(R.string.validation_blank_nickname);
        } else if (!pattern.matcher(nickValue.trim()).matches()) {
            msgError = getResources().getString(R.string.validation_invalid_nickname);
        } else {
            // The early return skips showMessage; every other branch has set msgError to a
            // non-null string.
            proceedWithLogin();
            return;
        }

        showMessage(msgError);

    }

    /**
     * Runtime permission requests exist only from API 23 (M); below that, permissions are granted
     * at install.
     */
    private boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum of the two checks equals 0
     * only when both permissions are granted.
     */
    private boolean hasInternetPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET)
                + ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks run in a fixed order: terms box, age box, then whether the password matches the
     * account box. Only when all pass does it choose between the guest path and server
     * verification.
     */
    private void proceedWithLogin() {
        nickValue = this.nickField.getText().toString().trim();
        passValue = this.passField.getText().toString().trim();

        if (!termsCheck.isChecked()) {
            showTermsDialog();
        } else if (!ageCheck.isChecked()) {
            showAgeDialog();
        } else if (accountCheck.isChecked() && passValue.isEmpty()) {
            showMessage("Si tienes una cuenta registrada, ingresa tu contraseña");
        } else if (!accountCheck.isChecked() && !passValue.isEmpty()) {
            passField.setText("");
            passValue = "";
            proceedWithLogin();
        } else {
            // Guest path: stores auth false and an empty password, keeps the nickname and box
            // states, and connects immediately without contacting the server.
            if (passValue.isEmpty() && passValue.equals("")) {
                AlertStorage prefs = new AlertStorage();
                prefs.put(this, getString(R.string.key_auth), false);
                prefs.put(this, getString(R.string.key_my_terms), termsCheck.isChecked());
                prefs.put(this, getString(R.string.key_my_age), ageCheck.isChecked());
                prefs.put(this, getString(R.string.key_my_nick), nickValue);
                prefs.put(this, getString(R.string.key_my_pass), "");

                connectChat();
            } else {
                // A password is present, so the server must accept it first; LoginTask reads
                // nickValue and passValue set above.
                new LoginTask().execute();
            }
        }
    }

    /**
     * Opens ChatActivity and closes this screen. When the singleton's connection state is 0 it
     * sets state 3, marks the connection as wanted and adds the "connect" extra, so the chat
     * screen is asked to connect. Any other state opens the chat without that extra.
     */
    private void openChat() {
        Chatsi chatsi = Chatsi.getInstance();
        Intent intent = new Intent(MainActivity.this, ChatActivity.class);

        if (chatsi.getConnectionState() == 0) {
            chatsi.setConnectionState(3);

            chatsi.setConnectionWanted(true);

            intent.putExtra("connect", true);
        }

        startActivity(intent);
        // RESULT_OK is set before finish so a caller that started this screen for a result
        // receives it.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Restores the saved checkbox states and nickname. A stored password also checks the account
     * box, but the password row's visibility is not changed here.
     */
    private void loadSavedLogin() {
        String myNick = prefsReader.getMyNick();
        String myPass = prefsReader.getMyPass();
        boolean myTerms = prefsReader.isMyTerms();
        boolean myAge = prefsReader.isMyAge();

        termsCheck.setChecked(myTerms);
        ageCheck.setChecked(myAge);

        if (!myNick.equals("") && !myNick.isEmpty()) {
            nickField.setText(myNick);
            // Moves the cursor to the end of the restored nickname.
            nickField.setSelection(nickField.getText().length());
        }

        if (!myPass.equals("") && !myPass.isEmpty()) {
            passField.setText(myPass);
            accountCheck.setChecked(true);
        }
    }

    /**
     * Asks for age confirmation. This dialog is not kept in a field, so dismissDialogs does not
     * close it.
     */
    private void showAgeDialog() {
        dismissDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.dialog_age_title));

        TextView textview = new TextView(this);
        final int dps = 15;
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 15 dp to pixels, rounded: at density 2.0 that is 30 + 0.5 = 30 px, and at
        // density 1.5 it is 22.5 + 0.5 = 23 px.
        final int padding = (int) (dps * scale + 0.5f);

        textview.setPadding(padding, padding, padding, padding);
        textview.setTextSize(12f);
        textview.setText(getResources().getString(R.string.dialog_age_text));
        builder.setView(textview);

        // Not cancelable, so the user must press one of the buttons, and each button writes the
        // age flag.
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertStorage alertStorage = new AlertStorage();

                ageCheck.setChecked(true);
                alertStorage.put(MainActivity.this, getString(R.string.key_my_age), true);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertStorage alertStorage = new AlertStorage();

                ageCheck.setChecked(false);
                alertStorage.put(MainActivity.this, getString(R.string.key_my_age), false);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Fills the Chatsi singleton with profile, server, port, username and optional NickServ
     * commands, then either opens the chat after a delay or starts the permission check.
     */
    public void connectChat() {
        Chatsi chatsi = Chatsi.getInstance();

        EnvironmentChecker environmentChecker = new EnvironmentChecker(this);

        chatsi.setProfileName(nickField.getText().toString().trim());
        chatsi.setProfileStatus(environmentChecker.buildLoginCode());
        chatsi.setProfileExtra(environmentChecker.buildDeviceInfo());
        chatsi.setServer("Si me Robas TE DENUNCIO");
        // Port 6667 is the common plain-text IRC port, which fits the PRIVMSG NICKSERV commands
        // built below.
        chatsi.setPort(6667);
        chatsi.setUsername(getString(R.string.app_name));

        // Reads the fields again instead of nickValue and passValue, so this works the same when
        // called from saveAccount or from LoginTask's fallback paths.
        String passCode = passField.getText().toString().trim();
        String nick = nickField.getText().toString().trim();


        // A non-empty password adds two commands: GHOST for the nick first, then IDENTIFY, so any
        // session already holding the nick is handled before identifying. An empty password adds
        // none.
        if (!passCode.isEmpty() || !passCode.equals("")) {
            ArrayList<String> identifyCommands = new ArrayList<>();
            identifyCommands.add("PRIVMSG NICKSERV GHOST " + nick + " " + passCode);
            identifyCommands.add("PRIVMSG NICKSERV IDENTIFY " + nick + " " + passCode);

            chatsi.setLoginCommands(identifyCommands);
        }

        // Without permissions nothing connects here; checkPermissions may show a dialog, and the
        // user must press connect again afterwards.
        if (permissionsGranted) {
            dismissDialogs();

            try {
                // Any failure showing the progress dialog is swallowed so the connection still
                // goes ahead.
                showConnectingDialog();
            } catch (Exception ignored) {
            }

            // The Handler is created on the UI thread, so the runnable runs there after 7000 ms.
            // It closes the progress dialog, opens the chat and shows the ad only when Play
            // Services is present and the ad has finished loading.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialogs();
                    openChat();

                    // show interstitial ad
                    if (PlayServicesChecker.isPlayServicesInstalled(MainActivity.this)
                            && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }, 7000);
        } else {
            checkPermissions();
        }

    }

    /**
     * Closes other tracked dialogs and shows a message that only the accept button can close.
     */
    public void showMessage(String message) {
        dismissDialogs();

        messageDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        messageDialog.dismiss();
                    }
                }).create();
        messageDialog.show();
    }

    /**
     * Shows the update notice only when both an id and a non-empty message exist. Pressing accept
     * stores the id as the last one seen, which stops checkVersionUpdate from showing it again.
     * Cancelling through back stores nothing, so it returns next time.
     */
    public void showUpdateDialog(String message, final Integer jsonLast) {
        dismissDialogs();

        // updateDialog Dialog cleaning
        if (updateDialog != null) {
            if (updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        }

        if (jsonLast == null || message.isEmpty()) {
            return;
        }

        updateDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AlertStorage prefs = new AlertStorage();
                        prefs.put(MainActivity.this, getString(R.string.key_json_last), jsonLast.intValue());
                        updateDialog.dismiss();
                    }
                }).create();
        updateDialog.show();
    }

    /**
     * Runs after the server accepts the account. It stores the authenticated flag, picture, both
     * confirmations, nick and password, then connects; connectChat then finds the password in the
     * field and adds the identify commands.
     */
    public void saveAccount(String nick, String pass, String pic) {
        dismissDialogs();

        AlertStorage prefs = new AlertStorage();
        prefs.put(this, getString(R.string.key_auth), true);
        prefs.put(this, getString(R.string.key_my_pic), pic);
        prefs.put(this, getString(R.string.key_my_terms), true);
        prefs.put(this, getString(R.string.key_my_age), true);
        prefs.put(this, getString(R.string.key_my_nick), nick);
        prefs.put(this, getString(R.string.key_my_pass), pass);

        connectChat();
    }

    /**
     * Clears the stored auth flag and credentials at once, shows a progress dialog, and after 1500
     * ms resets the form. refreshLoginState then sees auth false and re-enables the fields.
     */
    public void logout() {
        AlertStorage prefs = new AlertStorage();
        prefs.put(this, getString(R.string.key_auth), false);
        prefs.put(this, getString(R.string.key_my_nick), "");
        prefs.put(this, getString(R.string.key_my_pass), "");

        showLogoutDialog();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLoginState();

                nickField.setEnabled(true);
                nickField.setText("");
                passField.setEnabled(true);
                passField.setText("");
                accountCheck.setChecked(false);
                passLayout.setVisibility(View.GONE);

                if (logoutDialog != null) {
                    if (logoutDialog.isShowing()) {
                        logoutDialog.dismiss();
                    }
                }

            }
        }, 1500);
    }

    /**
     * Called from onResume and after logout. When authenticated it locks both fields with the
     * stored credentials and shows the close button instead of sign-up; otherwise it unlocks the
     * fields and unchecks the account box without clearing them.
     */
    public void refreshLoginState() {
        if (prefsReader.isAuth()) {
            String nick = prefsReader.getMyNick();
            String pass = prefsReader.getMyPass();

            signUpButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);

            nickField.setEnabled(false);
            passField.setEnabled(false);

            nickField.setText(nick);
            passField.setText(pass);
            accountCheck.setChecked(true);

        } else {
            signUpButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
            accountCheck.setChecked(false);

            nickField.setEnabled(true);
            passField.setEnabled(true);
        }
    }

    /**
     * Stores the device's ANDROID_ID and the current date and time, formatted in the default
     * locale, as text.
     */
    public void saveLoginInfo() {
        // Obtengo el ID del dispositivo
        String id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        String date = DateFormat.getDateTimeInstance().format(new Date());

        AlertStorage prefs = new AlertStorage();
        prefs.put(this, getString(R.string.key_login_id), id);
        prefs.put(this, getString(R.string.key_login_date), date);
    }

    /**
     * Runs only while the first-run flag is set. It shows the tour, records login info, resets the
     * run counter to 0 and clears the flag so this happens once.
     */
    public void showWelcomeIfFirstRun() {
        if (!prefsReader.isFirstMain()) {
            return;
        }

        OnboardingTour onboardingTour = new OnboardingTour(this);
        onboardingTour.show();

        saveLoginInfo();

        AlertStorage prefs = new AlertStorage();
        prefs.put(this, getString(R.string.key_run_number), 0);
        prefs.put(this, getString(R.string.key_first_main), false);
    }

    /**
     * jsonLast is the notice id the user last acknowledged and jsonId the current one; any
     * difference shows the update dialog, otherwise EnvironmentChecker sends its alert check.
     */
    public void checkVersionUpdate() {
        int jsonLast = prefsReader.getJsonLast();
        int jsonId = prefsReader.getJsonId();

        if (jsonLast != jsonId) {
            showUpdateDialog(prefsReader.getJsonMessage(), jsonId);
        } else {
            EnvironmentChecker environmentChecker = new EnvironmentChecker(this);
            environmentChecker.sendAlertCheck();
        }
    }

    /**
     * Reads the count before writing count + 1, so the launch that reads 10 stores 11 and asks for
     * a rating. Prompts repeat at 15, 20 and every 5 up to 50, until the ratings flag is stored.
     */
    public void countRuns() {
        int runNumber = prefsReader.getRunNumber();

        // cuento los inicios y pido la valoración
        AlertStorage prefs = new AlertStorage();
        prefs.put(this, getString(R.string.key_run_number), runNumber + 1);

        if (!prefsReader.isRatings() && (runNumber == 10 || runNumber == 15 || runNumber == 20 || runNumber == 25 || runNumber == 30 || runNumber == 35 || runNumber == 40 || runNumber == 45 || runNumber == 50)) {
            showRatingDialog();
        }
    }

    /**
     * Closes the update dialog and finishes the activity 700 ms later.
     */
    public void exitApp() {

        if (updateDialog != null) {
            if (updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 700);
    }

    /**
     * Below API 23 nothing has to be requested, so the flag is set straight away.
     */
    public void checkPermissions() {
        if (needsRuntimePermissions()) {
            verifyPermissions();
        } else {
            permissionsGranted = true;
        }
    }

    /**
     * Uses the same sum test as hasInternetPermission. When either permission is missing it
     * explains the need first instead of requesting at once.
     */
    public void verifyPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        int permissionCheck = this.checkSelfPermission(Manifest.permission.INTERNET) + this.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog();
        } else {
            permissionsGranted = true;
        }
    }

    /**
     * Later only closes the dialog, so the next matching run count asks again. Rate opens the
     * store link and stores the ratings flag, which stops countRuns from asking.
     */
    @SuppressLint("InflateParams")
    public void showRatingDialog() {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.layout_feedback, null);

        feedbackDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false)
                .setView(convertView)
                .setNegativeButton("Más tarde", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        feedbackDialog.dismiss();
                    }
                })
                .setPositiveButton("Valorar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        feedbackDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getResources().getString(R.string.google_play)));
                        startActivity(intent);

                        AlertStorage prefs = new AlertStorage();
                        prefs.put(MainActivity.this, getString(R.string.key_ratings), true);
                    }
                }).create();

        feedbackDialog.show();
    }

    /**
     * Not cancelable; it stays until connectChat's delayed runnable calls dismissDialogs.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showConnectingDialog() {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.layout_dialog_progress, null);
        TextView message = convertView.findViewById(R.id.message);
        message.setText("Cargando componentes... Espere por favor");

        connectingDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false)
                .setView(convertView).create();
        connectingDialog.show();
    }

    /**
     * Not cancelable; logout's delayed runnable closes it after resetting the form.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showLogoutDialog() {

        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.layout_dialog_progress, null);
        TextView message = convertView.findViewById(R.id.message);
        message.setText("Cerrando Sesión...");

        logoutDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false)
                .setView(convertView).create();
        logoutDialog.show();
    }

    /**
     * Accept requests both permissions with code 123, which onRequestPermissionsResult matches;
     * cancel closes the activity.
     */
    public void showPermissionDialog() {
        dismissDialogs();

        permissionDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage("PARA PODER CONECTAR AL CHAT NECESITAS PROPORCIONAR PERMISOS PARA UTILIZAR INTERNET Y ACCESO A LA RED. ¿ESTAS DE ACUERDO?")
                .setCancelable(false)
                .setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        permissionDialog.dismiss();

                        if (needsRuntimePermissions()) {
                            final String[] permissionStrings = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};
                            final int requestCode = 123;
                            requestPermissions(permissionStrings, requestCode);
                        }
                    }
                })

                .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        permissionDialog.dismiss();
                        finish();
                    }
                }).create();
        permissionDialog.show();
    }

    /**
     * Closes every dialog kept in a field. Each show method calls this first, so a new dialog
     * replaces any visible one; the age dialog is not tracked here.
     */
    public void dismissDialogs() {
        if (logoutDialog != null) {
            if (logoutDialog.isShowing()) {
                logoutDialog.dismiss();
            }
        }

        if (messageDialog != null) {
            if (messageDialog.isShowing()) {
                messageDialog.dismiss();
            }
        }

        if (updateDialog != null) {
            if (updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        }

        if (feedbackDialog != null) {
            if (feedbackDialog.isShowing()) {
                feedbackDialog.dismiss();
            }
        }

        if (permissionDialog != null) {
            if (permissionDialog.isShowing()) {
                permissionDialog.dismiss();
            }
        }

        if (termsDialog != null) {
            if (termsDialog.isShowing()) {
                termsDialog.dismiss();
            }
        }

        if (connectingDialog != null) {
            if (connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
        }

        if (accountQuestionDialog != null) {
            if (accountQuestionDialog.isShowing()) {
                accountQuestionDialog.dismiss();
            }
        }
    }

    /**
     * Ignores cancelled results and results without data. Only request 1235 carrying the
     * chat_profile_logout flag triggers logout.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_CANCELED || data == null) {
            return;
        }

        if (requestCode == 1235 && data.getBooleanExtra("chat_profile_logout", false)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logout();
                }
            });
        }
    }

    /**
     * The first press shows a notice and opens a 2000 ms window; a second press inside it calls
     * exitApp, and after it the flag resets.
     */
    @Override
    public void onBackPressed() {
        if (!backPressedOnce) {
            new ChatNotice(this,
                    "Presiona atrás de nuevo para cerrar la aplicación.",
                    R.drawable.a_ok).show();

            backPressedOnce = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        } else {
            exitApp();
        }
    }

    /**
     * Binds views and listeners, sets icons, handles first run before restoring saved login,
     * starts ad loading, counts runs, checks for an update notice only when the ISCLOSE extra is
     * true, and finally checks permissions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);

        prefsReader = new AppSettings(this);

        nickField = findViewById(R.id.nickintro);
        passField = findViewById(R.id.passintro);
        termsCheck = findViewById(R.id.checkBox);
        ageCheck = findViewById(R.id.checkBox2);
        accountCheck = findViewById(R.id.checkBox3);
        connectButton = findViewById(R.id.conectar);
        passLayout = findViewById(R.id.passcontent);
        closeButton = findViewById(R.id.footer_close);
        loginButton = findViewById(R.id.footer_login);
        signUpButton = findViewById(R.id.footer_sign);

        nickField.addTextChangedListener(nickTextWatcher);
        termsCheck.setOnClickListener(termsClickListener);
        ageCheck.setOnClickListener(ageClickListener);
        accountCheck.setOnClickListener(accountQuestionListener);
        connectButton.setOnClickListener(connectClickListener);
        closeButton.setOnClickListener(logoutClickListener);
        loginButton.setOnClickListener(profileClickListener);
        signUpButton.setOnClickListener(signUpClickListener);

        // Icons
        Drawable user_drawable, locked_drawable, edit_drawable, account_drawable, close_drawable;
        // If loading any icon fails, all five are set to null and no icon is applied.
        try {
            user_drawable = ContextCompat.getDrawable(this, R.drawable.item_user);
            locked_drawable = ContextCompat.getDrawable(this, R.drawable.item_locked);
            edit_drawable = ContextCompat.getDrawable(this, R.drawable.item_edit);
            account_drawable = ContextCompat.getDrawable(this, R.drawable.item_account);
            close_drawable = ContextCompat.getDrawable(this, R.drawable.item_close);
        } catch (Exception e) {
            user_drawable = null;
            locked_drawable = null;
            edit_drawable = null;
            account_drawable = null;
            close_drawable = null;
        }

        if (user_drawable != null
                && locked_drawable != null
                && edit_drawable != null
                && account_drawable != null
                && close_drawable != null) {
            // Icons are sized to 40% of the lock icon's intrinsic height; a 96 px drawable gives
            // (int) 38.4 = 38 px for all five.
            int iconSize = (int) (locked_drawable.getIntrinsicHeight() * 0.4);
            user_drawable.setBounds(0, 0, iconSize, iconSize);
            locked_drawable.setBounds(0, 0, iconSize, iconSize);
            edit_drawable.setBounds(0, 0, iconSize, iconSize);
            account_drawable.setBounds(0, 0, iconSize, iconSize);
            close_drawable.setBounds(0, 0, iconSize, iconSize);

            nickField.setCompoundDrawables(user_drawable, null, null, null);
            passField.setCompoundDrawables(locked_drawable, null, null, null);
            loginButton.setCompoundDrawables(account_drawable, null, null, null);
            signUpButton.setCompoundDrawables(edit_drawable, null, null, null);
            closeButton.setCompoundDrawables(close_drawable, null, null, null);
        }

        showWelcomeIfFirstRun();
        loadSavedLogin();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_mob));
        setupAds();

        countRuns();

        // Without the ISCLOSE extra, neither the update notice nor the alert check runs on this
        // launch.
        if (getIntent().getBooleanExtra("ISCLOSE", false)) {
            checkVersionUpdate();
        }

        checkPermissions();
    }

    /**
     * Closing the dialogs before destruction keeps none attached to this activity's window.
     */
    @Override
    public void onDestroy() {
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Ignores grantResults and checks the permissions again directly. When they are still missing
     * the activity closes; otherwise connect can proceed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 123: {
                if (!hasInternetPermission()) {
                    finish();
                } else {
                    permissionsGranted = true;
                }
                return;
            }
        }
    }

    /**
     * Re-applies the stored auth state each time the screen returns, for example after the profile
     * or registration screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshLoginState();
    }

    /**
     * Shows the terms as HTML in a scrollable view; the buttons set the terms box and store the
     * choice.
     */
    @SuppressLint("InflateParams")
    public void showTermsDialog() {
        dismissDialogs();

        String termsHtml = EnvironmentChecker.getTermsHtml();

        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.layout_terms, null);

        FixTextView textView = convertView.findViewById(R.id.text);

        // From API 24 (N) fromHtml takes a mode flag, and legacy mode matches the older
        // single-argument behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(termsHtml.trim(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            textView.setText(Html.fromHtml(termsHtml.trim()));
        }

        // Lets the long terms text scroll inside its view.
        textView.setMovementMethod(new ScrollingMovementMethod());

        termsDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(convertView)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        termsCheck.setChecked(true);
                        AlertStorage alertStorage = new AlertStorage();
                        alertStorage.put(MainActivity.this, getString(R.string.key_my_terms), true);
                        termsDialog.dismiss();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        termsCheck.setChecked(false);
                        AlertStorage alertStorage = new AlertStorage();
                        alertStorage.put(MainActivity.this, getString(R.string.key_my_terms), false);
                        termsDialog.dismiss();
                    }
                }).create();
        termsDialog.show();
    }

    /**
     * Asks whether the user has an account. Yes checks the box and toggles the password row, so
     * pressing yes while the row is visible hides it; no unchecks the box and hides the row.
     */
    public void showAccountQuestionDialog() {
        dismissDialogs();

        accountQuestionDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage("¿Tienes una cuenta? Si es así ingresa tu nick y contraseña, sino solo ingresa tu nick.")
                .setCancelable(false)
                .setPositiveButton("SI TENGO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        accountCheck.setChecked(true);
                        accountQuestionDialog.dismiss();

                        passLayout.setVisibility(passLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    }
                })
                .setNegativeButton("NO TENGO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        accountCheck.setChecked(false);

                        if (passLayout.getVisibility() == View.VISIBLE) {
                            passLayout.setVisibility(View.GONE);
                        }

                        accountQuestionDialog.dismiss();
                    }
                }).create();
        accountQuestionDialog.show();
    }

    /**
     * Verifies nickname and password with the server off the UI thread and hands each outcome back
     * to the UI thread. Status 5, 2 or 4 saves the account and connects, 1, 3 or 6 shows the
     * server text, and any other status does nothing.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<Void, Void, Void> {

        private LoginTask() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpPoster poster = new HttpPoster();

            HashMap<String, String> params = new HashMap<>();
            params.put("nombre", nickValue);
            params.put("clave", passValue);

            // Sends nickValue and passValue as form parameters and takes the reply as a string; a
            // null reply is handled below.
            String jsonString = poster.post("https://www.perfiles.example/mobile/cuenta.php", params);

            if (jsonString != null) {
                try {
                    JSONObject result = new JSONObject(jsonString);
                    int status = result.getInt("STATUS");
                    // A missing STATUS or MENSAJE throws JSONException, which falls back to
                    // connectChat.
                    serverMessage = result.getString("MENSAJE");

                    // 5, 2 y 4: cuenta válida; 1, 3 y 6: se muestra el mensaje del servidor
                    if (status == 5 || status == 2 || status == 4) {
                        // A missing FOTO also throws here and leads to the same fallback.
                        final String photo = result.getString("FOTO");
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                saveAccount(nickValue, passValue, photo);

                            }
                        });
                    } else if (status == 1) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                showMessage(serverMessage);

                            }
                        });
                    } else if (status == 3) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                showMessage(serverMessage);

                            }
                        });
                    } else if (status == 6) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                showMessage(serverMessage);
                            }
                        });
                    }

                } catch (JSONException e) {
                    // Unparseable replies still connect; connectChat reads the password field, so
                    // the identify commands are still sent.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            connectChat();
                        }
                    });
                }
            } else {
                // No reply at all takes the same fallback as a parse failure.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                      connectChat();
                    }
                });
            }
            return null;
        }

        /**
         * Only calls the superclass; nothing is prepared before the request.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }
}

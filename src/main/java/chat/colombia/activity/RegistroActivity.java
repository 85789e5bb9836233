/*
 * Creates an account. Opening the screen shows a rules dialog. The register button checks nick,
 * password and two emails in a fixed order, requires "gmail" in the address, and then starts
 * RegistrationTask with the lowercased values. The task posts them in the background and, based on
 * the JSON STATUS, shows the server's message, a success dialog that closes the screen, or a
 * connection toast. Every dialog is kept in a field, and dismissDialogs closes whichever is
 * showing before another opens, so at most one of the three is visible.
 */
package chat.colombia.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import chat.colombia.R;
import chat.colombia.net.HttpPoster;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroActivity extends AppCompatActivity {
    private EditText nickField;
    private EditText passwordField;
    private EditText emailField;
    private EditText confirmEmailField;
    private Button registerButton;
    /**
     * These fields hold the latest instance of each dialog kind. Each show replaces the reference,
     * so dismissDialogs and the accept buttons act on the dialog currently built.
     */
    private AlertDialog successDialog;
    private AlertDialog errorDialog;
    private AlertDialog infoDialog;

    View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes any dialog left from a previous attempt before validating again.
            dismissDialogs();
            String nick = nickField.getText().toString().toLowerCase();
            // The password is lowercased along with the other values, and these lowercased values
            // are what the task sends. The server therefore never receives capitals in the
            // password.
            String clave = passwordField.getText().toString().toLowerCase();
            String correo = emailField.getText().toString().toLowerCase();
            String correo2 = confirmEmailField.getText().toString().toLowerCase();

            // A nick starts with a letter or underscore and cannot contain spaces. An email needs
            // at least one dot group after the @, so "ana@localhost" is rejected.
            Pattern patronNick = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
            Pattern patronCorreo = Pattern.compile("[a-zA-Z0-9._-]+@[a-z0-9-]+(\\.[a-z0-9-]+)+");

            if(nick.trim().isEmpty() || nick.trim().equals("") || nick.trim().equals(" ")){ // NICK VACIO
                showError("El nick esta vacio");

            } else {
                // Trimmed length is checked here, but the pattern runs on the raw text. A nick
                // with surrounding spaces passes this check and then fails as invalid.
                if(nick.trim().length()<4){ // NICK CON MENOS DE 4 CARACTERES
                    showError("El nick debe tener 4 o mas letras");

                } else {
                    Matcher mat = patronNick.matcher(nick);

                    if(!mat.matches()){ // PATRON DEL NICK INVALIDO
                        showError("Nick Invalido");

                    } else {
                        if(clave.trim().isEmpty() || clave.trim().equals("") || clave.trim().equals(" ")){ // CLAVE VACIA
                            showError("La clave esta vacia");

                        } else {
                            // Length is measured after trimming, while the untrimmed password is
                            // sent. "abc  " fails with length 3. "abcde " passes and is sent with
                            // its trailing space.
                            if(clave.trim().length()<5){ // CLAVE CON MENOS DE 5 CARACTERES
                                showError("La clave debe tener 5 o mas letras");

                            } else {
                                if(correo.trim().isEmpty() || correo.trim().equals("") || correo.trim().equals(" ")){ // CORREO VACIO
                                    showError("El correo esta vacio");

                                } else {
                                    Matcher matcher1 = patronCorreo.matcher(correo);

                                    if(!matcher1.matches()){
                                        showError("Correo Invalido");
                                    }else{
                                        if(!correo.trim().toLowerCase().contains("gmail")){
                                            showError("Solo se admite GMAIL para el registro");
                                        }else{
                                            if(correo2.trim().isEmpty() || correo2.trim().equals("") || correo2.trim().equals(" ")){ // CORREO2 VACIO
                                                showError("El 2do correo esta vacio");

                                            } else {
                                                Matcher matcher2 = patronCorreo.matcher(correo2);

                                                if(!matcher2.matches()){ // PATRON DEL CORREO2 INVALIDO
                                                    showError("2do Correo Invalido");
                                                } else {
                                                    if(correo.equals(correo2)) {
                                                        // doInBackground reads these arguments by position,
                                                        // datos[0] to datos[3], so their order must stay
                                                        // nick, password, email, confirmation email.
                                                        new RegistrationTask().execute(nick, clave, correo, correo2);

                                                    } else {
                                                        showError("Los correos no coinciden");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    };

    @SuppressLint("StaticFieldLeak")
    private class RegistrationTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Closes any visible dialog so the result dialog appears alone.
            dismissDialogs();
        }
        @Override
        protected Void doInBackground(String... datos) {

            HttpPoster poster = new HttpPoster();
            HashMap<String, String> params = new HashMap<>();

            // Each index matches the position of the argument in the execute call.
            params.put("nombre", datos[0]);
            params.put("clave", datos[1]);
            params.put("correo", datos[2]);
            params.put("correo2", datos[3]);

            String postResult = poster.post("https://www.profiles.example/mobile/reg_data.php", params);

            if (postResult != null) {
                try {
                    JSONObject json = new JSONObject(postResult);
                    // A missing or non-numeric STATUS, or a missing MENSAJE when STATUS is 0,
                    // throws JSONException and ends in the toast below.
                    int status = json.getInt("STATUS");

                    if(status == 0) {
                        // Declared final so the UI-thread runnable can capture it. The rejection
                        // text shown is the server's own message.
                        final String mensaje = json.getString("MENSAJE");

                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissDialogs();
                                showError(mensaje);
                            }
                        });
                    } else if(status == 1) {
                        // STATUS 1 leads to the success dialog, whose accept button finishes the
                        // activity.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissDialogs();
                                showSuccessDialog();
                            }
                        });
                    } else {
                        // Any STATUS other than 0 or 1 closes the screen with no message.
                        finish();
                    }

                } catch (JSONException e) {

                    // Reached when the reply is not valid JSON or lacks a required key. The
                    // exception text is appended to the toast.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Error de Conexion", Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Dismisses any other dialog first, then stores the new one in errorDialog so its accept
     * button and later dismissDialogs calls reach it. Back does not close it because it is
     * non-cancelable.
     */
    private void showError(String msg){
        dismissDialogs();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        errorDialog.dismiss();
                    }
                });

        errorDialog = builder.create();
        errorDialog.show();
    }

    /**
     * The dialog is non-cancelable, so accept is the only way out. Accepting dismisses it and
     * finishes the activity.
     */
    @SuppressLint("SetTextI18n")
    public void showSuccessDialog(){
        dismissDialogs();

        // Inflated with a null parent because the dialog provides its own container for the view.
        View theView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_text, null);
        TextView textView = (TextView) theView.findViewById(R.id.text1);
        textView.setText("Se envió un e-mail a tu correo electrónico. REVISA EN LA BANDEJA DE SPAM! Si no confirmas tu cuenta en 48 hs, se cancelará este registro.");
        textView.setTextColor(0xfff44336);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setView(theView);
        builder.setCancelable(false);
        builder.setPositiveButton(
                getResources().getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        successDialog.dismiss();
                        finish();
                    }
                });

        successDialog = builder.create();
        successDialog.show();
    }

    /**
     * Called from onCreate, so the rules appear every time the activity is created, including
     * after a configuration change.
     */
    public void showInfoDialog(){
        dismissDialogs();

        View theView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_text, null);
        TextView textView = (TextView) theView.findViewById(R.id.text1);

        // The flag overload of Html.fromHtml exists only from API 24. Older devices use the
        // one-argument form with the same text.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml("* NECESITAS UN CORREO GMAIL VALIDO. <br> <br>* No utilices estos números en tu nick (12,13,14,15,16,17) porque podría confundirse con un menor de edad <br> <br>* Utiliza un nick sin palabras ofensivas ni obscenas.<br> <br>* Si no utilizas tu cuenta por 60 días, expirará automáticamente", Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml("* NECESITAS UN CORREO GMAIL VALIDO. <br> <br>* No utilices estos números en tu nick (12,13,14,15,16,17) porque podría confundirse con un menor de edad <br> <br>* Utiliza un nick sin palabras ofensivas ni obscenas.<br> <br>* Si no utilizas tu cuenta por 60 días, expirará automáticamente"));
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setCancelable(false);
        builder.setView(theView);
        builder.setPositiveButton(
                getResources().getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        infoDialog.dismiss();
                    }
                });

        infoDialog = builder.create();
        infoDialog.show();
    }

    /**
     * Each dialog is checked for null and visibility first. Calling this before any dialog was
     * built, or when none is showing, does nothing.
     */
    public void dismissDialogs(){
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_registro);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Title, up arrow and navigation click are applied only when both the support action bar
        // and the toolbar exist. The navigation click finishes the activity.
        if (getSupportActionBar() != null && myToolbar != null) {
            setSupportActionBar(myToolbar);
            getSupportActionBar().setTitle("Crear Cuenta");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            myToolbar.setTitleTextColor(Color.WHITE);
            myToolbar.setNavigationOnClickListener((new View.OnClickListener() {
                public void onClick(View view) {
                    finish();
                }
            }));
        }

        // The click listener reads these fields directly, so they are bound before the button gets
        // its listener.
        nickField = (EditText) findViewById(R.id.reg_nick);
        passwordField = (EditText) findViewById(R.id.reg_clave);
        emailField = (EditText) findViewById(R.id.reg_correo);
        confirmEmailField = (EditText) findViewById(R.id.reg_correo2);
        registerButton = (Button) findViewById(R.id.registrar);
        registerButton.setOnClickListener(registerClickListener);

        // Runs last, so the rules dialog opens over a screen that is already fully set up.
        showInfoDialog();
    }
}

/*
 * Lets a user ask the server to mail them their password. The button listener checks the nick and
 * the two email fields in a fixed order. It stops at the first failure with a modal message. When
 * every check passes, it copies the raw nick and email into fields and starts ResetPasswordTask.
 * That task posts them in the background, reads STATUS from the JSON reply, and returns to the UI
 * thread to show an error, a confirmation dialog that closes the activity, or a connection toast.
 * nickValue and emailValue must be set before execute(), because the task reads these fields and
 * takes no parameters.
 */
package chat.colombia.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

public class RecuperarActivity extends AppCompatActivity {
    private EditText nickField;
    private EditText emailField;
    private EditText confirmEmailField;
    private Button recoverButton;
    /**
     * Set by the click listener just before the task starts and read by doInBackground. They hold
     * the field text as typed, not the lowercased copies used for validation.
     */
    private String nickValue;
    private String emailValue;
    /**
     * STATUS from the latest server reply, written on the worker thread. It is assigned from
     * getInt right before each comparison, so it is never null when unboxed.
     */
    private Integer status;
    View.OnClickListener recoverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // These lowercased copies are used only for the checks below. An address typed in
            // capitals therefore still matches the lowercase-only domain part of the email
            // pattern.
            String nick = nickField.getText().toString().toLowerCase();
            String correo = emailField.getText().toString().toLowerCase();
            String correo2 = confirmEmailField.getText().toString().toLowerCase();

            // A nick must start with a letter or underscore, followed by letters, digits or the
            // listed symbols. Spaces are not in the class, and the pattern runs on the untrimmed
            // text.
            Pattern patronNick = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
            Pattern patronCorreo = Pattern.compile("[a-zA-Z0-9._-]+@[a-z0-9-]+(\\.[a-z0-9-]+)+");//patron para un correo valido

            if(nick.trim().isEmpty() || nick.trim().equals("") || nick.trim().equals(" ")){ // NICK VACIO
                showMessage("El nick esta vacio");

            } else {
                // Length is measured after trimming, but the pattern runs on the raw text. "ab  "
                // fails here with length 2. "abcd " passes here with length 4, then fails the
                // pattern because of its trailing space.
                if(nick.trim().length()<4){ // NICK CON MENOS DE 4 CARACTERES
                    showMessage("El nick debe tener 4 o mas letras");

                } else {
                    Matcher mat = patronNick.matcher(nick);

                    if(!mat.matches()){ // PATRON DEL NICK INVALIDO
                        showMessage("Nick Invalido");

                    } else {
                        if(correo.trim().isEmpty() || correo.trim().equals("") || correo.trim().equals(" ")){ // CORREO VACIO
                            showMessage("El correo esta vacio");

                        } else {
                            Matcher matcher1 = patronCorreo.matcher(correo);

                            if(!matcher1.matches()){
                                showMessage("Correo Invalido");
                            }else{
                                if(correo2.trim().isEmpty() || correo2.trim().equals("") || correo2.trim().equals(" ")){ // CORREO2 VACIO
                                    showMessage("El 2do correo esta vacio");

                                } else {
                                    Matcher matcher2 = patronCorreo.matcher(correo2);

                                    if(!matcher2.matches()){ // PATRON DEL CORREO2 INVALIDO
                                        showMessage("2do Correo Invalido");
                                    } else {
                                        if(correo.equals(correo2)) {
                                            // The raw field text is sent, not the lowercased copy,
                                            // so the server receives the email with the capitals
                                            // the user typed.
                                            nickValue = nickField.getText().toString();
                                            emailValue = emailField.getText().toString();

                                            // An AsyncTask instance can be executed only once, so
                                            // each successful click builds a new one.
                                            ResetPasswordTask resetTask = new ResetPasswordTask();
                                            resetTask.execute();

                                        } else {
                                            showMessage("Los correos no coinciden");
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
    private class ResetPasswordTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... voids) {

            HttpPoster poster = new HttpPoster();
            HashMap<String, String> params = new HashMap<>();

            params.put("nombre", nickValue);
            params.put("email", emailValue);

            // Blocks the worker thread until the reply arrives. A null result is handled below as
            // a connection failure.
            String postResult = poster.post("https://www.profiles.example/mobile/lost_pass.php", params);

            if (postResult != null) {
                try {

                    JSONObject json = new JSONObject(postResult);

                    // getInt throws JSONException when STATUS is missing or not numeric, which
                    // leads to the catch branch and its error toast.
                    status = json.getInt("STATUS");

                    // STATUS 0 shows the mismatch message, 1 shows the mail-sent dialog, and any
                    // other value closes the activity without a message.
                    if(status == 0) {

                        // Dialogs are built on the UI thread. The isFinishing check avoids showing
                        // one on an activity that is already closing.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!isFinishing())
                                    showMessage("Datos incorrectos, el correo ingresado debe ser el que fue utilizado para registrar tu cuenta.");
                            }
                        });
                    } else if(status == 1) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!isFinishing())
                                    showEmailSentDialog();
                            }
                        });
                    }else{
                        finish();
                    }

                } catch (JSONException e) {

                    // Reached when the body is not valid JSON or lacks a numeric STATUS. The toast
                    // uses the application context, not the activity.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                // A null body from HttpPoster is reported as a connection error with no further
                // detail.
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
     * The dialog is non-cancelable, so only the accept button closes it. Each call builds a new
     * dialog and keeps no reference to it, so earlier ones are not dismissed here.
     */
    private void showMessage(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Shown only after STATUS 1. Accepting both dismisses the dialog and finishes the activity.
     */
    public void showEmailSentDialog(){

        TextView textView = new TextView(this);
        // setPadding takes pixel values, not dp.
        textView.setPadding(20, 30, 20, 10);
        textView.setTextColor(0xfff44336);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        textView.setText("En breve se enviará un e-mail a tu correo con tu contraseña. REVISA LA BANDEJA DE SPAM!");
        builder.setView(textView);
        builder.setCancelable(false);
        builder.setPositiveButton(
                getResources().getString(R.string.accept),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_recuperar);

        // Lo relacionado con el toolbar, SIEMPRE debe ir luego de setContentView
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // The title, up arrow and navigation click are applied only when both the support action
        // bar and the toolbar exist. The navigation click just finishes the activity.
        if (getSupportActionBar() != null && myToolbar != null) {
            setSupportActionBar(myToolbar);
            getSupportActionBar().setTitle("Recuperar Contraseña");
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
        emailField = (EditText) findViewById(R.id.reg_correo);
        confirmEmailField = (EditText) findViewById(R.id.reg_correo2);
        recoverButton = (Button) findViewById(R.id.recuperar);
        recoverButton.setOnClickListener(recoverClickListener);
    }
}

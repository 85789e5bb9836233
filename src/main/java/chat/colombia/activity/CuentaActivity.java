/*
 * Runs the account screen of a chat app: it signs the user in against a remote service, shows and
 * edits the profile, changes status and password, and uploads or deletes the profile photo.
 * Fragments placed in R.id.fragment_content receive this activity as their ChatActions and call
 * back into it, and each call starts a background task or opens a dialog. Every task posts form
 * fields together with the stored nick and password, then branches on the integer STATUS in the
 * JSON reply. Most successful writes end by running LoadAccountTask again, which refreshes the
 * profile field and swaps in a new ProfileFragment. Each dialog lives in its own field and
 * dismissDialogs closes all of them, so every show method calls it first and a new dialog replaces
 * the old one. The activity ends with RESULT_OK, adding the chat_profile_logout extra when the
 * user signs out.
 */
package chat.colombia.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import chat.colombia.R;
import chat.colombia.adapters.MenuAdapter;
import chat.colombia.afilechooser.utils.FileUtils;
import chat.colombia.core.ChatActions;
import chat.colombia.fragments.EditProfileFragment;
import chat.colombia.fragments.LoginFragment;
import chat.colombia.fragments.PhotoFragment;
import chat.colombia.fragments.ProfileFragment;
import chat.colombia.fragments.SecuritySettingsFragment;
import chat.colombia.message.AccountSettings;
import chat.colombia.message.FileItem;
import chat.colombia.message.ValuePair;
import chat.colombia.net.HttpPoster;
import chat.colombia.prefs.AlertStorage;
import chat.colombia.prefs.AppSettings;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragments created here are given this activity both as their context and as their
 * ChatActions, so their buttons lead back to the overriding methods below.
 */
public class CuentaActivity extends AppCompatActivity implements ChatActions{

    /**
     * Each fragment is tagged on replace; handleClose and onActivityResult find fragments by these
     * tags to learn which screen is showing.
     */
    private static String accountFragmentTag = "ACCOUNT_FRAGMENT_TAG";
    private static String loginFragmentTag = "LOGIN_FRAGMENT_TAG";
    private static String photoFragmentTag = "PHOTO_FRAGMENT_TAG";
    private static String editFragmentTag = "EDIT_FRAGMENT_TAG";
    private static String securityFragmentTag = "SECURITY_FRAGMENT_TAG";

    /**
     * Read side of the stored login: every request takes nick and password from here, and onCreate
     * uses isAuth to choose the first screen.
     */
    private AppSettings session;
    /**
     * Write side of the stored login: the sign-in and welcome paths store nick, password, photo
     * and the auth flag through this helper, keyed by string resources.
     */
    private AlertStorage preferences;

    ProgressDialog progressDialog;

    /**
     * Each dialog has its own field so that dismissDialogs can close any one that is showing, and
     * the click handlers refer back to these fields to dismiss themselves.
     */
    private AlertDialog updateDialog;
    private AlertDialog errorDialog;
    private AlertDialog listDialog;
    private AlertDialog photoWarningDialog;
    private AlertDialog deletePhotoDialog;
    private AlertDialog welcomeDialog;
    private AlertDialog retryDialog;
    private AlertDialog permissionDialog;
    private AlertDialog passwordChangedDialog;
    private AlertDialog statusDialog;
    private AlertDialog logoutDialog;
    private AlertDialog saveChangesDialog;

    /**
     * These hold the latest instance of each task. A fresh instance is built for every run because
     * an AsyncTask can only be executed once.
     */
    private LoadAccountTask loadTask;
    private LoginTask loginTask;
    private PhotoUploader uploadTask;
    private SaveProfileTask saveTask;
    private CreateProfileTask createTask;
    private ChangePasswordTask passwordTask;
    private ChangeStatusTask statusTask;
    private DeletePhotoTask deletePhotoTask;

    private Toolbar toolbar;
    private Menu menu;

    /**
     * Shared by every screen switch; each use begins a new transaction and commits it, so nothing
     * carries over from one switch to the next.
     */
    private FragmentTransaction transaction;

    /**
     * The last profile parsed from a server reply, null until the first sign-in or load succeeds.
     * Going back to ProfileFragment from the edit, photo or security screens rebuilds it from this
     * value, so edits that were not saved are not shown.
     */
    private AccountSettings profile;

    /**
     * Set on the new-account path (a STATUS 4 reply or accepting the welcome dialog). While it is
     * true, handleClose refuses to leave the screen. Only loadProfile clears it, and loadProfile
     * runs after a save or create succeeds.
     */
    private boolean profileIncomplete = false;

    /**
     * Returns true below API level M, and also when context or permissions is null, since in those
     * cases nothing is checked. On M and later it returns false at the first permission that is
     * not granted. An empty array also gives true.
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }}}
        return true;
    }

    /**
     * Closes whatever dialog is up, then shows a non-cancelable message with one accept button.
     * String concatenation turns a null message into the word null.
     */
    private void showErrorDialog(String message){
        dismissDialogs();

        errorDialog = new AlertDialog.Builder(CuentaActivity.this, R.style.MyAlertDialogStyle)
                .setMessage(""+message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        errorDialog.dismiss();
                    }
                })
                .create();
        errorDialog.show();
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public void showProgressDialog(){
        dismissDialogs();

        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_progress, null);
        TextView mensaje = view.findViewById(R.id.message);
        mensaje.setText("Actualizando datos... Espere por favor");

        updateDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(true)
                .setView(view)
                .create();
        updateDialog.show();
    }

    @Override
    public void createProfile(AccountSettings profile){
        // Used for the first profile of a new account. CreateProfileTask posts the fields, then
        // either reloads the account or opens the retry dialog.
        createTask = new CreateProfileTask();
        createTask.execute(profile);
    }

    /**
     * Only LoginTask calls this, after a reply that carries profile fields. It marks the session
     * authenticated, stores the photo value and the credentials that were just accepted, swaps in
     * the profile screen and reveals the menu group. It does not dismiss dialogs, so a message
     * shown just before it stays on screen.
     */
    public void showProfileFragment(AccountSettings profile, String nick, String pass){
        preferences.put(this, getResources().getString(R.string.key_auth),true);
        preferences.put(this, getString(R.string.key_my_pic), profile.getPhoto());

        preferences.put(this, getResources().getString(R.string.key_my_nick), nick);
        preferences.put(this, getResources().getString(R.string.key_my_pass), pass);

        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, new ProfileFragment(this, this, profile), accountFragmentTag);
        transaction.commit();

        setMenuVisible(true);
    }

    /**
     * Used for STATUS 3 replies. Accept clears the auth flag through a new AlertStorage, closes
     * the dialogs and sends RESULT_OK with chat_profile_logout set, which is the same result
     * logout() sends.
     */
    public void showLogoutDialog(String message){
        dismissDialogs();

        logoutDialog = new AlertDialog.Builder(CuentaActivity.this, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AlertStorage().put(CuentaActivity.this, getString(R.string.key_auth), false);

                        dismissDialogs();

                        logoutDialog.dismiss();

                        Intent output = new Intent();
                        output.putExtra("chat_profile_logout", true);
                        setResult(RESULT_OK, output);
                        finish();
                    }
                })
                .create();
        logoutDialog.show();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<String, Void, String> {

        String user;
        String pass;

        @Override
        protected String doInBackground(String... params) {

            HttpPoster client = new HttpPoster();

            user = params[0];
            pass = params[1];

            HashMap<String, String> args = new HashMap<>();
            args.put("nombre", params[0]);
            args.put("clave", params[1]);

            String response = client.post("https://www.app-host.example/mobile/cuenta.php", args);

            // When there is no reply, a toast is shown and null is returned. onPostExecute then
            // only closes the wait dialog.
            if (response != null) {
                return response;
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                    }});

                return null;
            }
        }

        @Override
        protected void onPostExecute(final String jsonString) {
            super.onPostExecute(jsonString);

            // Closes the wait dialog opened in onPreExecute before any result dialog is shown.
            dismissDialogs();

            if(jsonString != null){

                JSONObject result;

                try {
                    result = new JSONObject(jsonString);

                    // MENSAJE and STATUS are read for every reply. If either key is missing,
                    // JSONException ends in the toast below, whatever the status would have been.
                    final String MENSAJE = result.getString("MENSAJE");

                    int STATUS = result.getInt("STATUS");

                    // STATUS 5 and 2 both carry the ten profile fields and lead to the profile
                    // screen, and 2 also shows MENSAJE. STATUS 1 and 6 only show MENSAJE, 3 forces
                    // a logout, and 4 starts new-profile setup. Any other value changes nothing
                    // beyond closing the wait dialog.
                    if((STATUS == 5)||(STATUS == 2)){

                        // All ten fields must be present. getString throws when any is missing, so
                        // a partial reply shows no profile and falls to the toast.
                        final String NICK = result.getString("NICK");
                        final String PAIS = result.getString("PAIS");
                        final String CIUDAD = result.getString("CIUDAD");
                        final String SEXO = result.getString("SEXO");
                        final String EDAD = result.getString("EDAD");
                        final String FOTO = result.getString("FOTO");
                        final String ESTADO = result.getString("ESTADO");
                        final String FRASE = result.getString("FRASE");
                        final String EMOTICON = result.getString("EMOTICON");
                        final String CONDICION = result.getString("CONDICION");

                        if(STATUS == 2)runOnUiThread(new Runnable() {
                            public void run() {
                                showErrorDialog(MENSAJE);
                            }});

                        // onPostExecute is already on the UI thread, so runOnUiThread runs each
                        // Runnable at once, in order. The error dialog is therefore up before the
                        // fragment swap, and it stays over the new profile.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                profile = new AccountSettings(NICK, PAIS, CIUDAD, SEXO, EDAD, FOTO, ESTADO, FRASE, EMOTICON, CONDICION);
                                showProfileFragment(profile, user, pass);
                            }});
                    }
                    else if(STATUS == 1){
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showErrorDialog(MENSAJE);
                            }});
                    }
                    else if(STATUS == 3){
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showLogoutDialog(MENSAJE);
                            }});
                    }
                    else if(STATUS == 4){
                        runOnUiThread(new Runnable() {
                            public void run() {

                                // The flag is set before the dialog appears. If the cancelable
                                // welcome dialog is dismissed with Back, handleClose still refuses
                                // to leave.
                                profileIncomplete = true;

                                showWelcomeDialog(user, pass);
                            }});
                    }
                    else if(STATUS == 6){
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showErrorDialog(MENSAJE);
                            }});
                    }

                } catch (JSONException e) {
                    // The message is copied into a final local so that the Runnable can read it.
                    final String error = e.getMessage();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + error, Toast.LENGTH_LONG).show();}});
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismissDialogs();
            // The wait dialog covers the request until onPostExecute closes it.
            showProgressDialog();
        }
    }

    @Override
    public void login(String nick, String pass) {
        // An empty nick or password gets an error dialog instead of a request. Text made only of
        // spaces is not empty, so it is sent as is.
        if (!nick.isEmpty() && !nick.equals("") && !pass.isEmpty() && !pass.equals("")) {

            loginTask = new LoginTask();
            loginTask.execute(nick, pass);

        } else {

            showErrorDialog("Por favor, ingresa datos válidos.");}
    }

    /**
     * Chooses the first screen from the stored auth flag. Without it, the login form is shown and
     * the menu hidden, and the activity closes if that swap throws. With it, LoginTask signs in
     * again with the stored nick and password, so the profile is fetched fresh.
     */
    public void restoreSession(boolean validSession) {

        if(!validSession) {
            try {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_content, new LoginFragment(), loginFragmentTag);
                transaction.commit();

                setMenuVisible(false);
            } catch (Exception e) {
                finish();
            }
        }
        else{
            loginTask = new LoginTask();
            loginTask.execute(session.getMyNick(), session.getMyPass());

            // When called from onCreate the options menu usually does not exist yet, so
            // setMenuVisible returns early. onCreateOptionsMenu then hides the group, and
            // showProfileFragment shows it once the sign-in reply arrives.
            setMenuVisible(true);
        }
    }

    /**
     * Closes every dialog that has been built and is showing; the null checks cover dialogs never
     * created. The show methods call this first, and tasks call it when a reply arrives, which
     * removes the wait dialog.
     */
    public void dismissDialogs(){

        if(updateDialog != null && updateDialog.isShowing())updateDialog.dismiss();
        if(errorDialog != null && errorDialog.isShowing())errorDialog.dismiss();
        if(listDialog != null && listDialog.isShowing())listDialog.dismiss();
        if(deletePhotoDialog != null && deletePhotoDialog.isShowing())deletePhotoDialog.dismiss();
        if(welcomeDialog != null && welcomeDialog.isShowing())welcomeDialog.dismiss();
        if(retryDialog != null && retryDialog.isShowing())retryDialog.dismiss();
        if(permissionDialog != null && permissionDialog.isShowing())permissionDialog.dismiss();
        if(photoWarningDialog != null && photoWarningDialog.isShowing())photoWarningDialog.dismiss();
        if(passwordChangedDialog != null && passwordChangedDialog.isShowing())passwordChangedDialog.dismiss();
        if(statusDialog != null && statusDialog.isShowing())statusDialog.dismiss();
        if(progressDialog != null && progressDialog.isShowing())progressDialog.dismiss();
        if(logoutDialog != null && logoutDialog.isShowing())logoutDialog.dismiss();
        if(saveChangesDialog != null && saveChangesDialog.isShowing())saveChangesDialog.dismiss();
    }

    @Override
    public void saveProfile(AccountSettings profile){
        saveTask = new SaveProfileTask();
        saveTask.execute(profile);
    }

    @Override
    public void uploadPhoto(String path){
        dismissDialogs();

        uploadTask = new PhotoUploader();
        try {
            uploadTask.upload(path);
        } catch (final Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(progressDialog != null && progressDialog.isShowing())progressDialog.dismiss();

                    showErrorDialog(String.valueOf(e));
                }});
        }
    }

    /**
     * Sends the chosen file as multipart form data, with the stored nick and password as nombre
     * and clave. The file always goes under fileToUpload, named image.jpg with type image/jpg,
     * whatever its real name is.
     */
    public final class PhotoUploader {

        public void upload(String path) {

            dismissDialogs();

            showProgressDialog();

            // A new client is built for each upload. enqueue runs the call on OkHttp's own threads
            // and calls back there, so every UI change in the callback goes through runOnUiThread.
            OkHttpClient client = new OkHttpClient();

            File file = new File(path);

            MultipartBody body = new MultipartBody.Builder()
                            .addFormDataPart("nombre", session.getMyNick())
                            .addFormDataPart("clave", session.getMyPass())
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("fileToUpload", "image.jpg",
                                    RequestBody.create(MediaType.parse("image/jpg"), file))
                            .build();

            Request request = new Request.Builder()
                            .url("https://www.app-host.example/mobile/upload.php")
                            .post(body)
                            .build();

            client
                .newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx HTTP code closes the response and is passed to onFailure,
                            // so it gets the same toast and activity close as a network error.
                            if (!response.isSuccessful()) {
                                response.close();
                                onFailure(call, new IOException("Unexpected code " + response));
                                return;
                            }

                            String resultString = response.body().string();

                            JsonElement result = new JsonParser().parse(resultString);

                            int STATUS = result.getAsJsonObject().get("STATUS").getAsInt();

                            // STATUS 1 closes the wait dialog and reloads the account, so
                            // ProfileFragment is rebuilt from a fresh reply. Any other status
                            // shows the MENSAJE text.
                            if (STATUS == 1) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(updateDialog != null && updateDialog.isShowing())updateDialog.dismiss();

                                        loadTask = new LoadAccountTask();
                                        loadTask.execute(session.getMyNick(), session.getMyPass());}});

                            } else {

                                final String MENSAJE = result.getAsJsonObject().get("MENSAJE").getAsString();

                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        if(updateDialog != null && updateDialog.isShowing())updateDialog.dismiss();

                                        showErrorDialog(MENSAJE);
                                    }});}}
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                                }});
                            // On failure the wait dialog is closed and the activity ends, so a
                            // failed upload leaves the account screen entirely.
                            if(updateDialog != null && updateDialog.isShowing())updateDialog.dismiss();
                            finish();
                        }
                    });
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadAccountTask extends AsyncTask<String, Void, String> {

        String user;
        String pass;

        protected String doInBackground(String... args) {

            String jsonString;

            HttpPoster client = new HttpPoster();

            user = args[0];
            pass = args[1];

            HashMap<String, String> params = new HashMap<>();
            params.put("nombre", args[0]);
            params.put("clave", args[1]);

            jsonString = client.post("https://www.app-host.example/mobile/cuenta.php", params);

            if (jsonString != null) return jsonString;
            else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                    }});
                return null;}
        }

        protected void onPostExecute(final String jsonString) {
            super.onPostExecute(jsonString);

            dismissDialogs();

            // A null reply means doInBackground has already shown the toast; nothing else changes.
            if(jsonString == null)return;

            JSONObject root;

            try {
                root = new JSONObject(jsonString);

                final String MENSAJE = root.getString("MENSAJE");

                int STATUS = root.getInt("STATUS");

                // As in LoginTask, STATUS 5 and 2 rebuild the profile screen, and 2 also shows
                // MENSAJE over it.
                if((STATUS == 5)||(STATUS == 2)){

                    final String NICK = root.getString("NICK");
                    final String PAIS = root.getString("PAIS");
                    final String CIUDAD = root.getString("CIUDAD");
                    final String SEXO = root.getString("SEXO");
                    final String EDAD = root.getString("EDAD");
                    final String FOTO = root.getString("FOTO");
                    final String ESTADO = root.getString("ESTADO");
                    final String FRASE = root.getString("FRASE");
                    final String EMOTICON = root.getString("EMOTICON");
                    final String CONDICION = root.getString("CONDICION");

                    if(STATUS == 2)runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorDialog(MENSAJE);
                        }});

                    runOnUiThread(new Runnable() {
                        public void run() {

                            // The credentials are stored again before the profile is built, so
                            // they match the account this reply describes.
                            preferences.put(CuentaActivity.this, getResources().getString(R.string.key_my_nick), user);
                            preferences.put(CuentaActivity.this, getResources().getString(R.string.key_my_pass), pass);

                            profile = new AccountSettings(NICK, PAIS, CIUDAD, SEXO, EDAD, FOTO, ESTADO, FRASE, EMOTICON, CONDICION);
                            try {
                                transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
                                transaction.commit();

                            } catch (Exception ignored) { }

                        }});

                }else if(STATUS == 1){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorDialog(MENSAJE);
                        }});}
                else if(STATUS == 3){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showLogoutDialog(MENSAJE);
                        }});
                }
                else if(STATUS == 4){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Unlike LoginTask, this path does not set profileIncomplete itself;
                            // accepting the welcome dialog sets it.
                            preferences.put(CuentaActivity.this, getResources().getString(R.string.key_my_nick), user);
                            preferences.put(CuentaActivity.this, getResources().getString(R.string.key_my_pass), pass);

                            showWelcomeDialog(user, pass);
                        }});
                }
                else if(STATUS == 6){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorDialog(MENSAJE);
                        }});
                }

            } catch (JSONException e) {
                // e is effectively final, so the Runnable can read it directly.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();}});
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            dismissDialogs();
            showProgressDialog();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveProfileTask extends AsyncTask<AccountSettings, Void, Void> {

        protected Void doInBackground(final AccountSettings... args) {

            String jsonString;

            HttpPoster client = new HttpPoster();

            HashMap<String, String> params = new HashMap<>();

            params.put("nombre", session.getMyNick());
            params.put("clave", session.getMyPass());
            params.put("pais", args[0].getCountry());
            params.put("ciudad", args[0].getCity());
            params.put("sexo", args[0].getSex());
            params.put("edad", args[0].getAge());
            params.put("comentarios", args[0].getPhrase());
            params.put("estado", args[0].getMaritalStatus());
            params.put("animo", args[0].getEmoticon());

            jsonString = client.post("https://www.app-host.example/mobile/save_data.php", params);

            if (jsonString != null) {
                try {
                    JSONObject root = new JSONObject(jsonString);

                    int STATUS = root.getInt("STATUS");

                    if(STATUS == 1) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loadProfile();
                            }});
                    }
                    else runOnUiThread(new Runnable() {
                        public void run() {
                            showSaveError(args[0]);}});

                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showSaveError(args[0]);}});
                }
            }
            else runOnUiThread(new Runnable() {
                public void run() {
                    showSaveError(args[0]);}});
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class CreateProfileTask extends AsyncTask<AccountSettings, Void, Void> {

        protected Void doInBackground(final AccountSettings... args) {

            String jsonString;

            HttpPoster client = new HttpPoster();

            HashMap<String, String> params = new HashMap<>();

            params.put("nombre", session.getMyNick());
            params.put("clave", session.getMyPass());
            params.put("pais", args[0].getCountry());
            params.put("ciudad", args[0].getCity());
            params.put("sexo", args[0].getSex());
            params.put("edad", args[0].getAge());
            params.put("comentarios", args[0].getPhrase());
            params.put("estado", args[0].getMaritalStatus());
            params.put("animo", args[0].getEmoticon());

            jsonString = client.post("https://www.app-host.example/mobile/new_data.php", params);

            if (jsonString != null) {
                try {
                    JSONObject root = new JSONObject(jsonString);

                    int STATUS = root.getInt("STATUS");

                    if(STATUS == 1) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loadProfile();
                            }});
                    }
                    else runOnUiThread(new Runnable() {
                        public void run() {
                            showSaveError(args[0]);}});

                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showSaveError(args[0]);}});
                }
            }
            else runOnUiThread(new Runnable() {
                public void run() {
                    showSaveError(args[0]);}});
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ChangePasswordTask extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(final String... args) {

            String jsonString;

            HttpPoster client = new HttpPoster();

            HashMap<String, String> params = new HashMap<>();

            params.put("nombre", session.getMyNick());
            params.put("clave", session.getMyPass());
            params.put("pass1", args[0]);
            params.put("pass2", args[1]);

            jsonString = client.post("https://www.app-host.example/mobile/change_pass.php", params);

            if (jsonString != null) {
                try {
                    JSONObject root = new JSONObject(jsonString);

                    int STATUS = root.getInt("STATUS");

                    if(STATUS == 1) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // args[0] is the new password; the confirmation message repeats
                                // it.
                                showPasswordChanged(args[0]);}});
                    }
                    else runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorDialog("Ha habido un error!");}});

                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();}});
                }
            } else runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();}});
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ChangeStatusTask extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(final String... args) {

            String jsonString;

            HttpPoster client = new HttpPoster();

            if(args[0].equalsIgnoreCase("usuario") || args[0].equalsIgnoreCase("off")){

                HashMap<String, String> params = new HashMap<>();

                params.put("nombre", session.getMyNick());
                params.put("clave", session.getMyPass());
                params.put("status", args[0].toLowerCase());

                jsonString = client.post("https://www.app-host.example/mobile/change_status.php", params);

                if (jsonString != null) {
                    try {
                        JSONObject root = new JSONObject(jsonString);

                        int STATUS = root.getInt("STATUS");

                        if(STATUS == 1) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    loadTask = new LoadAccountTask();
                                    loadTask.execute(session.getMyNick(), session.getMyPass());}});
                        }
                        else runOnUiThread(new Runnable() {
                            public void run() {
                                showErrorDialog("Ha habido un error!");}});

                    } catch (JSONException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();}});
                    }
                } else runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();}});
            }
            else runOnUiThread(new Runnable() {
                public void run() {
                    showErrorDialog("Ha habido un error!");}});
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeletePhotoTask extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(final String... args) {

            String jsonString;

            HttpPoster client = new HttpPoster();

            HashMap<String, String> params = new HashMap<>();

            params.put("nombre", session.getMyNick());
            params.put("clave", session.getMyPass());

            jsonString = client.post("https://www.app-host.example/mobile/delete_pic.php", params);

            if (jsonString != null) {
                try {
                    JSONObject root = new JSONObject(jsonString);

                    int STATUS = root.getInt("STATUS");

                    if(STATUS == 1) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loadTask = new LoadAccountTask();
                                loadTask.execute(session.getMyNick(), session.getMyPass());}});
                    }
                    else runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorDialog("IMPOSIBLE REALIZAR ESTA ACCION");}});

                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(), Toast.LENGTH_LONG).show();}});
                }
            } else runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();}});
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if(updateDialog != null && updateDialog.isShowing())updateDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Shows a fixed error message. Accept returns to a ProfileFragment built from the profile that
     * was sent, not from the last loaded one.
     */
    public void showSaveError(final AccountSettings profile){
        dismissDialogs();

        retryDialog = new AlertDialog.Builder(CuentaActivity.this, R.style.MyAlertDialogStyle)
                .setMessage("HA OCURRIDO UN ERROR.")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryDialog.dismiss();

                        transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
                        transaction.commit();
                    }
                })
                .create();
        retryDialog.show();
    }

    /**
     * Accept clears the auth flag and blanks the stored nick and password, then calls logout,
     * which returns chat_profile_logout to the caller.
     */
    public void showPasswordChanged(final String pass){
        dismissDialogs();

        passwordChangedDialog = new AlertDialog.Builder(CuentaActivity.this, R.style.MyAlertDialogStyle)
                .setMessage("Has cambiado tu contraseña correctamente, deberás iniciar sesión nuevamente con tu nueva contraseña: "+pass)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwordChangedDialog.dismiss();

                        AlertStorage storage = new AlertStorage();
                        storage.put(CuentaActivity.this, getResources().getString(R.string.key_auth), false);
                        storage.put(CuentaActivity.this, getResources().getString(R.string.key_my_nick), "");
                        storage.put(CuentaActivity.this, getResources().getString(R.string.key_my_pass), "");

                        logout();
                    }
                })
                .create();
        passwordChangedDialog.show();
    }

    @Override
    public void changePassword(String pass1, String pass2){

        String error = null;

        // The first character must be a letter or underscore. The rest may be letters, digits or
        // the symbols ^ - ` [ ] { } | _ and backslash. Spaces match nowhere, so padding that
        // passed the trimmed checks is still rejected here.
        Pattern pattern = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");

        if( pass1.trim().isEmpty() || pass1.trim().equals("") || pass1.trim().equals(" ") ) error = "La nueva contraseña esta vacia";
        else if(pass1.trim().length() < 5)error = "La nueva contraseña debe tener 5 o mas letras";
        else if(!pattern.matcher(pass1).matches())error = "La nueva contraseña es invalida";
        else if(!pass1.equals(pass2))error = "Las contraseñas no coinciden";
        else {
            passwordTask = new ChangePasswordTask();
            passwordTask.execute(pass1, pass2);
            return;
        }
        showErrorDialog(error);
    }

    @Override
    public void changeStatus(boolean usuario){
        dismissDialogs();

        final String toStatus, status;

        if(!usuario){
            toStatus = "off";
            status = "DESACTIVADO";
        }
        else{
            toStatus = "usuario";
            status = "ACTIVADO";
        }

        if(toStatus.isEmpty() && status.isEmpty())return;

        statusDialog = new AlertDialog.Builder(CuentaActivity.this, R.style.MyAlertDialogStyle)
                .setMessage("Tu perfil ahora está: "+status+", deseas guardar estos cambios?")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        statusDialog.dismiss();

                        statusTask =  new ChangeStatusTask();
                        // toStatus is final and captured, so the handler sends the value chosen
                        // when the dialog was built.
                        statusTask.execute(toStatus);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        statusDialog.dismiss();
                    }
                })
                .create();
        statusDialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void logout(){
        dismissDialogs();

        Intent output = new Intent();
        output.putExtra("chat_profile_logout", true);
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * Shown for a STATUS 4 reply. It stores the credentials before any choice is made. Accept
     * marks the profile incomplete, sets the auth flag and opens an empty editor; cancel closes
     * the activity.
     */
    public void showWelcomeDialog(String nick, String pass){
        preferences.put(this, getResources().getString(R.string.key_my_nick), nick);
        preferences.put(this, getResources().getString(R.string.key_my_pass), pass);

        dismissDialogs();

        welcomeDialog = new AlertDialog.Builder(CuentaActivity.this, R.style.MyAlertDialogStyle)
                .setMessage("Bienvenido! Completa los datos para crear tu nuevo perfil.")
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        welcomeDialog.dismiss();

                        profileIncomplete = true;

                        preferences.put(CuentaActivity.this, getResources().getString(R.string.key_auth),true);

                        transaction = getSupportFragmentManager().beginTransaction();
                        // A null profile with the true flag opens the editor for a new account.
                        // The account menu opens it with the loaded profile and false.
                        transaction.replace(R.id.fragment_content, new EditProfileFragment(CuentaActivity.this, CuentaActivity.this, null, true), editFragmentTag);
                        transaction.commit();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        welcomeDialog.dismiss();

                        finish();
                    }
                })
                .create();
        welcomeDialog.show();
    }


    /**
     * Asked when leaving the edit screen. Accept only closes the dialog, so the user stays and can
     * save. No Guardar drops the edits by going back to ProfileFragment with the last loaded
     * profile.
     */
    public void confirmSaveChanges(){
        dismissDialogs();

        saveChangesDialog = new AlertDialog.Builder(CuentaActivity.this, R.style.MyAlertDialogStyle)
                .setMessage("Si editaste tu perfil debes guardar los cambios!")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveChangesDialog.dismiss();
                    }
                })
                .setNegativeButton("No Guardar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveChangesDialog.dismiss();

                        transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
                        transaction.commit();
                    }
                })
                .create();
        saveChangesDialog.show();
    }

    @Override
    public void showPhotoFragment(){
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, new PhotoFragment(), photoFragmentTag);
        transaction.commit();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void confirmDeletePhoto(){
        dismissDialogs();

        deletePhotoDialog = new AlertDialog.Builder(CuentaActivity.this, R.style.MyAlertDialogStyle)
                .setMessage("Seguro deseas eliminar tu foto de perfil? No es necesario eliminar tu foto para cargar una nueva!")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhotoDialog.dismiss();

                        deletePhotoTask = new DeletePhotoTask();
                        deletePhotoTask.execute();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhotoDialog.dismiss();
                    }
                })
                .create();
        deletePhotoDialog.show();
    }

    public void showSecurityFragment(){
        // Opens the security screen with the last loaded profile. handleClose returns from it to
        // the profile screen.
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, new SecuritySettingsFragment(this, this, profile), securityFragmentTag);
        transaction.commit();
    }

    /**
     * Toggles the whole main_menu_group. It returns without doing anything while the options menu
     * has not been created.
     */
    public void setMenuVisible(boolean visible){
        if(menu == null)return;
        menu.setGroupVisible(R.id.main_menu_group, visible);
    }

    /**
     * Clears profileIncomplete before the reload starts, so after a successful save or create,
     * Back works normally even while the reload is still running.
     */
    public void loadProfile(){
        dismissDialogs();

        profileIncomplete = false;

        loadTask = new LoadAccountTask();
        loadTask.execute(session.getMyNick(), session.getMyPass());
    }

    @Override
    public void choosePhoto() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showPermissionDialog();
        }
        else{
            showPhotoWarning();
        }
    }

    /**
     * Accept requests READ_EXTERNAL_STORAGE with request code 1, which onRequestPermissionsResult
     * answers. Cancel returns to the profile screen.
     */
    public void showPermissionDialog(){
        dismissDialogs();

        permissionDialog = new AlertDialog.Builder(CuentaActivity.this, R.style.MyAlertDialogStyle)
                .setTitle("PERMISO NECESARIO")
                .setMessage("Nuestra aplicación requiere del PERMISO MULTIMEDIA para que puedas cargar imágenes a tu perfil")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDialog.dismiss();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                            ActivityCompat.requestPermissions(CuentaActivity.this, permissions, 1);}
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDialog.dismiss();

                        transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
                        transaction.commit();
                    }
                })
                .create();
        permissionDialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void showPhotoWarning(){
        dismissDialogs();

        TextView mensaje = new TextView(this);
        mensaje.setPadding(20, 10, 20, 10);
        mensaje.setTextColor(0xFFF44336);
        mensaje.setText("Esta prohibido utilizar fotos con contenido sexual u ofensivo y fotos de personas ajenas (suplantación de identidad), en ambos casos estarías cometiendo un delito.");

        photoWarningDialog = new AlertDialog.Builder(CuentaActivity.this, R.style.MyAlertDialogStyle)
                .setTitle("IMPORTANTE")
                .setView(mensaje)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        photoWarningDialog.dismiss();

                        Intent intent = Intent.createChooser(FileUtils.createGetContentIntent(), "Selecciona una foto");
                        startActivityForResult(intent, 1234);
                    }
                })
                .create();
        photoWarningDialog.show();
    }

    @Override
    public void showAccountMenu(){
        dismissDialogs();

        ArrayList<ValuePair> list = new ArrayList<>();
        list.add(new ValuePair("Editar", R.drawable.item_edit));
        list.add(new ValuePair("Cambiar Foto", R.drawable.item_camera));
        list.add(new ValuePair("Seguridad", R.drawable.item_security));
        list.add(new ValuePair("Cerrar Sesión", R.drawable.item_power));

        MenuAdapter adapter = new MenuAdapter(this, list);

        listDialog = new AlertDialog.Builder(this)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment_content, new EditProfileFragment(CuentaActivity.this, CuentaActivity.this, profile, false), editFragmentTag);
                            transaction.commit();
                        }
                        else if (which == 1){
                            showPhotoFragment();
                        }
                        else if (which == 2){
                            showSecurityFragment();
                        }
                        else if (which == 3) {
                            logout();
                        }
                        // The dialog is dismissed after the action, when the chosen screen has
                        // already been swapped in or the activity is finishing.
                        listDialog.dismiss();
                    }
                })
                .create();
        listDialog.show();
    }

    /**
     * Decides what Back and the close item do, checked in this order. An incomplete profile blocks
     * leaving, the edit screen asks for confirmation, and the photo and security screens return to
     * the profile. Otherwise the activity ends with RESULT_OK and an Intent without the logout
     * extra. Screens are switched with replace and no back stack, so the tag lookups normally find
     * only the current screen.
     */
    public void handleClose(){
        final Fragment PHOTO_FRAGMENT = getSupportFragmentManager().findFragmentByTag(photoFragmentTag);
        final Fragment EDIT_FRAGMENT = getSupportFragmentManager().findFragmentByTag(editFragmentTag);
        final Fragment SECURITY_FRAGMENT = getSupportFragmentManager().findFragmentByTag(securityFragmentTag);

        if(profileIncomplete){
            showErrorDialog("Completa tu perfil y guarda los cambios!");
        }
        else if(EDIT_FRAGMENT != null){
            confirmSaveChanges();
        }
        else if(PHOTO_FRAGMENT != null){
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
            transaction.commit();
        }
        else if(SECURITY_FRAGMENT != null){
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, new ProfileFragment(CuentaActivity.this, CuentaActivity.this, profile), accountFragmentTag);
            transaction.commit();
        }
        else{
            Intent output = new Intent();

            setResult(RESULT_OK, output);

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234 && resultCode == RESULT_OK) {

            Runnable runResult;

            // These locals are final and assigned once on each branch so the anonymous Runnables
            // below can capture them.
            final int PHOTO_SIZE;
            final double SIZE_IN_MB;

            final String photoPath;
            final String photoName;
            String extensionText;

            final int JPG_EXTENSION;
            final int JPG2_EXTENSION;
            final int JPEG_EXTENSION;
            final int JPEG2_EXTENSION;

            Uri uri = data.getData();

            if (uri != null) {

                photoPath = FileUtils.getPath(this, uri);
                extensionText = FileUtils.getExtension(photoPath);

                final File photoFile;

                if (photoPath != null) {
                    photoFile = new File(photoPath);
                    // File.length gives the size in bytes, and 0 when the file does not exist,
                    // which passes the size check.
                    PHOTO_SIZE = (int) photoFile.length();
                }
                else {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorDialog("Ha ocurrido un error");
                        }});

                    photoFile = null;
                    PHOTO_SIZE = 0;
                }

                if (extensionText != null) {

                    // Each test is a case-sensitive contains on the returned extension text, so
                    // only these four spellings count; .Jpg or .png leave all four flags at 0 and
                    // get the extension error. Later code only asks whether all four are 0.
                    if (extensionText.contains(".jpg")){
                        JPG_EXTENSION = 1;
                        JPG2_EXTENSION = 0;
                        JPEG_EXTENSION = 0;
                        JPEG2_EXTENSION = 0;

                    }else if (extensionText.contains(".JPG")){
                        JPG_EXTENSION = 0;
                        JPG2_EXTENSION = 1;
                        JPEG_EXTENSION = 0;
                        JPEG2_EXTENSION = 0;

                    }else if (extensionText.contains(".jpeg")) {
                        JPG_EXTENSION = 0;
                        JPG2_EXTENSION = 0;
                        JPEG_EXTENSION = 1;
                        JPEG2_EXTENSION = 0;

                    }else if (extensionText.contains(".JPEG")){
                        JPG_EXTENSION = 0;
                        JPG2_EXTENSION = 0;
                        JPEG_EXTENSION = 0;
                        JPEG2_EXTENSION = 1;
                    }
                    else{
                        JPG_EXTENSION = 0;
                        JPG2_EXTENSION = 0;
                        JPEG_EXTENSION = 0;
                        JPEG2_EXTENSION = 0;
                    }

                }
                else {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorDialog("Ha ocurrido un error");
                        }});

                    JPG_EXTENSION = 0;
                    JPG2_EXTENSION = 0;
                    JPEG_EXTENSION = 0;
                    JPEG2_EXTENSION = 0;
                }


                // The limit is 4 * 1048576 = 4194304 bytes. A 5,000,000-byte photo is rejected,
                // while a file of exactly 4194304 bytes passes. Size is checked before the
                // extension, so a large .png gets the size message.
                if (PHOTO_SIZE > (4 * 1048576)) {

                    runResult = new Runnable() {
                        public void run() {
                            showErrorDialog("Solo se admiten imágenes hasta 4 MB");

                        }};

                }else if ((JPG_EXTENSION == 0 && JPG2_EXTENSION == 0) && (JPEG_EXTENSION == 0 && JPEG2_EXTENSION == 0)) {

                    runResult = new Runnable() {
                        public void run() {
                            showErrorDialog("Solo se admiten imágenes de extensión jpg, JPG, jpeg o JPEG");

                        }};
                }
                else {

                    photoName = photoFile.getName();

                    // For example, 2,621,440 bytes / 1048576 = 2.5, formatted as 2.50 with the
                    // default locale's decimal mark.
                    SIZE_IN_MB = (double) PHOTO_SIZE / 1048576;

                    final String photoSize = String.format(Locale.getDefault(),"%.2f", SIZE_IN_MB);

                    runResult = new Runnable() {
                        public void run() {

                            FileItem photo = new FileItem(photoFile, photoName, photoPath, extensionText, photoSize);

                            // The photo screen must still be present, and it must implement
                            // PhotoCallback or the cast throws. If the screen is gone, the
                            // extension error text is shown instead.
                            Fragment PHOTO_FRAGMENT = getSupportFragmentManager().findFragmentByTag(photoFragmentTag);
                            if (PHOTO_FRAGMENT != null) {

                                photoFragment = (PhotoCallback) PHOTO_FRAGMENT;

                                photoFragment.attachPhoto(photo, CuentaActivity.this);

                            }
                            else showErrorDialog("Solo se admiten imágenes de extensión jpg, JPG, jpeg o JPEG");
                        }};
                }
            }
            else {
                runResult = new Runnable() {
                    public void run() {
                        showErrorDialog("Ha ocurrido un error");
                    }};
            }

            // onActivityResult runs on the UI thread, so the chosen Runnable runs immediately.
            runOnUiThread(runResult);
        }
    }

    @Override
    public void onBackPressed() {
        handleClose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_cuenta);

        session = new AppSettings(this);

        preferences = new AlertStorage();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Mi Cuenta");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setTitleTextColor(Color.WHITE);
            // The navigation button finishes without setResult, which skips handleClose and its
            // incomplete-profile and unsaved-edit checks.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();}});
        }

        restoreSession(session.isAuth());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.nav_account, menu);
        setMenuVisible(false);
        return true;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_menu) {
            if(session.isAuth())
                showAccountMenu();
            return true;
        }
        else if(id == R.id.home){
            return true;
        }
        else if(id == R.id.action_close) {
            if(session.isAuth())
                handleClose();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {

                if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    try {
                        transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_content, new ProfileFragment(this, this, profile), accountFragmentTag);
                        transaction.commit();
                    } catch (Exception e) {
                        finish();}

                } else showPhotoWarning();
        }
    }

    /**
     * Set from the photo fragment found in onActivityResult, just before attachPhoto is called on
     * it.
     */
    public PhotoCallback photoFragment;

    /**
     * Implemented by the photo screen to receive the selected image. calling is this activity, so
     * the fragment can call back into it.
     */
    public interface PhotoCallback {
        void attachPhoto(FileItem photo, Activity calling);
    }
}

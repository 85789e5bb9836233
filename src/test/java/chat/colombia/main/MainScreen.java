package chat.colombia.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chat.colombia.Chatsi;
import chat.colombia.R;
import chat.colombia.activity.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launches MainActivity as the launcher does, with the store of the web API stand-in at hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainScreen {
    static final Path WEBAPI = Paths.get("stubs/run/webapi");

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUpMain() {
        app = RuntimeEnvironment.getApplication();
        // INTERNET and ACCESS_NETWORK_STATE are granted at install on a device.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Chatsi.instance = null;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean(key(R.string.key_first_main), false).commit();
    }

    String key(int id) {
        return app.getString(id);
    }

    MainActivity launch(boolean isClose) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        if (isClose) intent.putExtra("ISCLOSE", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts with terms and age accepted. */
    MainActivity launchChecked() {
        prefs.edit().putBoolean(key(R.string.key_my_terms), true).putBoolean(key(R.string.key_my_age), true).commit();
        return launch(false);
    }

    static String newNick(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 2000000000L, 36);
    }

    /** An account with a profile in the stand-in's store; extra key, value pairs are added. */
    static void seed(String nick, String pass, String... kv) throws Exception {
        StringBuilder s = new StringBuilder("nick=" + nick + "\nclave=" + pass + "\nperfil=true\n");
        for (int i = 0; i < kv.length; i += 2) s.append(kv[i]).append('=').append(kv[i + 1]).append('\n');
        Files.createDirectories(WEBAPI.resolve("cuentas"));
        Files.write(WEBAPI.resolve("cuentas/" + nick.toLowerCase() + ".properties"), s.toString().getBytes("UTF-8"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while background requests finish. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timeout");
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The texts of the showing dialog (message, custom views and buttons). */
    static List<String> dialogTexts() {
        AlertDialog d = dialog();
        return d == null ? new ArrayList<String>() : texts(d.getWindow().getDecorView());
    }

    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}

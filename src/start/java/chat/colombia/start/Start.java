/*
 * Runs one JUnit test under Robolectric from a plain main method and exits with 0 or 1 depending
 * on the result. The test calls launch. launch first grants the manifest's requested permissions
 * and registers a binder for every declared service. It then resolves the launcher activity, sets
 * it up fully and drains the main looper. screen then walks the activity's view tree and any
 * dialog that is showing, and the test prints their visible texts. bindServices must run before
 * the activity starts, so that bindService calls made during startup get an answer.
 */
package chat.colombia.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a device would: the application from the
 * manifest, its install-time permissions granted, each service of the manifest ready to be
 * bound, the launcher activity started; then it prints what the screen shows.
 * Run with: mvn -B test-compile exec:exec@start
 */
public class Start {

	public static void main(String[] args) {
		// JUnitCore honours @RunWith, so Launch runs inside the Robolectric environment with the
		// app's manifest loaded.
		Result result = new JUnitCore().run(Launch.class);
		// Stack traces of failures go to stderr, and the exit code lets a build step fail.
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Hands each service of the manifest, built for real, to whoever binds it. */
	public static List<Service> bindServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The services and the requested permissions both come from this one manifest lookup.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null) {
			// requestedPermissions is null when the manifest asks for no permissions.
			shadowOf(app).grantPermissions(info.requestedPermissions);
		}
		List<Service> services = new ArrayList<>();
		if (info.services == null) {
			return services;
		}
		for (ServiceInfo serviceInfo : info.services) {
			// The manifest's class name must be a loadable Service subclass; otherwise this throws
			// and the run fails.
			Class<? extends Service> type = Class.forName(serviceInfo.name).asSubclass(Service.class);
			// create() runs the service's onCreate before onBind is asked for the binder.
			Service service = Robolectric.buildService(type).create().get();
			ComponentName name = new ComponentName(app, type);
			IBinder binder = service.onBind(new Intent(app, type));
			// Later bindService calls for this component get this binder through the shadow, with
			// no real binding.
			shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
			services.add(service);
		}
		return services;
	}

	/** Starts the manifest's launcher activity. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		bindServices();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		// The first match is used, so the manifest must declare a launcher activity.
		String name = found.isEmpty() ? null : found.get(0).activityInfo.name;
		Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
		// setup takes the activity through create, start, postCreate and resume, and makes it
		// visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
				main.setComponent(new ComponentName(app, type))).setup();
		// Runs the tasks posted to the main looper during startup, so the printed screen reflects
		// their effects.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The texts of the visible views, one a line, then those of a dialog on top. */
	public static String screen(Activity activity) {
		List<String> lines = texts(activity.getWindow().getDecorView(), true);
		// Only the most recently created dialog is checked, and only when it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			lines.add("-- dialogo --");
			lines.addAll(texts(dialog.getWindow().getDecorView(), true));
		}
		StringBuilder out = new StringBuilder();
		for (String line : lines) {
			out.append(line).append('\n');
		}
		return out.toString();
	}

	/**
	 * The texts of the visible views in the tree, in order, empty ones left out; with marks, an
	 * empty field shows its hint in brackets and a check box its state.
	 */
	public static List<String> texts(View view, boolean marks) {
		List<String> out = new ArrayList<>();
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText();
			// Check boxes, switches and radio buttons are CompoundButtons, so they print with
			// their state even without a label.
			boolean box = marks && view instanceof CompoundButton;
			// For example, an empty field with the hint Nick prints as [Nick].
			if (marks && shown.length() == 0 && view instanceof EditText && text.getHint() != null) {
				shown = "[" + text.getHint() + "]";
			}
			if (shown.length() > 0 || box) {
				String mark = box ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
				out.add(mark + shown);
			}
		}
		// The parent's text comes first, then its children in child order, giving a depth-first
		// listing.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i), marks));
			}
		}
		return out;
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void start() throws Exception {
			System.out.println(screen(launch()));
		}
	}
}

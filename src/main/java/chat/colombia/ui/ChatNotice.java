/*
 * Builds a custom toast view in code each time show is called: a rounded dark horizontal box
 * holding a 24 dp icon and white text, shown for the long toast duration. The activity supplies
 * the resources and the view context, while the Toast itself is created with the application
 * context. Call show from a thread with a looper, normally the main thread, since the Toast needs
 * one.
 */
package chat.colombia.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A short notice for the user: its icon beside its text, shown as a toast over the activity.
 */
public class ChatNotice {
    private final Activity activity;
    private final String text;
    private final int icon;

    public ChatNotice(Activity activity, String text, int icon) {
        this.activity = activity;
        this.text = text;
        this.icon = icon;
    }

    public void show() {
        float density = activity.getResources().getDisplayMetrics().density;
        // 12 dp of padding, also used as the gap between the icon and the text.
        int padding = (int) (12 * density);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        // A nearly opaque dark grey with 8 dp corners, so the white text stays readable over any
        // screen behind it.
        background.setColor(0xE0303030);
        background.setCornerRadius(8 * density);
        layout.setBackground(background);

        ImageView image = new ImageView(activity);
        // icon is a drawable resource id; the drawable is loaded only when show runs.
        image.setImageResource(icon);
        int size = (int) (24 * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = padding;
        layout.addView(image, params);

        TextView message = new TextView(activity);
        message.setTextColor(Color.WHITE);
        message.setText(text);
        layout.addView(message);

        // Toasts wait in the system's queue, so several notices shown in a row appear one after
        // another.
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}

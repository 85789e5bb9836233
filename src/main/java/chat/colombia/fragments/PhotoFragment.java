/*
 * Manages the profile photo screen. It shows the picture stored in AppSettings, lets the user pick
 * a new one or ask to delete the current one through ChatActions, and uploads a picked file. After
 * the user picks a file, the host calls attachPhoto, which reveals the upload button bound to that
 * file, previews the file and lists its name, size and extension. The preview is kept square by
 * setting its height to the container's width once layout has measured it.
 */
package chat.colombia.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.activity.CuentaActivity;
import chat.colombia.core.ChatActions;
import chat.colombia.message.FileItem;
import chat.colombia.prefs.AppSettings;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class PhotoFragment extends Fragment implements CuentaActivity.PhotoCallback{
    private Activity activity;

    private LinearLayout photoContent;
    private TextView details;
    private Button buscarButton;
    private Button eliminarButton;
    private Button cargarButton;
    private ImageView preview;

    private AppSettings preferences;
    private ChatActions listener;

    /**
     * Shared by the search button and the preview image, so tapping the picture also starts
     * picking a photo.
     */
    View.OnClickListener buscarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.choosePhoto();
        }
    };

    View.OnClickListener eliminarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.confirmDeletePhoto();
        }
    };

    public PhotoFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        // AppSettings is built from the activity here, so loadPreview depends on onCreate having
        // already run.
        this.preferences = new AppSettings(activity);

        try{
            this.listener = (ChatActions)activity;
        }
        catch (ClassCastException e){
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_foto, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        preview = (ImageView)view.findViewById(R.id.preview);
        preview.setOnClickListener(buscarClickListener);
        details = (TextView)view.findViewById(R.id.details);

        buscarButton = (Button)view.findViewById(R.id.buscar);
        buscarButton.setOnClickListener(buscarClickListener);

        eliminarButton = (Button)view.findViewById(R.id.eliminar);
        eliminarButton.setOnClickListener(eliminarClickListener);

        // The upload button gets no listener here; attachPhoto adds one together with the file to
        // upload.
        cargarButton = (Button)view.findViewById(R.id.cargar);

        photoContent = (LinearLayout) view.findViewById(R.id.photo_content);

        loadPreview();
    }

    /**
     * NO_CACHE for both memory and network makes Picasso fetch the picture again instead of
     * reusing a cached copy, so a photo replaced at the same address shows its new content.
     */
    public void loadPreview(){
        // Without a stored photo the default image is loaded instead
        (preferences.getMyPic().isEmpty() && preferences.getMyPic().equals("")
                ? Picasso.with(activity).load(R.drawable.photo_default)
                : Picasso.with(activity).load(preferences.getMyPic()))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.photo_default)
                .error(R.drawable.photo_default)
                .into(preview);

        // The height is set on the first layout pass, because the width reads as 0 before the view
        // is measured.
        photoContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so it runs only once; before API 16 the removal
                // method has the older name removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    photoContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    photoContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int width = photoContent.getMeasuredWidth();

                // Using the width as the height makes the preview square; for example, a
                // 720-pixel-wide container gives a 720-pixel-tall image.
                preview.getLayoutParams().height = width;
            }
        });

        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Called by the host after the user picks a file; the work is posted to the UI thread because
     * it changes views.
     */
    @Override
    public void attachPhoto(final FileItem file, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cargarButton.setVisibility(View.VISIBLE);

                // Each call replaces the previous listener, so upload sends the path of the most
                // recently attached file.
                cargarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.uploadPhoto(file.getPath());
                    }
                });

                Picasso.with(activity).load(file.getUri()).into(preview);

                // fromHtml with a mode flag exists from API 24 on; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The size is printed as returned, with "MB" appended; no conversion is done
                    // here.
                    details.setText(Html.fromHtml("<b>Nombre:</b> " + file.getName() + "<br>"
                            + "<b>Tamaño:</b> " + file.getSize() +  "MB" + " <br>"
                            + "<b>Extensión:</b> " + file.getExtension(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    details.setText(Html.fromHtml("<b>Nombre:</b> " + file.getName() + "<br>"
                            + "<b>Tamaño:</b> " + file.getSize() + "MB" + " <br>"
                            + "<b>Extensión:</b> " + file.getExtension()));
                }
            }
        });
    }
}

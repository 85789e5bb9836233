/*
 * Displays a user's profile card: photo, emoticon, nick and labeled details (sex, location, age,
 * marital status, phrase) plus an offline marker. The profile, context and host activity come
 * through the constructor. onViewCreated binds the views and then calls showProfile, which fills
 * them from the AccountSettings and from the nick stored in AppSettings. Two floating buttons and
 * the photo ask the host through ChatActions to open the account menu or the photo screen. Any
 * exception while showing the profile is reported in a toast, and the host activity is finished.
 */
package chat.colombia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chat.colombia.R;
import chat.colombia.core.ChatActions;
import chat.colombia.message.AccountSettings;
import chat.colombia.prefs.AppSettings;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

@SuppressLint("ValidFragment")
public class ProfileFragment extends Fragment {
    private AccountSettings profile;
    private AppSettings preferences;
    private Context context;
    private Activity activity;
    /**
     * The hosting activity cast to ChatActions; when the cast fails the activity is finished and
     * this stays null. A fragment rebuilt by the system takes it from its host in onAttach.
     */
    private ChatActions listener;

    private RelativeLayout profileContent;

    private ImageView profilePhoto;
    private ImageView profileEmoticon;
    private TextView profileNick;
    private TextView profileSexo;
    private TextView profileUbicacion;
    private TextView profileEdad;
    private TextView profileEstado;
    private TextView profileFrase;
    private TextView profileCondicion;

    private FloatingActionButton fabMenu;
    private FloatingActionButton fabPhoto;

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.showAccountMenu();
        }
    };

    /**
     * Attached to both the photo button and the photo itself, so either one opens the photo
     * screen.
     */
    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.showPhotoFragment();
        }
    };

    public ProfileFragment(){
    }

    /**
     * Stores the profile, context and activity that showProfile reads, builds AppSettings from the
     * context, and casts the activity to ChatActions.
     */
    @SuppressLint("ValidFragment")
    public ProfileFragment(Activity activity, Context context, AccountSettings profile){
        this.context = context;
        this.profile = profile;
        this.activity = activity;
        this.preferences = new AppSettings(context);

        try{
            listener = (ChatActions)activity;
        }
        catch (ClassCastException e){
            activity.finish();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (listener == null && context instanceof ChatActions)
            listener = (ChatActions) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        fabMenu = (FloatingActionButton)view.findViewById(R.id.fab_menu);
        fabMenu.setOnClickListener(menuClickListener);

        fabPhoto = (FloatingActionButton)view.findViewById(R.id.fab_photo);
        fabPhoto.setOnClickListener(photoClickListener);

        profilePhoto = (ImageView)view.findViewById(R.id.profile_photo);
        profilePhoto.setOnClickListener(photoClickListener);

        profileEmoticon = (ImageView)view.findViewById(R.id.profile_emoticon);
        profileNick = (TextView)view.findViewById(R.id.profile_nick);
        profileSexo = (TextView)view.findViewById(R.id.profile_sexo);
        profileUbicacion = (TextView)view.findViewById(R.id.profile_ubicacion);
        profileEdad = (TextView)view.findViewById(R.id.profile_edad);
        profileEstado = (TextView)view.findViewById(R.id.profile_estado);
        profileFrase = (TextView)view.findViewById(R.id.profile_frase);
        profileCondicion = (TextView) view.findViewById(R.id.profile_condicion);

        profileContent = (RelativeLayout)view.findViewById(R.id.profile_content);

        // With no profile, the views keep their layout defaults.
        if(profile != null){
            // Any exception in showProfile, such as a null field in the account, shows the toast
            // and finishes the host activity.
            try{
                showProfile(profile);
            }catch (Exception e){
                Toast.makeText(activity, "Ha habido un error. Por favor ingresa nuevamente.", Toast.LENGTH_LONG).show();
                if(getActivity() != null){
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Null and empty input both give an empty SpannableString without reaching Html.fromHtml; any
     * other text is parsed as HTML, so the <b> labels render bold.
     */
    private Spanned toSpanned(String value){
        if(value == null){
            return new SpannableString("");
        }

        if(value.isEmpty()){
            return new SpannableString("");
        }

        Spanned result;

        // The mode flag exists from API 24 on; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(value);
        }

        return result;
    }

    public void showProfile(final AccountSettings account){
        final Context context = this.context;
        // A photo value that is empty or exactly "0" falls back to the default image. A null value
        // throws here, and onViewCreated catches it.
        if(!account.getPhoto().isEmpty() && !account.getPhoto().equals("0")){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // NO_CACHE on memory and network makes Picasso fetch the photo again rather
                    // than reuse a cached copy.
                    Picasso.with(context)
                            .load(account.getPhoto())
                            .placeholder(R.drawable.photo_default)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .into(profilePhoto);

                    // Waits for the first layout so the measured width is known, then removes
                    // itself and sets the photo's height to that width, making the photo square.
                    profileContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                profileContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                profileContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            int width = profileContent.getMeasuredWidth();

                            profilePhoto.getLayoutParams().height = width;
                        }});

                    // FIT_XY stretches the picture to fill the square, so a non-square photo is
                    // distorted rather than cropped.
                    profilePhoto.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            });
        }
        else{
            Picasso.with(context)
                .load(R.drawable.photo_default)
                .placeholder(R.drawable.photo_default)
                .into(profilePhoto);
        }

        // Builds a drawable name from the emoticon; for example, " Feliz " becomes "i_feliz".
        // getIdentifier returns 0 when no such drawable exists, and setBackgroundResource(0)
        // clears the background.
        int emoticonResource = this.getResources().getIdentifier("i_" + account.getEmoticon().toLowerCase().trim(), "drawable", context.getPackageName());
        this.profileEmoticon.setBackgroundResource(emoticonResource);

        // The nick comes from stored preferences, not from the account, and is shown upper-cased.
        this.profileNick.setText(this.preferences.getMyNick().toUpperCase());
        this.profileSexo.setText(toSpanned("<b>Sexo:</b> " + account.getSex()));
        // Country and city are joined by a single space.
        this.profileUbicacion.setText(toSpanned("<b>Ubicación:</b> " + account.getCountry() + " " + account.getCity()));
        this.profileEdad.setText(toSpanned("<b>Edad:</b> " + account.getAge()));
        this.profileEstado.setText(toSpanned("<b>Estado civil:</b> " + account.getMaritalStatus()));
        this.profileFrase.setText(toSpanned("<b>Frase:</b> " +  account.getPhrase()));

        //Mostrar la condición
        if(account.getCondition().toLowerCase().equals("off")){
            // The comparison ignores case, so "OFF" also shows the marker; any other value hides
            // it with GONE, which frees its space.
            this.profileCondicion.setVisibility(View.VISIBLE);
        }
        else{
            this.profileCondicion.setVisibility(View.GONE);
        }
    }
}

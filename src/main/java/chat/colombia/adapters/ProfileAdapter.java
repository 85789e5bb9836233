/*
 * Lists user profiles as cards. Each card shows a nick, a photo, gender with age, location,
 * status, a join date, and a phrase that stays hidden until its toggle is tapped. Photos load
 * through Picasso with a default placeholder, and tapping a photo opens it in a cancelable dialog.
 * The list given to the constructor is the one ArrayAdapter holds, and setItems replaces its
 * contents with a single redraw. The hideBackgrounds flag, false as declared, decides whether each
 * card's background layout shows.
 */
package chat.colombia.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.message.Profile;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProfileAdapter extends ArrayAdapter<Profile> {

    /**
     * Starts empty, but the constructor replaces it with ArrayAdapter's list, so getView indexes
     * the same entries that getCount counts.
     */
    private ArrayList<Profile> profiles = new ArrayList<Profile>();
    private Activity activity;

    private boolean hideBackgrounds = false;

    public ProfileAdapter(Activity activity, ArrayList<Profile> items){

        // ArrayAdapter keeps this same list, so clearAll empties it and getCount counts it.
        // setItems copies its profiles into it, so getView reads what getCount counts.
        super(activity, android.R.layout.simple_list_item_1, items);
        this.activity = activity;
        this.profiles = items;

    }

    private class ProfileViewHolder{
        TextView nickView;
        ImageView photoView;
        TextView phraseView;
        TextView phraseShowView;
        TextView genderView;
        TextView locationView;
        TextView statusView;
        TextView joinedView;
        RelativeLayout backgroundView;
    }

    /**
     * Builds a new dialog on each call. It inflates the dialog layout without a parent and loads
     * the URL into its image view. Because the dialog is cancelable, the back key closes it.
     */
    private void showPhoto(String photoUrl){

        AlertDialog.Builder dialogo = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View rootView =inflater.inflate(R.layout.layout_dialog_imageview, null);

        ImageView photo = (ImageView) rootView.findViewById(R.id.imageview);
        Picasso.with(activity.getApplicationContext()).load(photoUrl)
                .placeholder(R.drawable.photo_default)
                .into(photo);

        dialogo.setView(rootView);
        dialogo.setCancelable(true);
        dialogo.show();
    }

    public void clearAll(){
        clear();
    }

    /**
     * setNotifyOnChange(false) stops clear and addAll from each triggering a redraw. The closing
     * notifyDataSetChanged redraws once and turns notification back on. The list is copied first
     * so the adapter's own list can be passed in without clear emptying it before addAll reads it.
     */
    public void setItems(ArrayList<Profile> items){
        ArrayList<Profile> copy = new ArrayList<>(items);
        setNotifyOnChange(false);
        clear();
        addAll(copy);
        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProfileViewHolder holder;

        // A null profile still gets an inflated card, which is returned with whatever an earlier
        // bind left in it.
        Profile perfil = profiles.get(position);

        // The nine views are looked up once per inflated card and kept in the holder stored in the
        // view's tag.
        if(convertView == null){

            holder = new ProfileViewHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.item_social, parent, false);

            holder.nickView = (TextView) convertView.findViewById(R.id.perfil_nick);
            holder.photoView = (ImageView) convertView.findViewById(R.id.perfil_foto);
            holder.phraseView = (TextView) convertView.findViewById(R.id.perfil_frase);
            holder.phraseShowView = (TextView) convertView.findViewById(R.id.perfil_frase_show);
            holder.genderView = (TextView) convertView.findViewById(R.id.perfil_sexo);
            holder.locationView = (TextView) convertView.findViewById(R.id.perfil_ubicacion);
            holder.statusView = (TextView) convertView.findViewById(R.id.perfil_estado);
            holder.joinedView = (TextView) convertView.findViewById(R.id.perfil_alta);
            holder.backgroundView = (RelativeLayout)  convertView.findViewById(R.id.main_background);

            convertView.setTag(holder);
        } else {
            holder = (ProfileViewHolder) convertView.getTag();
        }

        if(perfil != null){

            String nick = perfil.getNick();
            String gender = perfil.getGender();
            String age = perfil.getAge();
            String location = perfil.getLocation();
            String status = perfil.getStatus();
            String joinDate = perfil.getJoinDate();
            String phrase = perfil.getPhrase();
            String photoUrl = perfil.getPhotoUrl();

            holder.phraseView.setText(phrase);
            // Hidden again on each bind, as in the layout, because card views are recycled.
            holder.phraseView.setVisibility(View.GONE);

            // A final copy of the holder lets the click listener reach this card's phrase view.
            final ProfileViewHolder viewHolder = holder;
            holder.phraseShowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each tap flips the phrase between shown and hidden.
                    if(viewHolder.phraseView.getVisibility()==View.VISIBLE){
                        viewHolder.phraseView.setVisibility(View.GONE);

                    }else {
                        viewHolder.phraseView.setVisibility(View.VISIBLE);
                    }
                }
            });

            // nick, gender and age must be non-null, since they are upper- or
            // lower-cased without a check.
            holder.nickView.setText(nick.toUpperCase());

            // Gender is matched case-insensitively. "hombre" and "mujer" each get their own fixed
            // colour behind the nick, and any other value gets a third colour.
            if (gender.toLowerCase().equals("hombre")){
                holder.nickView.setBackgroundColor(0xFF2196F3);
            } else if(gender.toLowerCase().equals("mujer")){
                holder.nickView.setBackgroundColor(0xFFE91E63);
            }else {
                holder.nickView.setBackgroundColor(0xFF607D8B);
            }

            // Picasso cancels any earlier request for the same image view, so on a recycled card a
            // late photo does not replace this profile's photo.
            Picasso.with(activity.getApplicationContext()).load(photoUrl)
                                                    .placeholder(R.drawable.photo_default)
                                                    .into(holder.photoView);

            // The listener captures this bind's URL, and the next bind replaces the listener.
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPhoto(photoUrl);
                }
            });

            String ageSuffix = "";
            // "Anonimo" in any case, or an empty value, adds no suffix. Otherwise gender "X" with
            // age "Y" shows "X, Y".
            if (age.toLowerCase().equals("Anonimo".toLowerCase()) || age.isEmpty() || age.equals(""))
                ageSuffix = "";
            else
                ageSuffix = ", " + age;

            holder.genderView.setText(gender+ageSuffix);
            holder.locationView.setText(location);
            holder.statusView.setText(status);
            holder.joinedView.setText(joinDate);

            Drawable imgGender;
            Drawable imgLocation;
            Drawable imgStatus;
            Drawable imgTime;

            // From Lollipop on, drawables are fetched with the activity theme. Older versions use
            // the one-argument getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imgGender = activity.getResources().getDrawable(R.drawable.p_sexo, activity.getTheme());
                imgLocation = activity.getResources().getDrawable(R.drawable.p_ubicacion, activity.getTheme());
                imgStatus = activity.getResources().getDrawable(R.drawable.p_estado, activity.getTheme());
                imgTime = activity.getResources().getDrawable(R.drawable.p_alta, activity.getTheme());
            }
            else {
                imgGender = activity.getResources().getDrawable(R.drawable.p_sexo);
                imgLocation = activity.getResources().getDrawable(R.drawable.p_ubicacion);
                imgStatus = activity.getResources().getDrawable(R.drawable.p_estado);
                imgTime = activity.getResources().getDrawable(R.drawable.p_alta);
            }

            // setCompoundDrawables uses these bounds as given, so each icon is drawn at 40 percent
            // of its intrinsic size. For example, a 48 by 48 icon becomes 19 by 19 after the int
            // cast.
            imgGender.setBounds(0, 0, (int)(imgGender.getIntrinsicWidth()*0.4),  (int)(imgGender.getIntrinsicHeight()*0.4));
            imgLocation.setBounds(0, 0, (int)(imgLocation.getIntrinsicWidth()*0.4),  (int)(imgLocation.getIntrinsicHeight()*0.4));
            imgStatus.setBounds(0, 0, (int)(imgStatus.getIntrinsicWidth()*0.4),  (int)(imgStatus.getIntrinsicHeight()*0.4));
            imgTime.setBounds(0, 0, (int)(imgTime.getIntrinsicWidth()*0.4),  (int)(imgTime.getIntrinsicHeight()*0.4));

            holder.genderView.setCompoundDrawables(imgGender, null, null, null);
            holder.locationView.setCompoundDrawables(imgLocation, null, null, null);
            holder.statusView.setCompoundDrawables(imgStatus, null, null, null);
            holder.joinedView.setCompoundDrawables(imgTime, null, null, null);

            // Visibility is set both ways on every bind, so a recycled card never keeps the other
            // state.
            if (hideBackgrounds)
                holder.backgroundView.setVisibility(View.GONE);
            else
                holder.backgroundView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

}

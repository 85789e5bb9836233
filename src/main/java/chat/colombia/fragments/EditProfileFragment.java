/*
 * Shows a form for creating or editing the user's chat profile and hands the result to the hosting
 * activity through ChatActions. The country, sex, age and marital-status spinners are filled from
 * array resources, and the emoticon spinner from named icons through EmoticonAdapter. When an
 * existing profile is edited, fillForm selects its stored values once the adapters exist. On save,
 * the click listener reads every field into a new AccountSettings and calls saveProfile or
 * createProfile, depending on creating. The host activity and listener come from the constructor
 * or, after the system recreates the fragment, from onAttach.
 */
package chat.colombia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.core.ChatActions;
import chat.colombia.message.AccountSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("ValidFragment")
public class EditProfileFragment extends Fragment {
    private AccountSettings profile;
    private ChatActions listener;
    private Activity activity;

    private Spinner countrySpinner;
    private EditText cityField;
    private Spinner sexoSpinner;
    private Spinner edadSpinner;
    private Spinner estadoSpinner;
    private EditText commentsField;
    private Spinner emoticonSpinner;
    private Button saveButton;
    private Button cancelButton;

    private ArrayAdapter<CharSequence> countryAdapter;
    private ArrayAdapter<CharSequence> sexoAdapter;
    private ArrayAdapter<CharSequence> edadAdapter;
    private ArrayAdapter<CharSequence> estadoAdapter;

    /**
     * When false, save calls saveProfile and the form is prefilled from profile. When true, save
     * calls createProfile and the form keeps its defaults.
     */
    private boolean creating = false;

    /**
     * Used only by fillForm to turn a stored emoticon name into a spinner position; for example
     * "Feliz" gives 9, and a name not in the list gives -1.
     */
    private List<String> emoticonNames = Arrays.asList(
        "Normal", "Alienado", "Bromista", "Cansado", "Dormido", "Ebrio", "Enamorado", "Enfadado", "Estropeado", "Feliz", "Hambriento", "Miedoso", "Nervioso", "Poseido", "Timido", "Triste"
    );

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getSelectedItem returns the adapter's item: a CharSequence for the array spinners
            // and the name string for EmoticonAdapter. String.valueOf turns a missing selection
            // into the text "null".
            String country = String.valueOf(countrySpinner.getSelectedItem());
            String city = cityField.getText().toString();
            String sexo = String.valueOf(sexoSpinner.getSelectedItem());
            String edad = String.valueOf(edadSpinner.getSelectedItem());
            String estado = String.valueOf(estadoSpinner.getSelectedItem());
            String comments = commentsField.getText().toString();
            String emoticon = String.valueOf(emoticonSpinner.getSelectedItem());

            // The first, sixth and tenth arguments are passed as empty strings, so this form never
            // supplies those fields.
            AccountSettings account = new AccountSettings("", country, city, sexo, edad, "", estado, comments, emoticon, "");

            if(!creating){
                listener.saveProfile(account);
            }else{
                listener.createProfile(account);
            }
        }
    };

    public EditProfileFragment(){
    }

    /**
     * Stores the host and casts it to ChatActions; if the cast fails, the activity is finished and
     * listener stays null. A null profile leaves the field unset, so the form is not prefilled.
     */
    @SuppressLint("ValidFragment")
    public EditProfileFragment(Activity activity, Context context, AccountSettings profile, boolean creating){
        if(profile != null){
            this.profile = profile;
        }
        this.creating = creating;
        this.activity = activity;

        try{
            this.listener = (ChatActions)activity;
        }
        catch (ClassCastException e){
            activity.finish();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment rebuilt by the system through the empty constructor takes these from its host.
        if (activity == null && context instanceof Activity)
            activity = (Activity) context;
        if (listener == null && context instanceof ChatActions)
            listener = (ChatActions) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_editar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up here, so every field is null until this runs; fillForm must not be
        // called before it.
        cityField = (EditText)view.findViewById(R.id.edit_ciudad);
        commentsField = (EditText)view.findViewById(R.id.edit_comentarios);

        countrySpinner = (Spinner)view.findViewById(R.id.edit_pais);
        // createFromResource uses activity as its context, so activity must be set by the
        // constructor or onAttach before the view is built.
        countryAdapter = ArrayAdapter.createFromResource(activity, R.array.paises, R.layout.item_spinner);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        sexoSpinner = (Spinner)view.findViewById(R.id.edit_sexo);
        sexoAdapter = ArrayAdapter.createFromResource(activity, R.array.sexo, R.layout.item_spinner);
        sexoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sexoSpinner.setAdapter(sexoAdapter);

        edadSpinner = (Spinner)view.findViewById(R.id.edit_edad);
        edadAdapter = ArrayAdapter.createFromResource(activity, R.array.edad, R.layout.item_spinner);
        edadAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        edadSpinner.setAdapter(edadAdapter);

        estadoSpinner = (Spinner)view.findViewById(R.id.edit_estado);
        estadoAdapter = ArrayAdapter.createFromResource(activity, R.array.estado_civil, R.layout.item_spinner);
        estadoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        estadoSpinner.setAdapter(estadoAdapter);

        emoticonSpinner = (Spinner)view.findViewById(R.id.edit_emoticon);

        // The name doubles as the saved emoticon value, and ProfileFragment maps it to drawable
        // "i_" plus the lowercase name. Names and order must match emoticonNames.
        ArrayList<Emoticon> emoticons = new ArrayList<>();

        emoticons.add(new Emoticon("Normal", R.drawable.i_normal));
        emoticons.add(new Emoticon("Alienado", R.drawable.i_alienado));
        emoticons.add(new Emoticon("Bromista", R.drawable.i_bromista));
        emoticons.add(new Emoticon("Cansado", R.drawable.i_cansado));
        emoticons.add(new Emoticon("Dormido", R.drawable.i_dormido));
        emoticons.add(new Emoticon("Ebrio", R.drawable.i_ebrio));
        emoticons.add(new Emoticon("Enamorado", R.drawable.i_enamorado));
        emoticons.add(new Emoticon("Enfadado", R.drawable.i_enfadado));
        emoticons.add(new Emoticon("Estropeado", R.drawable.i_estropeado));
        emoticons.add(new Emoticon("Feliz", R.drawable.i_feliz));
        emoticons.add(new Emoticon("Hambriento", R.drawable.i_hambriento));
        emoticons.add(new Emoticon("Miedoso", R.drawable.i_miedoso));
        emoticons.add(new Emoticon("Nervioso", R.drawable.i_nervioso));
        emoticons.add(new Emoticon("Poseido", R.drawable.i_poseido));
        emoticons.add(new Emoticon("Timido", R.drawable.i_timido));
        emoticons.add(new Emoticon("Triste", R.drawable.i_triste));

        // The adapter holds this list directly, and the list is not changed afterwards.
        EmoticonAdapter emoticonAdapter = new EmoticonAdapter(emoticons);

        // EmoticonAdapter overrides only getView, so BaseAdapter uses the same icon-and-name row
        // for the dropdown.
        emoticonSpinner.setAdapter(emoticonAdapter);

        saveButton = (Button)view.findViewById(R.id.edit_button1);
        saveButton.setOnClickListener(saveClickListener);

        cancelButton = (Button)view.findViewById(R.id.edit_button2);
        cancelButton.setOnClickListener(saveClickListener);

        // Prefill happens only when editing an existing profile. Since onViewCreated already runs
        // on the UI thread, runOnUiThread executes fillForm right away, after all adapters are
        // set.
        if(!this.creating && profile != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillForm(profile);
                }
            });
        }
    }

    public void fillForm(AccountSettings account){
        // ArrayAdapter.getPosition returns -1 when the stored text is not exactly an entry of the
        // resource array, so saved values must match the array strings character for character.
        countrySpinner.setSelection(countryAdapter.getPosition(account.getCountry()));
        cityField.setText(account.getCity());
        sexoSpinner.setSelection(sexoAdapter.getPosition(account.getSex()));
        edadSpinner.setSelection(edadAdapter.getPosition(account.getAge()));
        estadoSpinner.setSelection(estadoAdapter.getPosition(account.getMaritalStatus()));
        commentsField.setText(account.getPhrase());
        // The emoticon position comes from emoticonNames rather than from the adapter, so both
        // lists must keep the same names in the same order.
        emoticonSpinner.setSelection(emoticonNames.indexOf(account.getEmoticon()));
    }

    /**
     * Spinner adapter for the emoticon list: each row shows the icon beside its name, and the
     * selected item is the name string that save stores.
     */
    private class EmoticonAdapter extends BaseAdapter{
        private ArrayList<Emoticon> items;

        EmoticonAdapter(ArrayList<Emoticon> items){
            this.items = items;
        }

        public String getEmoticonName(int position){
            return this.items.get(position).getName();
        }

        @Override
        public int getCount(){
            return this.items.size();
        }

        @Override
        public Object getItem(int position){
            // Returning the name rather than the Emoticon is what makes getSelectedItem yield a
            // plain string such as "Timido".
            return getEmoticonName(position);
        }

        @Override
        public long getItemId(int position){
            // The position doubles as the id because the list is fixed once the adapter is built.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            EditProfileFragment.Emoticon emoticon = items.get(position);
            // This is the enclosing fragment's inflater.
            LayoutInflater inflater = getLayoutInflater();

            View retView = convertView;

            ViewHolder holder;

            // A recycled row already carries its ViewHolder in its tag, so the view lookups happen
            // once per new row and only the label and icon are rebound.
            if(convertView == null){
                holder = new ViewHolder();
                // The row is inflated without a parent, so layout params declared on the row's
                // root are not applied.
                retView = inflater.inflate(R.layout.item_spinner_emoticon, null);
                holder.label = (TextView)retView.findViewById(R.id.textView);
                holder.icon = (ImageView)retView.findViewById(R.id.imageView);
                retView.setTag(holder);
            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }

            holder.label.setText(emoticon.getName());
            holder.icon.setImageResource(emoticon.getIconRes());

            return retView;
        }

        private class ViewHolder{
            ImageView icon;
            TextView label;
        }
    }

    /**
     * Pairs the name that is shown and saved with its drawable resource id.
     */
    private class Emoticon{
        private String name;
        private Integer iconRes;

        Emoticon(String name, Integer iconRes){
            this.name = name;
            this.iconRes = iconRes;
        }

        public int getIconRes(){
            // The Integer is unboxed here, so a null id would throw NullPointerException.
            return this.iconRes;
        }

        public String getName(){
            return this.name;
        }
    }
}

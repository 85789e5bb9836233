/*
 * Shows one page of user profiles fetched from the server, with a row of buttons to move between
 * pages. onCreate sets up the toolbar and two empty adapters, then starts a PageTask for page 1.
 * Each PageTask downloads one page's JSON off the main thread. Its onPostExecute then runs on the
 * main thread, refills the profile adapter, rebuilds the page list and calls showPages to recreate
 * the buttons. Every page button starts another PageTask, so the two adapters are the state shared
 * between requests, and whichever task finishes last decides what is shown.
 */
package chat.colombia.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import chat.colombia.R;
import chat.colombia.adapters.PaginationAdapter;
import chat.colombia.adapters.ProfileAdapter;
import chat.colombia.message.PageInfo;
import chat.colombia.message.Profile;
import chat.colombia.net.HttpGetter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile cards of the registered users, a page at a time, with a row of page buttons below.
 */
public class SocialActivity extends AppCompatActivity {

    /**
     * Backs the ListView; cleared and refilled on every page that loads with STATUS 1.
     */
    private ProfileAdapter profileAdapter;
    /**
     * Never attached to an AdapterView: showPages asks it for row views directly and places them
     * in pagesRow.
     */
    private PaginationAdapter pageAdapter;
    private LinearLayout pagesRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.social_toolbar);
        setSupportActionBar(myToolbar);

        // Without a support action bar the title and back arrow are skipped; with one, the arrow
        // only finishes the activity.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.social_title));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            myToolbar.setTitleTextColor(Color.WHITE);
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    finish();
                }
            });
        }

        profileAdapter = new ProfileAdapter(this, new ArrayList<Profile>());
        ((ListView) findViewById(R.id.social_list)).setAdapter(profileAdapter);

        pageAdapter = new PaginationAdapter(this, new ArrayList<PageInfo>());
        pagesRow = (LinearLayout) findViewById(R.id.social_pages);

        // Page numbers start at 1, the same numbering as the PageInfo labels built in
        // onPostExecute.
        new PageTask().execute(1);
    }

    /** One button per page from the adapter; a tap loads the page its label names. */
    private void showPages() {
        // Old buttons go first, or each load would append another full row of pages.
        pagesRow.removeAllViews();
        for (int i = 0; i < pageAdapter.getCount(); i++) {
            // No convertView is passed, so every call makes a fresh view for the page.
            View pageView = pageAdapter.getView(i, null, pagesRow);
            // The label is the page number as text (String.valueOf(i) in onPostExecute), so
            // parsing it gives back the page; it is final so the listener can capture it.
            final int page = Integer.parseInt(pageAdapter.getPageLabel(i));
            pageView.findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new PageTask().execute(page);
                }
            });
            pagesRow.addView(pageView);
        }
    }

    /**
     * An inner class, so onPostExecute can reach the adapters and showPages directly; the lint
     * check on that is silenced.
     */
    @SuppressLint("StaticFieldLeak")
    private class PageTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... params) {
            // Runs on a background thread; a null result is reported in onPostExecute as a
            // connection error.
            return new HttpGetter().fetch("http://www.perfiles.example/mobile/social.php?page=" + params[0]);
        }

        @Override
        protected void onPostExecute(String jsonString) {
            // On null the toast shows and both lists keep the previous page.
            if (jsonString == null) {
                Toast.makeText(getApplicationContext(), "Error de Conexion", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject root = new JSONObject(jsonString);
                // Any STATUS other than 1 leaves the current lists as they are, with no message.
                if (root.getInt("STATUS") != 1) {
                    return;
                }

                int page = root.getInt("PAGE");
                int pages = root.getInt("PAGES");
                JSONArray perfiles = root.getJSONArray("PERFILES");

                profileAdapter.clearAll();
                for (int i = 0; i < perfiles.length(); i++) {
                    JSONObject p = perfiles.getJSONObject(i);
                    String city = p.getString("CIUDAD");
                    // An empty CIUDAD shows the country alone, e.g. "Colombia"; otherwise both, as
                    // "Bogotá, Colombia".
                    String location = city.isEmpty() ? p.getString("PAIS") : city + ", " + p.getString("PAIS");
                    // A profile without photo has FOTO ""; null makes the cards show the placeholder.
                    String photo = p.getString("FOTO").isEmpty() ? null : p.getString("FOTO");
                    profileAdapter.add(new Profile(p.getString("NICK"), p.getString("SEXO"), p.getString("EDAD"),
                            location, p.getString("ESTADO"), p.getString("ALTA"), p.getString("FRASE"), photo));
                }

                // One PageInfo per page from 1 to PAGES, the one equal to PAGE marked current;
                // with PAGES 3 and PAGE 2 the row reads 1, 2, 3 with 2 flagged.
                pageAdapter.clearAll();
                for (int i = 1; i <= pages; i++) {
                    pageAdapter.add(new PageInfo(i, i == page, String.valueOf(i)));
                }
                showPages();
            } catch (JSONException e) {
                // Missing keys or malformed JSON end the update at the point of failure and show
                // the parser's message.
                Toast.makeText(getApplicationContext(), "Error de Conexion: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Lists the temple markers passed in the intent, with a search box that filters the list through
 * the adapter's filter. The search hint follows the saved language. Tapping a row opens
 * `MapsActivity` centred on that temple, and passes along the full marker list, the provider, the
 * route text and the language.
 */
package com.cybero.rsunda12.templenavigator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cybero.rsunda12.templenavigator.model.TempleMarker;
import com.cybero.rsunda12.templenavigator.utilities.ClickListener;
import com.cybero.rsunda12.templenavigator.utilities.TempleUtils;

import java.util.ArrayList;

public class TempleActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, ClickListener {

    private Context context;
    private ArrayList<TempleMarker> markers;
    private TempleListAdapter adapter;
    private String provider;
    private String routeMap;
    private String lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temple_list);

        context = getApplicationContext();
        SearchView searchView = findViewById(R.id.search_view);
        // Expected to be "E", "T" or "H". Any other value gets the English search hint.
        lang = new TempleUtils(context).getPreference("language");

        Bundle extras = getIntent().getExtras();
        provider = extras.getString("provider");
        int icon = extras.getInt("img");
        routeMap = extras.getString("routemap");
        boolean shareable = extras.getBoolean("shareable");
        switch (lang) {
            case "E":
            default:
                searchView.setQueryHint("Search...");
                break;
            case "T":
                searchView.setQueryHint("தேடுக...");
                break;
            case "H":
                searchView.setQueryHint("खोज ...");
                break;
        }
        markers = extras.getParcelableArrayList("markers");

        RecyclerView recyclerView = findViewById(R.id.temple_view);
        // Internet availability is checked once, at creation, and handed to the adapter. It is not
        // refreshed later.
        boolean isInternetAvailable = new TempleUtils(context).checkInternet();
        adapter = new TempleListAdapter(markers, this, icon, isInternetAvailable, shareable, provider, lang);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter.setClickListener(this);
        recyclerView.requestFocus();
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A null or empty query becomes "", so the filter never receives null.
        if (TextUtils.isEmpty(newText)) {
            adapter.getFilter().filter("");
        } else {
            adapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public void itemClicked(int position) {
        // The item is looked up through the adapter rather than in `markers`, which stays the full
        // list and is passed to the map as is.
        TempleMarker tm = adapter.getItem(position);
        Intent i = new Intent(context, MapsActivity.class);
        i.putExtra("selectedMarker", tm.getPosition());
        i.putExtra("provider", provider);
        i.putExtra("routemap", routeMap);
        i.putExtra("lang", lang);
        i.putParcelableArrayListExtra("markers", markers);
        startActivity(i);
    }
}

/*
 * Shows a temple flyer on the home screen and lets the user act on it. On a fresh start,
 * `parseResponse` asks `DataService` to parse the settings JSON. The callback from
 * `prepareCallback` stores the returned `Flyer` in the shared `flyer` field. It then loads the
 * flyer image with Picasso, and both the success and error outcomes call `loadFlyerContent` to
 * fill in the description and link icons. Click handlers and the options menu read `flyer` and
 * pass their work to `TempleUtils`. Language and radius choices are stored as preferences, and
 * `flyer` is serialized so a recreated activity can show it again without a fetch.
 */
package com.cybero.rsunda12.templenavigator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.cybero.rsunda12.templenavigator.model.Flyer;
import com.cybero.rsunda12.templenavigator.model.TempleMarker;
import com.cybero.rsunda12.templenavigator.service.DataService;
import com.cybero.rsunda12.templenavigator.utilities.DataCallback;
import com.cybero.rsunda12.templenavigator.utilities.TempleUtils;
import com.cybero.rsunda12.templenavigator.utilities.VolleySingleton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private TempleUtils utils;
    private Context context;
    private ProgressDialog mProgressDialog;

    /**
     * Stays null until a fetch succeeds or a saved flyer is restored, so the location and share
     * handlers check it before use.
     */
    private Flyer flyer;

    /**
     * These three are read from string resources in `onCreate`. The AWS URL and JSON key drive the
     * settings fetch, and the Google URL is used as a prefix for the flyer image name.
     */
    private String GOOGLE_SERVER_URL;
    private String AWS_SERVER_URL;
    private String SETTINGS_JSON_KEY;
    /**
     * Holds the language preference code, either "E", "T" or "H". Every switch on it falls back to
     * English text for any other value.
     */
    private String defaultLanguage;
    private TextView templeDesc;
    private ImageView imgLocation;
    private ImageView imgYouTube;
    private ImageView imgWiki;
    private ImageView imgWeb;
    private ImageView imgShare;

    /**
     * These are set only in `loadFlyerContent`, so they stay null until a flyer's content has been
     * shown.
     */
    private String youtubeKey;
    private String wikiKey;
    private String webKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        utils = new TempleUtils(this);
        defaultLanguage = utils.getPreference("language");
        AWS_SERVER_URL = getResources().getString(R.string.aws_server_url);
        GOOGLE_SERVER_URL = getResources().getString(R.string.google_server_url);
        SETTINGS_JSON_KEY = getResources().getString(R.string.settings_json_key);
        templeDesc = findViewById(R.id.temple_desc);
        imgLocation = findViewById(R.id.img_location);
        imgYouTube = findViewById(R.id.img_youtube);
        imgWiki = findViewById(R.id.img_wiki);
        imgWeb = findViewById(R.id.img_url);
        imgShare = findViewById(R.id.img_share);
        ExtendedFloatingActionButton fab = findViewById(R.id.tour);
        // Because `default` shares the "E" branch, an unrecognised language code still gets the
        // English button text.
        switch (defaultLanguage) {
            case "E":
            default:
                fab.setText(R.string.home_start_E);
                break;
            case "T":
                fab.setText(R.string.home_start_T);
                break;
            case "H":
                fab.setText(R.string.home_start_H);
                break;
        }
        // A recreated activity shows its saved flyer again. A fresh start, or one whose flyer had
        // not loaded yet, fetches from the network.
        if (savedInstanceState != null) {
            flyer = (Flyer) savedInstanceState.getSerializable("flyer");
        }
        if (flyer == null) {
            parseResponse("Init");
        } else {
            loadFlyerImage(flyer.getImage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The flag's value is never read; onCreate restores the flyer.
        savedInstanceState.putBoolean("is_loaded", true);
        savedInstanceState.putSerializable("flyer", flyer);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * When offline, this returns without any alert or dialog. Otherwise it shows a progress dialog
     * that cannot be cancelled, and only the callback's `onSuccess(Flyer)` or `onFail` dismisses
     * it. `calledFrom` is handed to the callback and decides what a successful fetch does next.
     */
    private void parseResponse(String calledFrom) {
        if (!utils.checkInternet()) {
            return;
        }

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Loading, Please wait...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        DataCallback callback = prepareCallback(calledFrom);
        DataService dataService = new DataService(context);
        dataService.parseSettings(AWS_SERVER_URL, SETTINGS_JSON_KEY, callback);
    }

    /**
     * Needs a non-null `flyer`. The location, YouTube, wiki and web icons are cleared first, so a
     * flyer that lacks one of those features does not show a leftover icon.
     */
    private void loadFlyerContent() {
        imgLocation.setImageDrawable(null);
        imgYouTube.setImageDrawable(null);
        imgWiki.setImageDrawable(null);
        imgWeb.setImageDrawable(null);

        youtubeKey = flyer.getVideo();
        wikiKey = flyer.getWiki();
        webKey = flyer.getUrl();
        String desc;
        switch (defaultLanguage) {
            case "E":
                desc = flyer.getEnglishTrans();
                break;
            case "T":
                desc = flyer.getTamilTrans();
                break;
            case "H":
                desc = flyer.getHindiTrans();
                break;
            default:
                desc = flyer.getEnglishTrans();
        }
        templeDesc.setText(desc);
        // The share icon is drawn only alongside the location icon, because sharing sends the
        // coordinates.
        if (flyer.isLocationAvailable()) {
            loadIcon(R.drawable.ic_location, imgLocation);
            loadIcon(R.drawable.ic_share2, imgShare);
        }
        if (flyer.isYoutubeAvailable()) {
            loadIcon(R.drawable.ic_youtube3, imgYouTube);
        }
        if (flyer.isWikiAvailable()) {
            loadIcon(R.drawable.ic_wiki3, imgWiki);
        }
        if (flyer.isWebsiteAvailable()) {
            loadIcon(R.drawable.ic_url, imgWeb);
        }
    }

    /**
     * The internet check comes before the flyer check, so an offline user sees the alert even when
     * no flyer is loaded. Both coordinates must be non-null, and they are converted with
     * `Double.valueOf` before navigation starts.
     */
    public void clickLocation(View view) {
        if (!utils.checkInternet()) {
            utils.showAlert(R.string.err_no_internet);
            return;
        }
        if (flyer == null) return;

        if (flyer.getLat() != null && flyer.getLng() != null) {
            utils.startDirectNavigation(Double.valueOf(flyer.getLat()), Double.valueOf(flyer.getLng()));
        }
    }

    /**
     * Needs no network check. For lat 10.78 and lng 79.13, the shared string is "10.78,79.13", and
     * the temple name is always the English text whatever language is chosen.
     */
    public void clickShare(View view) {
        if (flyer == null) return;
        if (!flyer.isLocationAvailable()) return;

        String latLng = flyer.getLat() + "," + flyer.getLng();
        String templeName = flyer.getEnglishTrans();
        utils.shareTemple(templeName, latLng);
    }

    public void clickYoutube(View view) {
        if (!utils.checkInternet()) {
            utils.showAlert(R.string.err_no_internet);
            return;
        }
        utils.openYoutube(youtubeKey);
    }

    public void clickWiki(View view) {
        if (!utils.checkInternet()) {
            utils.showAlert(R.string.err_no_internet);
            return;
        }
        // The wiki address is the resource base URL with `wikiKey` appended directly, with no
        // separator added.
        String baseUrl = getResources().getString(R.string.wiki_url);
        utils.openWebPage(baseUrl + wikiKey);
    }

    public void clickLink(View view) {
        if (!utils.checkInternet()) {
            utils.showAlert(R.string.err_no_internet);
            return;
        }
        utils.openWebPage(webKey);
    }

    public void startTour(View view) {
        // A network fetch happens only when neither "master.e" nor "index.e" is stored. If either
        // exists, the group screen opens at once. After a fetch, the callback opens it because
        // `calledFrom` is "startTour".
        if (!utils.dataExist("master.e") && !utils.dataExist("index.e")) {
            if (!utils.checkInternet()) {
                utils.showAlert(R.string.err_no_internet_data_sync);
                return;
            }
            parseResponse("startTour");
        } else {
            Intent i = new Intent(context, TempleGroupActivity.class);
            startActivity(i);
        }
    }

    private void loadIcon(int resId, ImageView imageView) {
        // Resizes each bundled icon to 100 by 100 pixels before placing it in its view.
        Picasso.get()
                .load(resId)
                .resize(100, 100)
                .into(imageView);
    }

    /**
     * The flyer text and icons appear once this image loads or fails to load. With a null image
     * name, the screen stays blank.
     */
    private void loadFlyerImage(String image) {
        if (image == null) return;
        ImageView img = findViewById(R.id.imageView1);
        // Builds the image address by joining the Google server URL and the image name, then crops
        // it to 250 by 250. No placeholder appears while it loads.
        Picasso.get()
                .load(GOOGLE_SERVER_URL + image)
                .noPlaceholder()
                .resize(250, 250)
                .centerCrop()
                .into(img, new Callback() {
                    @Override
                    public void onSuccess() {
                        loadFlyerContent();
                    }

                    @Override
                    public void onError(Exception e) {
                        loadFlyerContent();
                    }
                });
    }

    // Menu creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        // Read here only to mark the matching radius entry as checked.
        String radius = utils.getPreference("radius");

        int selectedItem;
        // Maps the language to its position in the first submenu: "E" is 0, "H" is 1 and "T" is 2.
        // An empty or unknown code selects 0.
        switch (defaultLanguage) {
            case "E":
                selectedItem = 0;
                break;
            case "H":
                selectedItem = 1;
                break;
            case "T":
                selectedItem = 2;
                break;
            case "":
                selectedItem = 0;
                break;
            default:
                selectedItem = 0;

        }
        // Relies on the menu layout's order: item 0 is the language submenu and item 1 is the
        // radius submenu.
        menu.getItem(0).getSubMenu().getItem(selectedItem).setChecked(true);

        // Maps the radius to its position in the second submenu. For example, "25" selects index
        // 3. "5" has no case and falls to the default index 1, which lies between "2" at 0 and
        // "10" at 2.
        switch (radius) {
            case "2":
                selectedItem = 0;
                break;
            case "10":
                selectedItem = 2;
                break;
            case "25":
                selectedItem = 3;
                break;
            case "50":
                selectedItem = 4;
                break;
            case "75":
                selectedItem = 5;
                break;
            case "100":
                selectedItem = 6;
                break;
            case "200":
                selectedItem = 7;
                break;
            default:
                selectedItem = 1;
        }

        menu.getItem(1).getSubMenu().getItem(selectedItem).setChecked(true);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Each language or radius entry saves its preference and marks itself checked. Entries
        // that go online check the internet first and return true after showing the alert.
        switch (item.getItemId()) {
            case R.id.menu1:
                storeDefaultLanguage("E");
                item.setChecked(true);
                return true;
            case R.id.menu2:
                storeDefaultLanguage("H");
                item.setChecked(true);
                return true;
            case R.id.menu3:
                storeDefaultLanguage("T");
                item.setChecked(true);
                return true;
            case R.id.rad5:
                storeDefaultRadius("5");
                item.setChecked(true);
                return true;
            case R.id.rad2:
                storeDefaultRadius("2");
                item.setChecked(true);
                return true;
            case R.id.rad10:
                storeDefaultRadius("10");
                item.setChecked(true);
                return true;
            case R.id.rad25:
                storeDefaultRadius("25");
                item.setChecked(true);
                return true;
            case R.id.rad50:
                storeDefaultRadius("50");
                item.setChecked(true);
                return true;
            case R.id.rad75:
                storeDefaultRadius("75");
                item.setChecked(true);
                return true;
            case R.id.rad100:
                storeDefaultRadius("100");
                item.setChecked(true);
                return true;
            case R.id.rad200:
                storeDefaultRadius("200");
                item.setChecked(true);
                return true;
            case R.id.appdemo:
                if (!utils.checkInternet()) {
                    utils.showAlert(R.string.err_no_internet);
                    return true;
                }
                utils.openYoutube(context.getResources().getString(R.string.app_demo_video_key));
                return true;
            case R.id.shareapp:
                utils.shareApplication();
                return true;
            case R.id.new_temple:
                if (!utils.checkInternet()) {
                    utils.showAlert(R.string.err_no_internet);
                    return true;
                }
                utils.openWebPage(getResources().getString(R.string.add_temple_gform_url));
                return true;
            case R.id.rateapp:
                if (!utils.checkInternet()) {
                    utils.showAlert(R.string.err_no_internet);
                    return true;
                }
                utils.rateApplication();
                return true;
            case R.id.about:
                Intent i = new Intent(context, AboutActivity.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks the shared Volley singleton to cancel all of its requests once the activity is no
        // longer visible.
        VolleySingleton.getInstance(context).cancelAll();
    }

    /**
     * Saves the preference and updates the field. Without a flyer, it returns before updating the
     * description and the tour button text.
     */
    private void storeDefaultLanguage(String selectedLang) {
        defaultLanguage = selectedLang;
        utils.setPreference("language", selectedLang);
        if (flyer == null) return;
        switch (defaultLanguage) {
            case "E":
            default:
                templeDesc.setText(flyer.getEnglishTrans());
                break;
            case "T":
                templeDesc.setText(flyer.getTamilTrans());
                break;
            case "H":
                templeDesc.setText(flyer.getHindiTrans());
                break;
        }

        ExtendedFloatingActionButton fab = findViewById(R.id.tour);
        switch (defaultLanguage) {
            case "E":
            default:
                fab.setText(R.string.home_start_E);
                break;
            case "T":
                fab.setText(R.string.home_start_T);
                break;
            case "H":
                fab.setText(R.string.home_start_H);
                break;
        }
    }

    private void storeDefaultRadius(String radius) {
        utils.setPreference("radius", radius);
    }

    /**
     * The returned callback keeps `calledFrom`, and a successful result replaces the activity's
     * `flyer`. From "startTour" it opens the temple group screen. From anywhere else it loads the
     * flyer image, which then fills in the content.
     */
    private DataCallback prepareCallback(String calledFrom) {
        return new DataCallback() {
            @Override
            public void onSuccess(Flyer flyer) {
                MainActivity.this.flyer = flyer;
                if ("startTour".equals(calledFrom)) {
                    Intent i = new Intent(context, TempleGroupActivity.class);
                    startActivity(i);
                } else {
                    loadFlyerImage(flyer.getImage());
                }
                // The dialog is dismissed on both success paths and on failure, so it never stays
                // on screen after a reply.
                mProgressDialog.dismiss();
            }

            // This screen has no use for bitmap or marker results, so both handlers are empty.
            @Override
            public void onSuccess(Bitmap bitmap) {

            }

            @Override
            public void onSuccess(List<TempleMarker> markers) {

            }

            @Override
            public void onFail(String errorMsg) {
                utils.showAlert(errorMsg);
                mProgressDialog.dismiss();
            }
        };
    }
}

/*
 * Wraps one Context to give the screens shared helpers: string preferences in the default
 * SharedPreferences, network and GPS checks, long toasts, the search radius read from the "radius"
 * preference, and intents for navigation, sharing, video, web pages, the store and WhatsApp. Every
 * outgoing intent goes through the private startActivity. Nothing is cached, so each call reads
 * the current preferences and system services.
 */
package com.cybero.rsunda12.templenavigator.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

/**
 * Preferences, connectivity checks, alerts and the intents that hand work to other apps. The
 * context may be an Activity or the application, so every activity starts in a new task.
 */
public class TempleUtils {
    /**
     * Store scheme prefix; rateApplication and startNewActivity append a package name to it.
     */
    private static final String PLAY_STORE = "market://details?id=";
    /**
     * The search radius in km when none is chosen, as the main menu selects it.
     */
    private static final int DEFAULT_RADIUS = 5;

    private final Context context;

    public TempleUtils(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns "" for a key that was never stored.
     */
    public String getPreference(String key) {
        return preferences().getString(key, "");
    }

    public void setPreference(String key, String value) {
        // apply() writes to disk in the background, but later getString calls on the same
        // preferences see the new value at once.
        preferences().edit().putString(key, value).apply();
    }

    public boolean checkInternet() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null and reports offline; a network that is still connecting
        // also reports offline.
        return network != null && network.isConnected();
    }

    public boolean checkGPS() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location alone reports false.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void showAlert(int resId) {
        showAlert(context.getString(resId));
    }

    public void showAlert(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private int getRadius() {
        String radius = getPreference("radius");
        // An empty or never-stored value gives 5; otherwise the text must parse as an integer,
        // e.g. "25" gives 25, while "2.5" makes parseInt throw NumberFormatException.
        return radius.equals("") ? DEFAULT_RADIUS : Integer.parseInt(radius);
    }

    public String getRadiusForDisplay() {
        return getRadius() + " km";
    }

    /**
     * The radius in metres.
     */
    public double getRadiusForMap() {
        // Multiplied as a double, so the default 5 becomes 5000.0.
        return getRadius() * 1000.0;
    }

    public boolean dataExist(String fileName) {
        return new File(context.getFilesDir(), fileName).exists();
    }

    public void startDirectNavigation(double lat, double lng) {
        // The doubles are joined with default formatting, e.g. 13.0339 and 80.2698 give
        // google.navigation:q=13.0339,80.2698.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng)));
    }

    public void shareTemple(String name, String latLng) {
        // latLng is appended as given, so the caller supplies the "lat,lng" text.
        share(name + "\nhttps://maps.google.com/?q=" + latLng);
    }

    public void openYoutube(String key) {
        openWebPage("https://www.youtube.com/watch?v=" + key);
    }

    public void openWebPage(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void shareApplication() {
        share("https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    public void rateApplication() {
        openWebPage(PLAY_STORE + context.getPackageName());
    }

    /**
     * Starts the installed app of that package, or opens its store page when it is missing.
     */
    public void startNewActivity(String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openWebPage(PLAY_STORE + packageName);
        } else {
            startActivity(intent);
        }
    }

    public void sendWhatsAppMessage(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Binding the intent to this package skips the chooser and goes straight to that app.
        intent.setPackage("com.whatsapp");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the user pick a target app each time; the actual send intent travels
        // inside it as EXTRA_INTENT.
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    private void startActivity(Intent intent) {
        // An application context has no task to join, and starting an activity from it without
        // this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

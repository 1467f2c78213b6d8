/*
 * Reads AES-encrypted JSON arrays from the app's private storage and turns each entry into a
 * TempleGroup or TempleMarker, picking text fields by a language code. Route files are read as
 * plain JSON, and their encoded polylines are flattened into per-route lists of lat/lng maps. Two
 * Volley requests are also issued. One is a nearby-places query whose results become markers. The
 * other is a settings request that fills a Flyer and either reports success at once or hands off
 * to DownloadZipfile when the server data version differs from the stored one. The four file
 * readers share readJsonFile and decrypt, and the network methods report only through
 * DataCallback.
 */
package com.cybero.rsunda12.templenavigator.service;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.cybero.rsunda12.templenavigator.model.Flyer;
import com.cybero.rsunda12.templenavigator.model.TempleGroup;
import com.cybero.rsunda12.templenavigator.model.TempleMarker;
import com.cybero.rsunda12.templenavigator.utilities.DataCallback;
import com.cybero.rsunda12.templenavigator.utilities.DownloadZipfile;
import com.cybero.rsunda12.templenavigator.utilities.TempleUtils;
import com.cybero.rsunda12.templenavigator.utilities.VolleySingleton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This program requires
 * 1. JSON file for different index files
 * 2. JSON file for data of a particular id
 * 3. JSON files have to be stored under internal app directory
 * 4. Read these files and composes entities Group and Marker to host the data
 * 5. Passes these entities as collections to be consumed by other classes
 */

public class DataService {

    /**
     * Used to open files in the app's private directory, to build TempleUtils for preferences, and
     * to reach the shared Volley queue.
     */
    private final Context context;

    public DataService(Context context) {
        this.context = context;
    }

    // AES key placeholder
    private final byte[] key = {0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Base64-decodes the UTF-8 bytes of the input, then AES-decrypts them with PKCS5 padding using
     * the key field, and builds the plaintext with the platform default charset. Any failure, such
     * as bad Base64 or bad padding, is printed and turned into a null return, which readJsonFile
     * passes straight on to the JSON parsers.
     */
    private String decrypt(String encrypted) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            c.init(Cipher.DECRYPT_MODE, k);
            return new String(c.doFinal(new Base64().decode(encrypted.getBytes("UTF-8"))));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds one TempleGroup per element of the decrypted index array, in file order. Each element
     * must carry key, cat, count, the name fields for the chosen language, img, src, rtmap and
     * share, or getString/getInt/getBoolean throws JSONException.
     */
    public List<TempleGroup> readIndex(String lang, String fileName) throws JSONException, FileNotFoundException {
        // The radius text is read once from preferences, so every dbnetwork group in one call gets
        // the same label.
        String searchRadius = new TempleUtils(context).getRadiusForDisplay();

        List<TempleGroup> templeGroups = new ArrayList<>();
        String jsonString = readJsonFile(fileName);

        String name = "";
        String alias = "";
        String sRadius = "";

        JSONArray jsonArray = new JSONArray(jsonString);
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);

            String groupKey = jsonObject.getString("key");
            String category = jsonObject.getString("cat");
            int count = jsonObject.getInt("count");

            // sRadius is declared outside the loop and only these two categories set it, so an
            // element of any other category keeps the label of the element before it. For example,
            // with [gnetwork, other] the second group also gets "5 km", and an unknown category
            // first in the array gets "".
            if (category.equals("dbnetwork")) {
                sRadius = searchRadius;
            } else if (category.equals("gnetwork")) {
                sRadius = "5 km";
            }

            // An unknown code takes the default branch and uses E1/E2. For T and H each field
            // falls back on its own: with T1 empty and T2 "abc", name comes from E1 while alias
            // stays "abc".
            switch (lang) {
                case "E":
                default:
                    name = jsonObject.getString("E1");
                    alias = jsonObject.getString("E2");
                    break;
                case "T":
                    name = jsonObject.getString("T1");
                    alias = jsonObject.getString("T2");
                    if (name.length() == 0) name = jsonObject.getString("E1");
                    if (alias.length() == 0) alias = jsonObject.getString("E2");
                    break;
                case "H":
                    name = jsonObject.getString("H1");
                    alias = jsonObject.getString("H2");
                    if (name.length() == 0) name = jsonObject.getString("E1");
                    if (alias.length() == 0) alias = jsonObject.getString("E2");
                    break;

            }
            String imageUrl = jsonObject.getString("img");
            String source = jsonObject.getString("src");
            String routeMapSrc = jsonObject.getString("rtmap");
            boolean shareable = jsonObject.getBoolean("share");

            TempleGroup templeGroup = new TempleGroup(groupKey, category, count, name, alias, sRadius, imageUrl, source, routeMapSrc,shareable);
            templeGroups.add(templeGroup);

        }
        return templeGroups;
    }

    /**
     * Opens the file from the app's private files directory, which throws FileNotFoundException if
     * it is absent. The \A delimiter makes the whole stream a single token, so next() returns the
     * full contents, and an empty file makes next() throw NoSuchElementException. Closing the
     * Scanner also closes the stream, and the text is then decrypted before it is returned.
     */
    private String readJsonFile(String fileName) throws FileNotFoundException {
        //read file on local storage
        FileInputStream fis = context.openFileInput(fileName);
        Scanner scanner = new Scanner(fis);
        String jsonString = scanner.useDelimiter("\\A").next();
        scanner.close();
        return decrypt(jsonString);
    }

    /**
     * Returns markers only for entries strictly closer than radius, given in meters, to
     * userLocation. A distance line is appended to each snippet. Entries are read in file order,
     * and x/y hold latitude/longitude.
     */
    public List<TempleMarker> readNearBy(String lang, String fileName, LatLng userLocation, double radius) throws JSONException, FileNotFoundException {

        List<TempleMarker> templeMarkers = new ArrayList<>();

        String jsonString = readJsonFile(fileName);
        JSONArray jsonArray = new JSONArray(jsonString);

        float colorCode = 0f;
        String title = "";
        String snippet = "";
        String templeId;
        double distanceInMeters, lat, lon;

        DecimalFormat decimalFormat = new DecimalFormat("#.#");

        LatLng loc1, loc2;
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);

            lat = jsonObject.getDouble("x");
            lon = jsonObject.getDouble("y");

            // loc1 is rebuilt from the same userLocation on every pass, so it never changes within
            // a call.
            loc1 = new LatLng(userLocation.latitude, userLocation.longitude);
            loc2 = new LatLng(lat, lon);

            // Great-circle distance in meters. The "#.#" format then keeps at most one decimal:
            // 850.26 m becomes "850.3 m", and 2345 m becomes 2.345 km, shown as "2.3 km".
            distanceInMeters = SphericalUtil.computeDistanceBetween(loc1, loc2);

            if (distanceInMeters < radius) {
                String distance;
                if (distanceInMeters < 1000)
                    distance = "\n--" + decimalFormat.format(distanceInMeters) + " m";
                else
                    distance = "\n--" + decimalFormat.format((distanceInMeters / 1000)) + " km";

                // id, names and img are read only for entries inside the radius, so entries
                // outside it need only valid x and y.
                templeId = jsonObject.getString("id");
                switch (lang) {
                    case "E":
                    default:
                        title = jsonObject.getString("E1");
                        snippet = jsonObject.getString("E2") + distance;
                        break;
                    case "T":
                        title = jsonObject.getString("T1");
                        snippet = jsonObject.getString("T2") + distance;
                        if (title.length() == 0)
                            title = jsonObject.getString("E1");
                        if (snippet.length() == 0)
                            snippet = jsonObject.getString("E2") + distance;
                        break;
                    case "H":
                        title = jsonObject.getString("H1");
                        snippet = jsonObject.getString("H2") + distance;
                        if (title.length() == 0)
                            title = jsonObject.getString("E1");
                        if (snippet.length() == 0)
                            snippet = jsonObject.getString("E2") + distance;
                        break;
                }
                String imageUrl = jsonObject.getString("img");
                // Colour code is always 0f for markers built here.
                TempleMarker templeMarker = new TempleMarker(colorCode, lat, lon, templeId, title, snippet, imageUrl);
                templeMarkers.add(templeMarker);
            }

        }
        return templeMarkers;
    }

    /**
     * Matches the trimmed, lower-cased key against the lower-cased title and snippet chosen for
     * the language, keeping entries whose title or snippet contains it. An empty key after
     * trimming matches every entry, because contains("") is true. A null key throws at
     * toLowerCase. Every entry must still have id, x, y and img, even when it does not match.
     */
    public List<TempleMarker> readForSearch(String lang, String fileName, String searchKey) throws JSONException, FileNotFoundException {

        searchKey = searchKey.toLowerCase().trim();

        List<TempleMarker> templeMarkers = new ArrayList<>();

        String jsonString = readJsonFile(fileName);
        JSONArray jsonArray = new JSONArray(jsonString);

        float colorCode = 0f;
        String title = "";
        String snippet = "";
        String templeId;
        double lat, lon;

        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            templeId = jsonObject.getString("id");
            lat = jsonObject.getDouble("x");
            lon = jsonObject.getDouble("y");
            switch (lang) {
                case "E":
                default:
                    title = jsonObject.getString("E1");
                    snippet = jsonObject.getString("E2");
                    break;
                case "T":
                    title = jsonObject.getString("T1");
                    snippet = jsonObject.getString("T2");
                    if (title.length() == 0)
                        title = jsonObject.getString("E1");
                    if (snippet.length() == 0)
                        snippet = jsonObject.getString("E2");
                    break;
                case "H":
                    title = jsonObject.getString("H1");
                    snippet = jsonObject.getString("H2");
                    if (title.length() == 0)
                        title = jsonObject.getString("E1");
                    if (snippet.length() == 0)
                        snippet = jsonObject.getString("E2");
                    break;
            }
            String imageUrl = jsonObject.getString("img");

            // toLowerCase uses the default locale on both sides, so matching follows that locale's
            // case rules.
            if (title.toLowerCase().contains(searchKey) || snippet.toLowerCase().contains(searchKey)) {
                TempleMarker templeMarker = new TempleMarker(colorCode, lat, lon, templeId, title, snippet, imageUrl);
                templeMarkers.add(templeMarker);
            }
        }
        return templeMarkers;
    }

    /**
     * Same field selection and fallback as readForSearch, but every entry becomes a marker with no
     * filter and no distance text.
     */
    public List<TempleMarker> read(String lang, String fileName) throws JSONException, FileNotFoundException {

        List<TempleMarker> templeMarkers = new ArrayList<>();

        String jsonString = readJsonFile(fileName);
        JSONArray jsonArray = new JSONArray(jsonString);

        float colorCode = 0f;
        String title = "";
        String snippet = "";
        String templeId;
        double lat, lon;
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);

            templeId = jsonObject.getString("id");
            lat = jsonObject.getDouble("x");
            lon = jsonObject.getDouble("y");

            switch (lang) {
                case "E":
                default:
                    title = jsonObject.getString("E1");
                    snippet = jsonObject.getString("E2");
                    break;
                case "T":
                    title = jsonObject.getString("T1");
                    snippet = jsonObject.getString("T2");
                    if (title.length() == 0)
                        title = jsonObject.getString("E1");
                    if (snippet.length() == 0)
                        snippet = jsonObject.getString("E2");
                    break;
                case "H":
                    title = jsonObject.getString("H1");
                    snippet = jsonObject.getString("H2");
                    if (title.length() == 0)
                        title = jsonObject.getString("E1");
                    if (snippet.length() == 0)
                        snippet = jsonObject.getString("E2");
                    break;
            }
            String imageUrl = jsonObject.getString("img");

            TempleMarker templeMarker = new TempleMarker(colorCode, lat, lon, templeId, title, snippet, imageUrl);
            templeMarkers.add(templeMarker);
        }
        return templeMarkers;
    }

    /**
     * Reads the file as plain JSON, without decrypt, and expects a root object with routes, each
     * holding legs, then steps, then polyline.points. Each route becomes one flat list of
     * {"lat","lng"} string maps, with the points of all its legs and steps joined in order. Any
     * exception is printed and the routes finished so far are returned, so a failure inside the
     * second route yields a list holding only the first, and a missing file yields an empty list.
     */
    public List<List<HashMap<String, String>>> analyseRoute(String fileName) {

        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        String jsonString;

        try {

            FileInputStream fis = context.openFileInput(fileName);
            Scanner scanner = new Scanner(fis);
            jsonString = scanner.useDelimiter("\\A").next();
            scanner.close();

            //get routes array from json string
            JSONArray jRoutes = new JSONObject(jsonString).getJSONArray("routes");

            JSONArray jLegs;
            JSONArray jSteps;

            // tracking all routes
            for (int i = 0; i < jRoutes.length(); i++) {
                //get legs from routes
                jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");

                List<HashMap<String, String>> path = new ArrayList<>();

                // Tracking all legs
                for (int j = 0; j < jLegs.length(); j++) {
                    //getting steps from legs
                    jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");

                    //tracking all steps
                    for (int k = 0; k < jSteps.length(); k++) {
                        String polyline;
                        //getting string for polyline
                        polyline = (String) ((JSONObject) ((JSONObject) jSteps.get(k)).get("polyline")).get("points");

                        //getting array of LatLng from polyline by decoding it
                        List<LatLng> list = decodePoly(polyline);

                        //extracting coordinates of all locations in polyline
                        for (int l = 0; l < list.size(); l++) {
                            //getting coordinates in Map
                            HashMap<String, String> hm = new HashMap<>();
                            // Coordinates are stored as Double.toString text, so readers must
                            // parse them back to doubles.
                            hm.put("lat", Double.toString((list.get(l)).latitude));
                            hm.put("lng", Double.toString((list.get(l)).longitude));
                            //add Map to List of Paths
                            path.add(hm);
                        }
                    }
                }
                //adding path to List of routes
                routes.add(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return routes;
    }

    //Routine to decode polyline
    private List<LatLng> decodePoly(String encoded) {
        // Decodes the encoded-polyline format. Each character minus 63 gives six bits: the low
        // five are data and 0x20 marks that another chunk follows. Chunks are joined least
        // significant first. The lowest bit of the result is the sign, so an odd result becomes
        // ~(result>>1). Values are deltas added to running totals and divided by 1e5. Example:
        // "A@" gives 'A'-63 = 2, so dLat = 1, and '@'-63 = 1, so dLng = ~0 = -1, producing one
        // point (0.00001, -0.00001). A string cut off inside a value makes charAt throw.
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Undoes the sign folding: result 2 gives +1, result 1 gives ~0 = -1, and result 3
            // gives ~1 = -2.
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dLat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;

            // Dividing by 1e5 restores degrees to five decimals.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }
        return poly;
    }

    /**
     * Sends a GET to uriString through the shared Volley queue and, on response, builds one marker
     * per element of results from geometry.location, name and vicinity plus the same distance text
     * as readNearBy. No radius filter is applied here. Markers get an empty id and a null image. A
     * JSONException on any element drops every marker and calls onFail, and a network error also
     * calls onFail. userLocation and callback are final because the anonymous listeners capture
     * them.
     */
    public void nearByTemplesFromGoogle(final LatLng userLocation, String uriString, final DataCallback callback) {
        JsonObjectRequest nearByRequest = new JsonObjectRequest(Request.Method.GET, uriString, null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        double distanceInMeters;
                        DecimalFormat decimalFormat = new DecimalFormat("#.#");
                        List<TempleMarker> templeMarkers = new ArrayList<>();
                        try {
                            float colorCode = 0f;
                            String title, snippet;
                            JSONArray jsonArray = response.getJSONArray("results");

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                JSONObject locObject = jsonObject.getJSONObject("geometry").getJSONObject("location");

                                double lat = locObject.getDouble("lat");
                                double lon = locObject.getDouble("lng");

                                distanceInMeters = SphericalUtil.computeDistanceBetween(userLocation, new LatLng(lat, lon));

                                String distance;
                                if (distanceInMeters < 1000)
                                    distance = "\n--" + decimalFormat.format(distanceInMeters) + " m";
                                else
                                    distance = "\n--" + decimalFormat.format((distanceInMeters / 1000)) + " km";

                                title = jsonObject.getString("name");
                                snippet = jsonObject.getString("vicinity") + distance;

                                TempleMarker templeMarker = new TempleMarker(colorCode, lat, lon, "", title, snippet, null);
                                templeMarkers.add(templeMarker);

                            }
                            callback.onSuccess(templeMarkers);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFail(e.toString());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFail(error.toString());
            }
        });
        // Only queues the request; the method returns before any callback runs.
        VolleySingleton.getInstance(context).addToRequestQueue(nearByRequest);
    }

    /**
     * Requests server + settingsKey. The response must hold a non-empty settings array, since
     * nextInt needs a positive bound, and a version object with ver and filekey. One random
     * settings entry fills the Flyer. If ver equals the stored dataver preference, onSuccess gets
     * the flyer right away. Otherwise DownloadZipfile receives server + filekey, the new version,
     * the callback and the flyer, and this method makes no further callback in that branch.
     */
    public void parseSettings(final String server, String settingsKey, final DataCallback dataCallback) {
        JsonObjectRequest settingsRequest = new JsonObjectRequest(Request.Method.GET, server + settingsKey, null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Flyer flyer = new Flyer();
                        TempleUtils templeUtils = new TempleUtils(context);
                        String clientVersion = templeUtils.getPreference("dataver");
                        try {
                            JSONArray jsonArray = response.getJSONArray("settings");
                            // new Random().nextInt(n) returns 0 to n-1, so with three entries each
                            // has an equal chance on every call.
                            JSONObject jsonObject = (JSONObject) jsonArray.get(new Random().nextInt(jsonArray.length()));
                            // 'v' for video, 'w' for wiki, 'u' for url, 'x'/'y' for coordinates, 'i' for image
                            flyer.setVideo(jsonObject.getString("v"));
                            flyer.setWiki(jsonObject.getString("w"));
                            flyer.setUrl(jsonObject.getString("u"));
                            flyer.setEnglishTrans(jsonObject.getString("e1"));
                            flyer.setHindiTrans(jsonObject.getString("h1"));
                            flyer.setTamilTrans(jsonObject.getString("t1"));
                            // x and y may be JSON null and are then passed on as Java null; all
                            // other fields must be present or JSONException goes to onFail.
                            flyer.setLat(jsonObject.isNull("x") ? null : jsonObject.getString("x"));
                            flyer.setLng(jsonObject.isNull("y") ? null : jsonObject.getString("y"));
                            flyer.setImage(jsonObject.getString("i"));
                            jsonObject = response.getJSONObject("version");

                            // server data version
                            String serverVersion = jsonObject.getString("ver");

                            // file key
                            String fileKey = jsonObject.getString("filekey");
                            // available display data version and data file version
                            Log.d("### Versions ", "Client : " + clientVersion + ", Server : " + serverVersion);
                            // now compare version
                            if (serverVersion.equals(clientVersion)) {
                                Log.d("### Done ", "Data up to date");
                                dataCallback.onSuccess(flyer);
                            } else {
                                new DownloadZipfile(context, serverVersion, dataCallback, flyer).execute(server + fileKey);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dataCallback.onFail(e.toString());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("~~~Volley error", error.toString());
                error.printStackTrace();
                dataCallback.onFail(error.toString());
            }
        });

        // This is to increase timeout period
        settingsRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        // The retry policy set just above gives a 5000 ms first timeout and one retry. With a
        // backoff multiplier of 1, Volley adds the current timeout to itself, so the retry waits
        // up to 10000 ms.
        VolleySingleton.getInstance(context).addToRequestQueue(settingsRequest);
    }

}

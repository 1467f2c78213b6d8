package com.cybero.rsunda12.templenavigator.utilities;

import android.content.Context;
import android.os.AsyncTask;

import com.cybero.rsunda12.templenavigator.model.Flyer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the data zip and writes each entry into the app's files directory. Only a complete
 * download stores the new data version; a failure keeps the old one and reports the message.
 */
public class DownloadZipfile extends AsyncTask<String, String, String> {

    private final Context context;
    private final String serverVersion;
    private final DataCallback dataCallback;
    private final Flyer flyer;

    public DownloadZipfile(Context context, String serverVersion, DataCallback dataCallback, Flyer flyer) {
        this.context = context;
        this.serverVersion = serverVersion;
        this.dataCallback = dataCallback;
        this.flyer = flyer;
    }

    /**
     * Returns null when every entry is written, else the error message.
     */
    @Override
    protected String doInBackground(String... urls) {
        byte[] buffer = new byte[8192];
        try (InputStream in = new URL(urls[0]).openStream();
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                try (FileOutputStream out = context.openFileOutput(entry.getName(), Context.MODE_PRIVATE)) {
                    int read;
                    while ((read = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String errorMsg) {
        if (errorMsg != null) {
            dataCallback.onFail(errorMsg);
            return;
        }
        new TempleUtils(context).setPreference("dataver", serverVersion);
        dataCallback.onSuccess(flyer);
    }
}

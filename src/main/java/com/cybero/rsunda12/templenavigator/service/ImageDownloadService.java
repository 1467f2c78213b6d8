/*
 * Downloads one Google Drive file, named by the id given to the constructor, on a background
 * thread and decodes it into a Bitmap. A service-account credential is read from a raw resource
 * and scoped for Drive. doInBackground returns null on success or the exception text on failure.
 * onPostExecute, on the main thread, turns that into onSuccess with the bitmap or onFail with the
 * text. Arguments passed to execute are ignored.
 */
package com.cybero.rsunda12.templenavigator.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.cybero.rsunda12.templenavigator.R;
import com.cybero.rsunda12.templenavigator.utilities.DataCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class ImageDownloadService extends AsyncTask<String, String, String> {

    private final DataCallback callback;

    private final Context context;

    private final String imageSource;

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
     * first finishes. BitmapFactory.decodeStream returns null for bytes it cannot decode, so
     * onSuccess may receive null.
     */
    Bitmap bitmap;

    public ImageDownloadService(Context context, DataCallback dataCallback, String imageSource) {
        super();
        this.callback = dataCallback;
        this.context = context;
        this.imageSource = imageSource;
    }


    @Override
    protected String doInBackground(String... strings) {
        try {
            System.out.println("~~~ Image Read started");

            final List<String> scopes = Arrays.asList("https://www.googleapis.com/auth/drive",
                    "https://www.googleapis.com/auth/drive.metadata", "https://www.googleapis.com/auth/drive.file");

            final NetHttpTransport httpTransport = new NetHttpTransport();

            final GoogleCredential credential = GoogleCredential.fromStream(
                    context.getResources().openRawResource(R.raw.cred))
                    .createScoped(scopes);
            Drive driveService = new Drive.Builder(httpTransport, JacksonFactory.getDefaultInstance(),
                    null).setApplicationName(context.getResources().getString(R.string.app_name))
                    .setHttpRequestInitializer(credential)
                    .build();

            InputStream in;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // imageSource is used as the Drive file id. The file's content bytes are buffered
            // fully in memory before decoding.
            driveService.files().get(imageSource).executeMediaAndDownloadTo(baos);

            in = new ByteArrayInputStream(baos.toByteArray());
            bitmap = BitmapFactory.decodeStream(in);
            System.out.println("~~~ Image read completed");
            in.close();

        } catch (Exception e) {
            System.out.println("~~~Image Read Error " + e.getMessage());
            e.printStackTrace();
            return e.toString();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected void onPostExecute(String errorMsg) {
        // A null message is the success signal from doInBackground; any text means the download or
        // setup threw.
        if (errorMsg != null) {
            callback.onFail(errorMsg);
            return;
        }
        callback.onSuccess(bitmap);
    }
}

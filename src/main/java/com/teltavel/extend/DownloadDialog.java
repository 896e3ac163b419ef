/*
 * Shows a horizontal progress dialog on the UI thread and copies the URL's body to a file on a
 * worker thread, updating the dialog as bytes arrive. It then posts back to the UI thread to close
 * the dialog and, on success, start a view intent for the file. A failed transfer is logged and
 * only closes the dialog.
 */
package com.teltavel.extend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.teltavel.engine.Mod;
import com.teltavel.engine.ModLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into the app's external files folder behind a progress dialog, then opens it
 * with the app that views its type; an .apk goes to the package installer.
 */
public class DownloadDialog {

    // called on the UI thread; the transfer runs on a thread of its own
    public static void download(final String url) {
        final Activity activity = App.getActivity();
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(url);
        // Not cancelable, so the dialog stays until the worker's posted task dismisses it, on
        // success and failure alike.
        dialog.setCancelable(false);
        dialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file takes the URL's last path segment as its name, so a URL ending in
                // /files/game.apk saves game.apk; a file already there with that name is
                // overwritten.
                File file = new File(activity.getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
                try {
                    fetch(url, file, dialog);
                } catch (IOException e) {
                    ModLog.e("DownloadDialog.download " + url, e);
                    // A null file tells the UI task to skip opening anything.
                    file = null;
                }
                // A final copy, since the inner Runnable can only capture final locals.
                final File done = file;
                Mod.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (done != null) {
                            open(activity, done);
                        }
                    }
                });
            }
        }).start();
    }

    private static void fetch(String url, File file, ProgressDialog dialog) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status but 200 fails; a 404 gives a message starting "HTTP 404", which the
                // failure test looks for.
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            dialog.setMax(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int total = 0;
            // Copies in 8 KB chunks, updating the progress after each, and stops once read returns
            // -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                total += n;
                dialog.setProgress(total);
            }
            out.close();
            in.close();
        } finally {
            connection.disconnect();
        }
    }

    private static void open(Activity activity, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        // An .apk gets the package-archive type so the installer handles it; other extensions come
        // from MimeTypeMap, and an unknown one leaves the type null.
        String type = "apk".equalsIgnoreCase(extension)
                ? "application/vnd.android.package-archive"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        activity.startActivity(intent);
    }
}

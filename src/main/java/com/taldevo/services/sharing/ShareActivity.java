/*
 * Handles one share or view intent inside onCreate and then finishes. It first settles on a URI:
 * the stream extra for ACTION_SEND, otherwise the intent data, otherwise a web link found in
 * EXTRA_TEXT. It then gathers a display name, a size and a MIME type for that URI. Finally it
 * passes the result to the SharingManager held by the ServiceLocator, and the launching component
 * and the "save" extra decide which SharingManager call runs.
 */
package com.taldevo.services.sharing;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.taldevo.AppLog;
import com.taldevo.locator.ServiceLocator;

import java.io.File;

// Target of the share-sheet aliases that SharingManager enables while beaming (ShareRemote*,
// ShareText, ShareAllFiles, Open*): sends the shared file or link to the PC as a served URL.
// ShareSaveDownloadFiles, and the chooser SharingManager opens for an upload ("save" extra), save
// the file to Downloads instead.
public class ShareActivity extends Activity {
    private static final String TAG = "ShareActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity finishes as soon as share returns, whether or not anything was shared.
        share(getIntent());
        finish();
    }

    private void share(Intent intent) {
        ServiceLocator locator = ServiceLocator.getInstance();
        SharingManager sharing = locator == null ? null : locator.get(SharingManager.class);
        Uri uri = Intent.ACTION_SEND.equals(intent.getAction())
                ? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
        String type = intent.getType();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (uri == null && text != null && (uri = LinkUtils.findWebUrl(text)) != null) {
            type = null;
            if (uri.getScheme() == null) {
                uri = Uri.parse("http://" + uri);
            }
        }
        // A missing ServiceLocator or SharingManager, no URI, or a URI without a scheme ends the
        // share with only a log line.
        if (sharing == null || uri == null || uri.getScheme() == null) {
            AppLog.e(TAG, "nothing to share: uri=" + uri + " sharing=" + sharing);
            return;
        }

        // These are the fallbacks: the last path segment as the name and 0 as the size, kept
        // unless a file or a content query gives better values.
        String name = uri.getLastPathSegment();
        long size = 0;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            size = new File(uri.getPath()).length();
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            String contentType = getContentResolver().getType(uri);
            type = contentType != null ? contentType : type;
            // The provider's row overrides the name only when the DISPLAY_NAME column exists and
            // is non-null, and the size only when the SIZE column exists. A null cursor or an
            // empty result keeps the fallbacks.
            try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = c.getColumnIndex(OpenableColumns.SIZE);
                    name = nameIndex >= 0 && c.getString(nameIndex) != null ? c.getString(nameIndex) : name;
                    size = sizeIndex >= 0 ? c.getLong(sizeIndex) : size;
                }
            }
        }
        // An empty name replaces null, so every SharingManager call below gets a string.
        if (name == null) {
            name = "";
        }
        AppLog.d(TAG, "share: " + getComponentName().getShortClassName() + " uri=" + uri + " type=" + type);

        // Saving wins over sending, so the save alias or a true "save" extra saves even an http
        // link. A URI that is neither http nor local, or one that toShareableUri turns into null,
        // is dropped without a log line.
        if (getComponentName().getClassName().endsWith(".ShareSaveDownloadFiles") || intent.getBooleanExtra("save", false)) {
            sharing.saveFile(uri, name);
        } else if (LinkUtils.isHttpUri(uri)) {
            sharing.sendShareUrl(uri, type, name, size);
        } else if (LinkUtils.isLocalUri(uri)) {
            Uri served = sharing.toShareableUri(uri);
            if (served != null) {
                sharing.sendShareUrl(served, type, name, size);
            }
        }
    }
}

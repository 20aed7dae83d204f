/*
 * Checks how FileUtils.Uri2Path and getRealPath turn picker URIs into file paths under
 * Robolectric. MediaStoreProvider stands in for the media store and answers every query with a
 * single DATA row built from the URI's last segment, so a resulting path shows which id was looked
 * up. documentsProvider makes the package manager report a documents provider for an authority.
 * Both authorities are registered before the document URIs are built and resolved. The test covers
 * a primary-storage document, a document on another volume, a media document and a plain media
 * content URI.
 */
package com.fendatra.smarthub.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file path behind the URIs a document picker hands back. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /** The phone's media store (or downloads), as far as a path lookup goes: row id n lies at /sdcard/DCIM/n.jpg. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A documents provider installed on the phone under this authority. */
    public static void documentsProvider(Context context, String authority) {
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = authority;
        info.providerInfo.packageName = authority;
        info.providerInfo.name = "Provider";
        // Android's DocumentsContract.isDocumentUri accepts a URI only when its authority belongs
        // to a provider resolved for PROVIDER_INTERFACE, so each authority used below is
        // registered here first.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
    }

    @Test
    public void documentAndContentUrisGiveTheirFilePaths() {
        Context context = RuntimeEnvironment.getApplication();
        // The fake is installed under the media store authority, so media URIs and the media
        // documents' lookups both reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        documentsProvider(context, "com.android.externalstorage.documents");
        documentsProvider(context, "com.android.providers.media.documents");

        Uri primary = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/a.txt");
        // A "primary:" document id is taken relative to the external storage directory:
        // primary:Download/a.txt gives <external>/Download/a.txt.
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/a.txt", FileUtils.Uri2Path(context, primary));
        Uri card = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1A2B-3C4D:Download/a.txt");
        // A volume id other than primary, here 1A2B-3C4D, gives null rather than a path.
        assertNull(FileUtils.Uri2Path(context, card));

        Uri image = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42");
        // The path ending in 42 shows that the media store was queried with the part of "image:42"
        // after the colon as the row id.
        assertEquals("/sdcard/DCIM/42.jpg", FileUtils.Uri2Path(context, image));
        Uri media = Uri.parse("content://media/external/file/7");
        // A plain content URI that is not a document goes through getRealPath; id 7 gives
        // /sdcard/DCIM/7.jpg.
        assertEquals("/sdcard/DCIM/7.jpg", FileUtils.getRealPath(context, media));
    }
}

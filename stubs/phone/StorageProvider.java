// Stand-in for the phone's storage provider behind the system folder picker (not part of the app): a
// plain ContentProvider over a local folder, since a DocumentsProvider's query does not run under
// Robolectric. A document id is the file's absolute path; query lists a folder's children and openFile
// opens a file read-only.
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /** The children of the folder that the URI names, one row each, in the projection's column order. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Any URI's document id is used directly as a local path, and selection, arguments and
        // order are ignored; a folder that cannot be listed gives null instead of a cursor.
        File[] children = new File(DocumentsContract.getDocumentId(uri)).listFiles();
        if (children == null)
            return null;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File child : children) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection)
                row.add(column.equals(Document.COLUMN_DOCUMENT_ID) ? child.getAbsolutePath()
                        : column.equals(Document.COLUMN_DISPLAY_NAME) ? child.getName()
                        : column.equals(Document.COLUMN_MIME_TYPE)
                                ? (child.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        : null);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored, and files always open read-only.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}

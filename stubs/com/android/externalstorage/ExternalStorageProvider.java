// Stand-in for Android's ExternalStorageProvider (authority com.android.externalstorage.documents), the host's documents provider for shared storage, which the folder picker's tree URIs point at.
package com.android.externalstorage;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Serves the external storage directory (Environment.getExternalStorageDirectory()) as the root
 * "primary"; a document id is "primary:" followed by the path relative to that directory.
 *
 * It answers the documents-provider contract (root, document, children and tree URIs, file
 * opening, and the create/delete/isChild calls of DocumentsContract) as
 * android.provider.DocumentsProvider does. It extends ContentProvider itself because
 * DocumentsProvider makes the five-argument query final and refuses it, and that is the query
 * Robolectric's content resolver (and DocumentFile) sends.
 */
public class ExternalStorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary";

    private static final String[] DEFAULT_ROOT_PROJECTION = {
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    /** The provider entry the host declares: exported, granting URI permissions, MANAGE_DOCUMENTS. */
    public static ProviderInfo info() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = ExternalStorageProvider.class.getName();
        info.packageName = "com.android.externalstorage";
        complete(info);
        return info;
    }

    private static void complete(ProviderInfo info) {
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    }

    /** A bare ProviderInfo (as from Robolectric.setupContentProvider) gets the host's settings. */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Missing export, grant and MANAGE_DOCUMENTS settings are filled in here, whereas the
        // platform's DocumentsProvider.attachInfo throws SecurityException for a provider entry
        // that lacks them.
        if (info != null) {
            complete(info);
        }
        super.attachInfo(context, info);
    }

    // ---- the DocumentsProvider side: URIs and calls onto the document operations below ----

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> paths = uri.getPathSegments();
        try {
            if (paths.size() >= 1 && "root".equals(paths.get(0))) {
                return queryRoots(projection);
            }
            enforceTree(uri);
            String documentId = DocumentsContract.getDocumentId(uri);
            if ("children".equals(paths.get(paths.size() - 1))) {
                return queryChildDocuments(documentId, projection, sortOrder);
            }
            return queryDocument(documentId, projection);
        } catch (FileNotFoundException e) {
            // As DocumentsProvider: a missing document gives no cursor.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            return getMimeType(getFileForDocId(DocumentsContract.getDocumentId(uri)));
        } catch (FileNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        enforceTree(uri);
        return openDocument(DocumentsContract.getDocumentId(uri), mode, null);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (method == null || !method.startsWith("android:")) {
            return super.call(method, arg, extras);
        }
        Uri documentUri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String documentId = DocumentsContract.getDocumentId(documentUri);
        Bundle out = new Bundle();
        try {
            if ("android:isChildDocument".equals(method)) {
                Uri childUri = extras.getParcelable(DocumentsContract.EXTRA_TARGET_URI);
                out.putBoolean(DocumentsContract.EXTRA_RESULT,
                        isChildDocument(documentId, DocumentsContract.getDocumentId(childUri)));
                return out;
            }
            enforceTree(documentUri);
            if ("android:createDocument".equals(method)) {
                String newDocumentId = createDocument(documentId,
                        extras.getString(Document.COLUMN_MIME_TYPE),
                        extras.getString(Document.COLUMN_DISPLAY_NAME));
                out.putParcelable(DocumentsContract.EXTRA_URI,
                        DocumentsContract.isTreeUri(documentUri)
                                ? DocumentsContract.buildDocumentUriUsingTree(documentUri, newDocumentId)
                                : DocumentsContract.buildDocumentUri(AUTHORITY, newDocumentId));
            } else if ("android:deleteDocument".equals(method)) {
                deleteDocument(documentId);
            } else {
                // Other DocumentsContract calls, such as renameDocument, copyDocument,
                // moveDocument and removeDocument, throw here, whereas DocumentsProvider routes
                // them to its document methods.
                throw new UnsupportedOperationException("Method not supported " + method);
            }
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Failed call " + method, e);
        }
        return out;
    }

    /** A document reached through a tree URI must lie inside that tree. */
    private void enforceTree(Uri documentUri) {
        if (DocumentsContract.isTreeUri(documentUri)) {
            String parent = DocumentsContract.getTreeDocumentId(documentUri);
            String child = DocumentsContract.getDocumentId(documentUri);
            if (!parent.equals(child) && !isChildDocument(parent, child)) {
                throw new SecurityException(
                        "Document " + child + " is not a descendant of " + parent);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public boolean onCreate() {
        // Does nothing else: this stub always serves one fixed root, unlike the platform provider,
        // which builds its roots from the mounted storage volumes and reports one per volume.
        return true;
    }

    private static File rootDir() {
        return Environment.getExternalStorageDirectory();
    }

    private static File getFileForDocId(String docId) throws FileNotFoundException {
        int split = docId.indexOf(':');
        if (split < 0 || !ROOT_ID.equals(docId.substring(0, split))) {
            throw new FileNotFoundException("No root for " + docId);
        }
        String path = docId.substring(split + 1);
        return path.isEmpty() ? rootDir() : new File(rootDir(), path);
    }

    private static String getDocIdForFile(File file) {
        String rootPath = rootDir().getAbsolutePath();
        String path = file.getAbsolutePath();
        path = path.equals(rootPath) ? "" : path.substring(rootPath.length() + 1);
        return ROOT_ID + ":" + path;
    }

    private static String getMimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    private static void includeFile(MatrixCursor result, File file) {
        int flags;
        if (file.isDirectory()) {
            flags = Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE;
        } else {
            flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
        }
        MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, getDocIdForFile(file));
        row.add(Document.COLUMN_MIME_TYPE, getMimeType(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_SIZE, file.length());
    }

    public Cursor queryRoots(String[] projection) {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, ROOT_ID);
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        row.add(Root.COLUMN_TITLE, "Internal storage");
        row.add(Root.COLUMN_DOCUMENT_ID, ROOT_ID + ":");
        row.add(Root.COLUMN_AVAILABLE_BYTES, rootDir().getFreeSpace());
        return result;
    }

    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = getFileForDocId(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        includeFile(result, file);
        return result;
    }

    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        File parent = getFileForDocId(parentDocumentId);
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        File[] children = parent.listFiles();
        if (children != null) {
            for (File child : children) {
                includeFile(result, child);
            }
        }
        return result;
    }

    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        File file = getFileForDocId(documentId);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = getFileForDocId(parentDocumentId);
        if (!parent.isDirectory()) {
            throw new IllegalArgumentException("Parent document isn't a directory");
        }
        File file = new File(parent, displayName);
        if (Document.MIME_TYPE_DIR.equals(mimeType)) {
            if (!file.mkdir()) {
                throw new IllegalStateException("Failed to mkdir " + file);
            }
        } else {
            try {
                if (!file.createNewFile()) {
                    throw new IllegalStateException("Failed to touch " + file);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Failed to touch " + file + ": " + e);
            }
        }
        return getDocIdForFile(file);
    }

    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = getFileForDocId(documentId);
        if (!deleteRecursively(file)) {
            throw new IllegalStateException("Failed to delete " + file);
        }
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            String parent = getFileForDocId(parentDocumentId).getAbsolutePath();
            String child = getFileForDocId(documentId).getAbsolutePath();
            return child.equals(parent) || child.startsWith(parent + "/");
        } catch (FileNotFoundException e) {
            return false;
        }
    }
}

package uk.co.welvevel.zalnero.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for Android's system document picker (the app answering ACTION_OPEN_DOCUMENT and
 * ACTION_CREATE_DOCUMENT) and for the documents provider behind the content:// address the user
 * chooses: it answers _display_name, _size and the type, and serves and stores the bytes.
 */
public final class DocumentsHost extends ContentProvider {
    public static final String AUTHORITY = "uk.co.welvevel.zalnero.host.documents";
    private static final Map<String, Document> documents = new ConcurrentHashMap<>();
    private static final AtomicInteger next = new AtomicInteger();

    private static final class Document {
        String name, mime;
        Long size;
        volatile byte[] bytes;
    }

    /** Registers the provider with Robolectric's content resolver (once per test). */
    public static void install() {
        Robolectric.setupContentProvider(DocumentsHost.class, AUTHORITY);
    }

    /** A document the user can choose; declaredSize is the _size the provider reports (null: none). */
    public static Uri put(String name, String mime, byte[] bytes, Long declaredSize) {
        Document document = new Document();
        document.name = name;
        document.mime = mime;
        document.bytes = bytes.clone();
        document.size = declaredSize;
        Uri uri = Uri.parse("content://" + AUTHORITY + "/document/" + next.incrementAndGet());
        documents.put(uri.getLastPathSegment(), document);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(document.bytes));
        resolver.registerOutputStreamSupplier(uri, () -> new ByteArrayOutputStream() {
            @Override public void close() {
                document.bytes = toByteArray();
            }
        });
        return uri;
    }

    public static byte[] bytes(Uri uri) {
        return documents.get(uri.getLastPathSegment()).bytes.clone();
    }

    /** Android creates the activity the game last started. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** The user picks a document, or (uri null) names a new one for ACTION_CREATE_DOCUMENT. */
    public static Uri choose(Activity activity, Uri uri) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (uri == null && Intent.ACTION_CREATE_DOCUMENT.equals(picker.getAction()))
            uri = put(picker.getStringExtra(Intent.EXTRA_TITLE), picker.getType(), new byte[0], null);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    /** The user leaves the picker without choosing. */
    public static void dismiss(Activity activity) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Document document = documents.get(uri.getLastPathSegment());
        if (document == null) return null;
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection)
            row.add(column.equals("_display_name") ? document.name : column.equals("_size") ? document.size : null);
        return cursor;
    }

    @Override public String getType(Uri uri) {
        Document document = documents.get(uri.getLastPathSegment());
        return document == null ? null : document.mime;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

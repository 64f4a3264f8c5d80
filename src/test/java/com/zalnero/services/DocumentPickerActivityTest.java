/*
 * Drives DocumentPickerActivity through its three request kinds (save, open, and open of a build
 * image) on a Robolectric host activity, with DocumentsHost supplying the picker activity and the
 * documents it returns. Each test starts a request with a fresh 32-character id and takes the
 * launched picker from DocumentsHost.launch. It then answers the picker with choose, dismiss, a
 * back press or cancel, and waits on MainLooper until the Result callback reports. Opened
 * documents are copied under the cache directory's zalnero-selected folder, one subfolder per
 * request id. The refusal and cancel tests wait for that subfolder to disappear.
 */
package com.zalnero.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.welvevel.zalnero.host.DocumentsHost;
import uk.co.welvevel.zalnero.host.MainLooper;
import uk.co.welvevel.zalnero.host.UnityHostActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentPickerActivityTest {
    /**
     * These are the extensions and MIME types every open request here allows. requestsAreValidated
     * shows that each extension must be lowercase and start with a dot.
     */
    private static final String[] JSON = {".json"};
    private static final String[] JSON_MIME = {"application/json"};
    /**
     * This counter backs id(). Each call pre-increments it, so the first id ends in 1 and later
     * ids never repeat an earlier one.
     */
    private static int ids;
    private UnityHostActivity game;

    /**
     * Records the one callback a request makes. The fields are volatile because the test thread
     * reads them inside MainLooper.await lambdas. done is written last, so by the volatile
     * ordering rule a reader that sees done true also sees the id, path, name, error and cancelled
     * written before it.
     */
    static final class Result implements DocumentPickerCallback {
        volatile String id, path, name, error;
        volatile boolean cancelled, done;

        @Override public void onComplete(String id, String path, String name, String error, boolean cancelled) {
            this.id = id;
            this.path = path;
            this.name = name;
            this.error = error;
            this.cancelled = cancelled;
            done = true;
        }
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(UnityHostActivity.class).setup().get();
        DocumentsHost.install();
    }

    /**
     * Pads the counter to 32 lowercase hex digits, so the first call gives 31 zeros followed by 1.
     * requestsAreValidated shows that 31 or 33 characters, or an uppercase digit, are refused, so
     * ids must keep exactly this shape.
     */
    private static String id() {
        return String.format("%032x", ++ids);
    }

    /**
     * This is the per-request folder that open copies the chosen document into. It is named by the
     * request id.
     */
    private File cache(String id) {
        return new File(new File(game.getCacheDir(), "zalnero-selected"), id);
    }

    /**
     * Runs an open request end to end. It starts the request, answers the launched picker with the
     * given URI and waits until the callback has fired. maximum is the byte limit, which the size
     * test shows is inclusive.
     */
    private Result open(String id, Uri chosen, int maximum) throws Exception {
        Result result = new Result();
        DocumentPickerActivity.open(game, id, JSON, JSON_MIME, maximum, result);
        DocumentsHost.choose(DocumentsHost.launch(), chosen);
        assertTrue(MainLooper.await(() -> result.done));
        return result;
    }

    /**
     * Opens a document built from a name, MIME type, bytes and declared size, where null gives no
     * declared size. It expects a refusal: no path, not a cancellation, and the request's cache
     * folder gone. It returns the error text for the caller to compare.
     */
    private String refusal(String name, String mime, byte[] bytes, Long size, int maximum) throws Exception {
        String id = id();
        Result result = open(id, DocumentsHost.put(name, mime, bytes, size), maximum);
        assertNull(result.path);
        assertFalse(result.cancelled);
        // The copy's worker removes its partial file after calling back.
        assertTrue(MainLooper.await(() -> !cache(id).exists()));
        return result.error;
    }

    @Test
    public void d1SaveWritesTheChosenDocument() throws Exception {
        String id = id();
        byte[] json = "{\"volume\":3}".getBytes(UTF_8);
        Result result = new Result();
        DocumentPickerActivity.save(game, id, "settings.json", "application/json", json, result);
        Activity picker = DocumentsHost.launch();
        // The picker must ask for a new document of the requested MIME type and offer the given
        // file name as its title.
        Intent intent = shadowOf(picker).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        assertEquals("application/json", intent.getType());
        assertEquals("settings.json", intent.getStringExtra(Intent.EXTRA_TITLE));
        // choose returns the destination URI, and the last assertion reads it back to check the
        // saved bytes arrived unchanged.
        Uri uri = DocumentsHost.choose(picker, null);
        // The wait ends only when the callback has fired and the picker is finishing.
        assertTrue(MainLooper.await(() -> result.done && picker.isFinishing()));
        assertEquals(id, result.id);
        assertNull(result.error);
        assertFalse(result.cancelled);
        assertArrayEquals(json, DocumentsHost.bytes(uri));
    }

    @Test
    public void d2OpenCopiesTheChosenFileIntoThePrivateCache() throws Exception {
        String id = id();
        byte[] json = "{\"level\":7}".getBytes(UTF_8);
        Result result = new Result();
        DocumentPickerActivity.open(game, id, JSON, JSON_MIME, 1024, result);
        Activity picker = DocumentsHost.launch();
        Intent intent = shadowOf(picker).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        assertArrayEquals(JSON_MIME, intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The display name holds a colon and an uppercase extension, and the declared size 11
        // equals the JSON's length. The assertions below show the result. The colon becomes an
        // underscore, the returned name drops the extension, and the stored file uses the
        // lowercase .json from the allowed list.
        DocumentsHost.choose(picker, DocumentsHost.put("Save: slot 1.JSON", "application/json", json, 11L));
        assertTrue(MainLooper.await(() -> result.done));
        assertNull(result.error);
        assertEquals("Save_ slot 1", result.name);
        assertEquals(new File(cache(id), "Save_ slot 1.json").getPath(), result.path);
        assertArrayEquals(json, Files.readAllBytes(new File(result.path).toPath()));
    }

    @Test
    public void d3BuildImageCopiesAnyImage() throws Exception {
        String id = id();
        byte[] image = {1, 2, 3, 4, 5};
        Result result = new Result();
        DocumentPickerActivity.openBuildImage(game, id, result);
        Activity picker = DocumentsHost.launch();
        // A build-image request puts no MIME filter on the picker. Below, a webp with no declared
        // size is accepted, and unlike open the returned name keeps its extension.
        assertFalse(shadowOf(picker).peekNextStartedActivityForResult().intent.hasExtra(Intent.EXTRA_MIME_TYPES));
        DocumentsHost.choose(picker, DocumentsHost.put("castle.webp", "image/webp", image, null));
        assertTrue(MainLooper.await(() -> result.done));
        assertNull(result.error);
        assertEquals("castle.webp", result.name);
        assertEquals(new File(cache(id), "castle.webp").getPath(), result.path);
        assertArrayEquals(image, Files.readAllBytes(new File(result.path).toPath()));
    }

    @Test
    public void d4CancelAndTheBackKeyEndAPendingRequest() throws Exception {
        String id = id();
        Result result = new Result();
        DocumentPickerActivity.open(game, id, JSON, JSON_MIME, 1024, result);
        Activity picker = DocumentsHost.launch();
        // cancel finishes the picker at once, and even after queued work runs it never calls back.
        DocumentPickerActivity.cancel(id);
        assertTrue(picker.isFinishing());
        MainLooper.idle();
        assertFalse(result.done);

        // The id can be used again after cancel. The same Result still reads done false, so the
        // next assertion sees only the back-press callback.
        DocumentPickerActivity.open(game, id, JSON, JSON_MIME, 1024, result);
        Activity back = DocumentsHost.launch();
        // A back press ends the request as a cancellation with no error, and the callback has
        // already fired when onBackPressed returns.
        back.onBackPressed();
        assertTrue(result.done && result.cancelled && back.isFinishing());
        assertNull(result.error);

        Result dismissed = new Result();
        DocumentPickerActivity.open(game, id, JSON, JSON_MIME, 1024, dismissed);
        // Dismissing the picker through DocumentsHost also ends the request as a cancellation.
        DocumentsHost.dismiss(DocumentsHost.launch());
        assertTrue(dismissed.done && dismissed.cancelled);
        assertNull(dismissed.error);
    }

    @Test
    public void requestsAreValidated() {
        Result result = new Result();
        byte[] one = {1};
        String id = id();
        // Each request in this list must throw IllegalArgumentException. The ids tried have an
        // uppercase digit, 33 characters or 31 characters. The saves have no bytes, one byte over
        // 4 MiB, an extension that disagrees with the MIME type, text/plain, a parent path
        // segment, or a 121-character name. The opens have a zero limit, a limit over 64 MiB, an
        // extension without a dot or in uppercase, or an empty extension or MIME list. The last
        // group has a null callback.
        for (Runnable bad : new Runnable[] {
                () -> DocumentPickerActivity.save(game, "A" + id.substring(1), "a.json", "application/json", one, result),
                () -> DocumentPickerActivity.save(game, id, "a.json", "application/json", new byte[0], result),
                () -> DocumentPickerActivity.save(game, id, "a.png", "image/png", new byte[4 * 1024 * 1024 + 1], result),
                () -> DocumentPickerActivity.save(game, id, "a.png", "application/json", one, result),
                () -> DocumentPickerActivity.save(game, id, "a.json", "image/png", one, result),
                () -> DocumentPickerActivity.save(game, id, "a.txt", "text/plain", one, result),
                () -> DocumentPickerActivity.save(game, id, "../a.json", "application/json", one, result),
                () -> DocumentPickerActivity.save(game, id, "a".repeat(116) + ".json", "application/json", one, result),
                () -> DocumentPickerActivity.open(game, id + "0", JSON, JSON_MIME, 1, result),
                () -> DocumentPickerActivity.open(game, id, JSON, JSON_MIME, 0, result),
                () -> DocumentPickerActivity.open(game, id, JSON, JSON_MIME, 64 * 1024 * 1024 + 1, result),
                () -> DocumentPickerActivity.open(game, id, new String[] {"json"}, JSON_MIME, 1, result),
                () -> DocumentPickerActivity.open(game, id, new String[] {".JSON"}, JSON_MIME, 1, result),
                () -> DocumentPickerActivity.open(game, id, new String[0], JSON_MIME, 1, result),
                () -> DocumentPickerActivity.open(game, id, JSON, new String[0], 1, result),
                () -> DocumentPickerActivity.openBuildImage(game, id, null),
                () -> DocumentPickerActivity.openBuildImage(game, id.substring(1), result)})
            assertThrows(IllegalArgumentException.class, bad::run);
        // None of the rejected calls may have started an activity.
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());

        // The exact limits pass: a 120-character name (116 letters plus .png), 4 MiB of bytes to
        // save, and a 64 MiB open limit.
        DocumentPickerActivity.save(game, id, "a".repeat(116) + ".png", "image/png", new byte[4 * 1024 * 1024], result);
        String other = id();
        DocumentPickerActivity.open(game, other, JSON, JSON_MIME, 64 * 1024 * 1024, result);
        // While both requests are pending, a further request of either kind under either id throws
        // IllegalStateException.
        for (String taken : new String[] {id, other}) {
            assertThrows(IllegalStateException.class, () -> DocumentPickerActivity.openBuildImage(game, taken, result));
            assertThrows(IllegalStateException.class, () -> DocumentPickerActivity.save(game, taken, "b.json", "application/json", one, result));
        }
    }

    @Test
    public void documentsOfTheWrongTypeOrMimeAreRefused() throws Exception {
        byte[] json = "{}".getBytes(UTF_8);
        // A document is refused when its name's extension or its MIME type falls outside the
        // request, or when its name holds a slash. All three cases report the same text.
        assertEquals("document unavailable", refusal("notes.txt", "application/json", json, 2L, 64));
        assertEquals("document unavailable", refusal("notes.json", "text/html", json, 2L, 64));
        assertEquals("document unavailable", refusal("a/b.json", "application/json", json, 2L, 64));
        // application/octet-stream is accepted when the name's extension matches, so a generic
        // MIME type alone does not cause a refusal.
        Result unknown = open(id(), DocumentsHost.put("notes.json", "application/octet-stream", json, 2L), 64);
        assertArrayEquals(json, Files.readAllBytes(new File(unknown.path).toPath()));
    }

    @Test
    public void sizesAreBoundedAndMustNotChangeWhileCopying() throws Exception {
        byte[] twelve = new byte[12];
        // These refusals are traced with 12 real bytes. A declared 12 fails a limit of 11. No
        // declared size with a limit of 11 also fails, so the bytes read are counted against the
        // limit. A declared 10 or 14 with room to spare fails, so the count read must equal the
        // declared size. An empty document fails too.
        assertEquals("document unavailable", refusal("a.json", "application/json", twelve, 12L, 11));
        assertEquals("document unavailable", refusal("a.json", "application/json", twelve, null, 11));
        assertEquals("document unavailable", refusal("a.json", "application/json", twelve, 10L, 64));
        assertEquals("document unavailable", refusal("a.json", "application/json", twelve, 14L, 64));
        assertEquals("document unavailable", refusal("a.json", "application/json", new byte[0], null, 64));
        // Twelve bytes with a declared 12 and a limit of exactly 12 pass.
        assertNull(open(id(), DocumentsHost.put("a.json", "application/json", twelve, 12L), 12).error);
    }

    @Test
    public void onlyContentAddressesAreRead() throws Exception {
        String id = id();
        // A file: URI is refused with its own error text rather than being read from the app's
        // files directory.
        Result result = open(id, Uri.fromFile(new File(game.getFilesDir(), "a.json")), 64);
        assertEquals("unsupported document URI", result.error);
        assertFalse(result.cancelled);

        Result saved = new Result();
        // The id from the refused open is free again. A save to a content URI whose authority
        // nothing in the test registers reports destination unavailable.
        DocumentPickerActivity.save(game, id, "a.json", "application/json", new byte[] {1}, saved);
        DocumentsHost.choose(DocumentsHost.launch(), Uri.parse("content://nobody.here/document/1"));
        assertTrue(MainLooper.await(() -> saved.done));
        assertEquals("destination unavailable", saved.error);
    }

    @Test
    public void aPickerThatCannotStartEndsTheRequest() throws Exception {
        // With Robolectric's checkActivities on, starting an activity that nothing resolves
        // throws, so the picker cannot launch its system request.
        shadowOf(game.getApplication()).checkActivities(true);
        String id = id();
        Result result = new Result();
        DocumentPickerActivity.openBuildImage(game, id, result);
        Activity picker = DocumentsHost.launch();
        // The callback fires during launch with the error picker unavailable, and the request is
        // not marked as a cancellation.
        assertTrue(result.done && picker.isFinishing());
        assertEquals("picker unavailable", result.error);
        assertFalse(result.cancelled);
        // Reopening the same id does not throw, so the failed request released the id.
        DocumentPickerActivity.openBuildImage(game, id, result);
    }

    @Test
    public void cancellingWhileCopyingLeavesNothing() throws Exception {
        String id = id();
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        AtomicBoolean closed = new AtomicBoolean(), ended = new AtomicBoolean();
        // The put bytes are empty, but the declared size of 64 matches what the stream registered
        // below delivers.
        Uri uri = DocumentsHost.put("big.json", "application/json", new byte[0], 64L);
        // The stream replaces the document's content. Each bulk read returns 32 bytes and the
        // single-byte read throws. Trace: the first read sends 32. The second read signals
        // reading, blocks until go, then sends 32 more. Only a third read would find 64, set ended
        // and return -1.
        shadowOf(game.getContentResolver()).registerInputStream(uri, new InputStream() {
            int sent;

            @Override public int read() {
                throw new UnsupportedOperationException();
            }

            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                if (sent == 32) {
                    reading.countDown();
                    try {
                        go.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                if (sent == 64) {
                    ended.set(true);
                    return -1;
                }
                sent += 32;
                return 32;
            }

            @Override public void close() {
                closed.set(true);
            }
        });
        Result result = new Result();
        DocumentPickerActivity.open(game, id, JSON, JSON_MIME, 1024, result);
        Activity picker = DocumentsHost.launch();
        DocumentsHost.choose(picker, uri);
        // The copy is now blocked inside its second read, so the cancel lands in the middle of the
        // transfer.
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        DocumentPickerActivity.cancel(id);
        go.countDown();
        // After go releases the read, the stream must be closed, the partial folder removed and
        // the picker finished.
        assertTrue(MainLooper.await(() -> closed.get() && !cache(id).exists() && picker.isFinishing()));
        MainLooper.idle();
        // There is no callback, and ended stays false, so the copy stopped before a third read.
        assertFalse(result.done || ended.get());
    }
}

package uk.co.welvevel.zalnero.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.net.Uri;

import com.zalnero.services.DocumentPickerActivity;
import com.zalnero.services.DocumentPickerCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import uk.co.welvevel.zalnero.host.DocumentsHost;
import uk.co.welvevel.zalnero.host.MainLooper;
import uk.co.welvevel.zalnero.host.UnityHostActivity;

/** The game's part for documents (D1-D4); DocumentsHost plays the system picker and the provider. */
final class DocumentsExample {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    static final class Answer implements DocumentPickerCallback {
        volatile String path, text;

        @Override public void onComplete(String id, String path, String name, String error, boolean cancelled) {
            this.path = path;
            text = "path=" + path + " name=" + name + " error=" + error + " cancelled=" + cancelled;
        }
    }

    static void run(UnityHostActivity game) throws Exception {
        DocumentsHost.install();

        Answer json = new Answer();
        DocumentPickerActivity.save(game, "d1000000000000000000000000000001", "settings.json",
                "application/json", "{\"volume\":3}".getBytes(UTF_8), json);
        Uri jsonDocument = answer(DocumentsHost.launch(), null, json);
        System.out.println("D1 save json: " + json.text + " -> document holds "
                + new String(DocumentsHost.bytes(jsonDocument), UTF_8));
        Answer png = new Answer();
        DocumentPickerActivity.save(game, "d1000000000000000000000000000002", "emblem.png", "image/png", PNG, png);
        Uri pngDocument = answer(DocumentsHost.launch(), null, png);
        System.out.println("D1 save png: " + png.text + " -> document holds "
                + hex(DocumentsHost.bytes(pngDocument)));

        Answer open = new Answer();
        DocumentPickerActivity.open(game, "d2000000000000000000000000000001", new String[] {".json"},
                new String[] {"application/json"}, 64 * 1024, open);
        byte[] level = "{\"level\":7}".getBytes(UTF_8);
        answer(DocumentsHost.launch(), DocumentsHost.put("level 7.json", "application/json", level, 11L), open);
        System.out.println("D2 open: " + open.text + " -> copy holds "
                + new String(Files.readAllBytes(new File(open.path).toPath()), UTF_8));

        Answer image = new Answer();
        DocumentPickerActivity.openBuildImage(game, "d3000000000000000000000000000001", image);
        answer(DocumentsHost.launch(), DocumentsHost.put("castle.png", "image/png", PNG, null), image);
        System.out.println("D3 openBuildImage: " + image.text);

        Answer pending = new Answer();
        DocumentPickerActivity.open(game, "d4000000000000000000000000000001", new String[] {".json"},
                new String[] {"application/json"}, 1024, pending);
        Activity picker = DocumentsHost.launch();
        DocumentPickerActivity.cancel("d4000000000000000000000000000001");
        MainLooper.idle();
        System.out.println("D4 cancel: picker finishing=" + picker.isFinishing() + " callback=" + pending.text);

        try {
            DocumentPickerActivity.save(game, "d1000000000000000000000000000003", "emblem.png",
                    "application/json", PNG, new Answer());
        } catch (IllegalArgumentException e) {
            System.out.println("save emblem.png as application/json refused: " + e.getMessage());
        }
    }

    private static Uri answer(Activity picker, Uri chosen, Answer answer) {
        Uri uri = DocumentsHost.choose(picker, chosen);
        MainLooper.await(() -> answer.text != null);
        return uri;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length + " bytes ");
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }
}

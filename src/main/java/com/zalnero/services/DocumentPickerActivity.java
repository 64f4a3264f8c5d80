package com.zalnero.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** Activity that hands one pending document request to the system picker and reports its result. */
public final class DocumentPickerActivity extends Activity {
  private static final ConcurrentHashMap<String, Request> requests = new ConcurrentHashMap<>();
  private Request request;

  /** Lets the user choose a destination and writes a copy of the given bytes there. */
  public static void save(
      Context context,
      String id,
      String filename,
      String mime,
      byte[] bytes,
      DocumentPickerCallback callback) {
    if (!id.matches("[a-f0-9]{32}")
        || bytes == null
        || bytes.length < 1
        || bytes.length > 4 * 1024 * 1024) {
      throw new IllegalArgumentException("Invalid export.");
    }
    if (filename == null
        || !filename.matches("[A-Za-z0-9._ -]{1,120}")
        || !(mime.equals("application/json") && filename.endsWith(".json"))
            && !(mime.equals("image/png") && filename.endsWith(".png"))) {
      throw new IllegalArgumentException("Invalid export.");
    }
    Request request = new Request();
    request.id = id;
    request.filename = filename;
    request.mimes = new String[] {mime};
    request.exported = bytes.clone();
    request.callback = callback;
    if (requests.putIfAbsent(id, request) != null) {
      throw new IllegalStateException("Duplicate export request.");
    }
    try {
      context.startActivity(
          new Intent(context, DocumentPickerActivity.class).putExtra("id", id));
    } catch (RuntimeException e) {
      requests.remove(id, request);
      Arrays.fill(request.exported, (byte) 0);
      throw e;
    }
  }

  public static void open(
      Context context,
      String id,
      String[] extensions,
      String[] mimes,
      int maximum,
      DocumentPickerCallback callback) {
    if (!id.matches("[a-f0-9]{32}")
        || maximum < 1
        || maximum > 64 * 1024 * 1024
        || extensions == null
        || extensions.length < 1
        || mimes == null
        || mimes.length < 1) {
      throw new IllegalArgumentException("Invalid selection request.");
    }
    for (String extension : extensions)
      if (!extension.matches("\\.[a-z0-9]{1,8}"))
        throw new IllegalArgumentException("Invalid extension.");
    Request request = new Request();
    request.id = id;
    request.extensions = extensions.clone();
    request.mimes = mimes.clone();
    request.maximum = maximum;
    request.callback = callback;
    launchSelection(context, request);
  }

  /** Starts a build image selection without extension or MIME filtering. */
  public static void openBuildImage(
      Context context, String id, DocumentPickerCallback callback) {
    if (id == null || !id.matches("[a-f0-9]{32}") || callback == null) {
      throw new IllegalArgumentException("Invalid build image selection.");
    }
    Request request = new Request();
    request.id = id;
    request.maximum = Integer.MAX_VALUE;
    request.buildImage = true;
    request.callback = callback;
    launchSelection(context, request);
  }

  private static void launchSelection(Context context, Request request) {
    String id = request.id;
    if (requests.putIfAbsent(id, request) != null) {
      throw new IllegalStateException("Duplicate selection request.");
    }
    Intent intent =
        new Intent(context, DocumentPickerActivity.class).putExtra("id", id);
    try {
      context.startActivity(intent);
    } catch (RuntimeException e) {
      requests.remove(id, request);
      throw e;
    }
  }

  public static void cancel(String id) {
    Request request = requests.remove(id);
    if (request == null) return;
    request.cancelled = true;
    DocumentPickerActivity activity = request.activity;
    if (activity != null)
      activity.runOnUiThread(
          () -> {
            activity.finishActivity(1);
            activity.finish();
          });
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    request = requests.get(getIntent().getStringExtra("id"));
    if (request == null || request.cancelled) {
      finish();
      return;
    }
    request.activity = this;
    if (saved != null) {
      complete(null, null, null, true);
      return;
    }
    Intent intent;
    if (request.exported == null) {
      intent =
          new Intent(Intent.ACTION_OPEN_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType("*/*")
              .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (!request.buildImage) {
        intent.putExtra(Intent.EXTRA_MIME_TYPES, request.mimes);
      }
    } else {
      intent =
          new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType(request.mimes[0])
              .putExtra(Intent.EXTRA_TITLE, request.filename)
              .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    try {
      startActivityForResult(intent, 1);
    } catch (Exception e) {
      complete(null, null, "picker unavailable", false);
    }
  }

  @Override
  protected void onActivityResult(int code, int result, Intent intent) {
    super.onActivityResult(code, result, intent);
    if (code != 1) return;
    if (request == null || request.cancelled) {
      finish();
      return;
    }
    if (result != Activity.RESULT_OK || intent == null || intent.getData() == null) {
      complete(null, null, null, true);
      return;
    }
    Uri uri = intent.getData();
    if (!"content".equals(uri.getScheme())) {
      complete(null, null, "unsupported document URI", false);
      return;
    }
    new Thread(
            () -> {
              if (request.exported == null) copy(uri);
              else write(uri);
            },
            "Zalnero selected document")
        .start();
  }

  private void write(Uri uri) {
    try {
      if (request.cancelled) throw new IOException("Cancelled.");
      try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
        if (output == null || request.cancelled)
          throw new IOException("Destination unavailable.");
        output.write(request.exported);
        output.flush();
      }
      complete(null, null, null, false);
    } catch (Exception e) {
      complete(null, null, "destination unavailable", request.cancelled);
    } finally {
      Arrays.fill(request.exported, (byte) 0);
    }
  }

  /** Copies the selected document into a private cache directory named after the request. */
  private void copy(Uri uri) {
    File file = null;
    File directory = null;
    boolean ok = false;
    try {
      String name = null;
      long size = -1L;
      try (Cursor cursor =
          getContentResolver()
              .query(uri, new String[] {"_display_name", "_size"}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          int nameIndex = cursor.getColumnIndex("_display_name");
          if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex);
          int sizeIndex = cursor.getColumnIndex("_size");
          if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
        }
      }
      if (name == null && request.buildImage) {
        name = "Selected image";
      }
      if (name == null
          || name.length() < 1
          || name.length() > 240
          || name.indexOf('/') >= 0
          || name.indexOf('\\') >= 0
          || name.indexOf('\u0000') >= 0) {
        throw new IOException("Invalid document name.");
      }
      if (size == 0 || size > request.maximum) {
        throw new IOException("Invalid document size.");
      }
      String display = name.replaceAll("[^\\p{L}\\p{N} _.-]", "_");
      String fileName = "Selected image";
      if (request.buildImage) {
        String truncated = display;
        if (truncated.length() > 120) {
          truncated = truncated.substring(0, 120);
        }
        if (!truncated.isEmpty() && !truncated.equals(".") && !truncated.equals("..")) {
          fileName = truncated;
        }
      } else {
        String lower = name.toLowerCase(Locale.ROOT);
        String ext = null;
        for (String candidate : request.extensions)
          if (lower.endsWith(candidate)) ext = candidate;
        if (ext == null) throw new IOException("Invalid document type.");
        String reported = getContentResolver().getType(uri);
        if (reported != null
            && !reported.equals("application/octet-stream")
            && !Arrays.asList(request.mimes).contains(reported))
          throw new IOException("Document MIME type differs.");
        display = display.substring(0, display.length() - ext.length());
        if (display.length() > 80) display = display.substring(0, 80);
        if (display.isEmpty()) display = "Selected";
        fileName = display + ext;
      }
      directory = new File(new File(getCacheDir(), "zalnero-selected"), request.id);
      if (!directory.mkdirs()) throw new IOException("Private document cache unavailable.");
      file = new File(directory, fileName);
      byte[] buf = new byte[32 * 1024];
      try (InputStream input = getContentResolver().openInputStream(uri);
          OutputStream output = new FileOutputStream(file)) {
        if (input == null) throw new IOException("Document unavailable.");
        long copied = 0;
        int read;
        while ((read = input.read(buf)) != -1) {
          if (request.cancelled) throw new IOException("Selection cancelled.");
          copied += read;
          if (copied > request.maximum) throw new IOException("Document exceeds size bound.");
          output.write(buf, 0, read);
        }
        if (copied == 0 || (size >= 0 && size != copied))
          throw new IOException("Document changed or ended early.");
      } finally {
        Arrays.fill(buf, (byte) 0);
      }
      if (request.cancelled) throw new IOException("Selection cancelled.");
      ok = true;
      complete(file.getAbsolutePath(), display, null, false);
    } catch (Exception e) {
      complete(null, null, "document unavailable", request.cancelled);
    } finally {
      if (!ok) {
        if (file != null) file.delete();
        if (directory != null) directory.delete();
      }
    }
  }

  private void complete(String path, String name, String error, boolean cancelled) {
    Request current = request;
    if (current == null) {
      finish();
      return;
    }
    if (!requests.remove(current.id, current) || current.cancelled) {
      if (path != null) {
        File file = new File(path);
        file.delete();
        file.getParentFile().delete();
      }
    } else {
      try {
        current.callback.onComplete(current.id, path, name, error, cancelled);
      } catch (Exception e) {
        if (path != null) {
          File file = new File(path);
          file.delete();
          file.getParentFile().delete();
        }
      }
    }
    if (current.exported != null) Arrays.fill(current.exported, (byte) 0);
    runOnUiThread(this::finish);
  }

  @Override
  public void onBackPressed() {
    if (request != null) complete(null, null, null, true);
    else super.onBackPressed();
  }

  private static final class Request {
    String id;
    String filename;
    String[] mimes;
    String[] extensions;
    boolean buildImage;
    byte[] exported;
    DocumentPickerCallback callback;
    int maximum;
    volatile boolean cancelled;
    volatile DocumentPickerActivity activity;
  }
}

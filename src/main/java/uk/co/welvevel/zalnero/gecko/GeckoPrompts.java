/*
 * Answers GeckoView page prompts (alerts, OK/Cancel buttons, text, choice lists, date, time and
 * colour) with Android dialogs, and builds link context menus that are sent out as JSON events and
 * run later by numbered command. Only one prompt or menu is live at a time: begin and context both
 * close the previous one and take a fresh id from the shared counter, and command and dismiss
 * ignore any call whose id is stale. A prompt's future is answered through complete, from a button
 * handler, the dismiss listener or close. Auth, file and popup prompts are answered at once
 * without any UI. After suspend, show answers new prompts with a dismissal until resume.
 */
package uk.co.welvevel.zalnero.gecko;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

final class GeckoPrompts implements GeckoSession.PromptDelegate {
  final BrowserHost activity;
  final GeckoSession session;
  /**
   * Receives the popup open/close and context-menu JSON objects built here.
   */
  final Consumer<JSONObject> events;
  /**
   * Dialog on screen now, or null; close and the dismiss listener clear it.
   */
  private Dialog dialog;
  /**
   * Id of the latest prompt or context menu; command and dismiss only act when their argument
   * equals it.
   */
  private long id;
  /**
   * Pre-incremented on each use, so the first id handed out is 1.
   */
  private long nextId;
  private boolean enabled = true;
  /**
   * Link of the latest context element, read by the menu commands when they run; "" when the
   * element had no link.
   */
  private String contextLink = "";
  /**
   * Menu actions keyed by item id (1 copy, 2 open). Cleared on close, on dismiss and after any one
   * command runs.
   */
  private final Map<Integer, Runnable> commands = new HashMap<>();
  private GeckoResult<PromptResponse> result;
  private BasePrompt prompt;

  GeckoPrompts(BrowserHost activity, GeckoSession session, Consumer<JSONObject> events) {
    this.activity = activity;
    this.session = session;
    this.events = events;
  }

  /**
   * Null becomes "". Each control character is replaced by exactly one space, so the length is
   * unchanged and the cut at 256 measured on the original text stays in range; a 300-character
   * message keeps its first 256.
   */
  private static String label(String text) {
    return text == null ? "" : text.replaceAll("[\\p{Cntrl}]", " ").substring(0, Math.min(256, text.length()));
  }

  /**
   * Type is 0 for plain dialogs and 1 for date and time pickers. A dialog with no window leaves
   * the Rect empty, so it reports 0,0 with width and height floored at 1. JSON errors are
   * swallowed.
   */
  private void popup(boolean open, int type, long shown) {
    try {
      Rect rect = new Rect();
      if (dialog != null && dialog.getWindow() != null)
        dialog.getWindow().getDecorView().getGlobalVisibleRect(rect);
      events.accept(new JSONObject().put("kind", "popup").put("open", open).put("id", shown)
          .put("popupKind", type).put("x", rect.left).put("y", rect.top)
          .put("width", Math.max(1, rect.width())).put("height", Math.max(1, rect.height()))
          .put("nativeComposited", true));
    } catch (Exception ignored) {}
  }

  /**
   * close runs first, so an unanswered older prompt is dismissed before the new one takes its
   * place. The id must be set here, before show, because show's listeners capture it.
   */
  private GeckoResult<PromptResponse> begin(BasePrompt value) {
    close();
    prompt = value;
    result = new GeckoResult<>();
    id = ++nextId;
    return result;
  }

  private void show(Dialog value, int type) {
    // While suspended nothing is shown, but the caller's future is still answered with a
    // dismissal.
    if (!enabled) {
      if (prompt != null && !prompt.isComplete())
        complete(prompt.dismiss());
      return;
    }
    dialog = value;
    activity.attachDialog(value);
    // A button handler that already answered sets prompt to null, so this listener adds a dismiss
    // only when the dialog was closed another way. Both listeners run later, so they report the id
    // this dialog was shown under, and a dialog that close() put away (its prompt answered there)
    // leaves the prompt and dialog of a newer one alone.
    final long shown = id;
    value.setOnDismissListener(unused -> {
      activity.setDialogFocus(value, false);
      if (dialog == value && prompt != null && !prompt.isComplete())
        complete(prompt.dismiss());
      popup(false, type, shown);
      if (dialog == value) dialog = null;
    });
    value.setOnShowListener(unused -> popup(true, type, shown));
    // Focus is taken before show; if show throws, focus is handed back before the exception
    // propagates.
    activity.setDialogFocus(value, true);
    try {
      value.show();
    } catch (RuntimeException exception) {
      activity.setDialogFocus(value, false);
      throw exception;
    }
  }

  private void complete(PromptResponse response) {
    // The field is nulled before the future is completed, so a second call for the same prompt
    // leaves the already completed future alone.
    GeckoResult<PromptResponse> current = result;
    if (current != null) {
      result = null;
      current.complete(response);
    }
    prompt = null;
  }

  @Override
  public GeckoResult<PromptResponse> onAlertPrompt(GeckoSession source, AlertPrompt request) {
    GeckoResult<PromptResponse> value = begin(request);
    // Only an OK button; closing by back or outside touch reaches the dismiss listener, which
    // answers with a dismissal.
    show(new AlertDialog.Builder(activity).setTitle(label(request.title))
        .setMessage(label(request.message))
        .setPositiveButton(android.R.string.ok, (a, b) -> complete(request.dismiss())).create(), 0);
    return value;
  }

  @Override
  public GeckoResult<PromptResponse> onButtonPrompt(GeckoSession source, ButtonPrompt request) {
    GeckoResult<PromptResponse> value = begin(request);
    // OK answers POSITIVE and Cancel NEGATIVE; any other way of closing becomes a dismissal.
    show(new AlertDialog.Builder(activity).setTitle(label(request.title))
        .setMessage(label(request.message))
        .setPositiveButton(android.R.string.ok, (a, b) -> complete(request.confirm(ButtonPrompt.Type.POSITIVE)))
        .setNegativeButton(android.R.string.cancel, (a, b) -> complete(request.confirm(ButtonPrompt.Type.NEGATIVE))).create(), 0);
    return value;
  }

  @Override
  public GeckoResult<PromptResponse> onTextPrompt(GeckoSession source, TextPrompt request) {
    GeckoResult<PromptResponse> value = begin(request);
    EditText field = new EditText(activity);
    field.setSingleLine(true);
    // Entered text is capped at 4096 characters.
    field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4096) });
    field.setText(request.defaultValue);
    show(new AlertDialog.Builder(activity).setTitle(label(request.title)).setMessage(label(request.message))
        .setView(field).setPositiveButton(android.R.string.ok, (a, b) -> complete(request.confirm(field.getText().toString())))
        .setNegativeButton(android.R.string.cancel, (a, b) -> complete(request.dismiss())).create(), 0);
    return value;
  }

  // Flattens nested choice groups and drops separators, capped in depth and count.
  private static void choices(ChoicePrompt.Choice[] values, List<ChoicePrompt.Choice> output, int depth, int[] count) {
    // Groups nested deeper than 8 are skipped. count[0] is shared across the recursion and counts
    // every visited entry, groups and separators included; the walk stops after 1024 visits or 128
    // kept choices. A return only ends one level, but each enclosing loop hits the same limit on
    // its next step.
    if (values == null || depth > 8) return;
    for (var choice : values) {
      if (++count[0] > 1024 || output.size() >= 128) return;
      if (choice.items != null) choices(choice.items, output, depth + 1, count);
      else if (!choice.separator) output.add(choice);
    }
  }

  @Override
  public GeckoResult<PromptResponse> onChoicePrompt(GeckoSession source, ChoicePrompt request) {
    GeckoResult<PromptResponse> value = begin(request);
    List<ChoicePrompt.Choice> options = new ArrayList<>();
    choices(request.choices, options, 0, new int[1]);
    String[] labels = new String[options.size()];
    boolean[] checked = new boolean[options.size()];
    // Ends as the last pre-selected index, or -1 if none.
    int selected = -1;
    for (int i = 0; i < options.size(); i++) {
      labels[i] = label(options.get(i).label);
      checked[i] = options.get(i).selected;
      if (checked[i]) selected = i;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(label(request.title))
        .setNegativeButton(android.R.string.cancel, (a, b) -> complete(request.dismiss()));
    if (request.type == ChoicePrompt.Type.MULTIPLE) {
      builder.setMultiChoiceItems(labels, checked, (dialog, which, state) -> {
        // Ticking a disabled item is reverted in the list view and never reaches checked.
        if (options.get(which).disabled) ((AlertDialog) dialog).getListView().setItemChecked(which, !state);
        else checked[which] = state;
      }).setPositiveButton(android.R.string.ok, (a, b) -> {
        List<String> selectedIds = new ArrayList<>();
        // Sends the ids of the ticked, enabled items; the array may be empty.
        for (int i = 0; i < checked.length; i++)
          if (checked[i] && !options.get(i).disabled) selectedIds.add(options.get(i).id);
        complete(request.confirm(selectedIds.toArray(new String[0])));
      });
    } else {
      // There is no OK button here: tapping an enabled item confirms and closes at once, and
      // because complete cleared prompt the dismiss listener adds nothing. Taps on disabled items
      // are ignored.
      builder.setSingleChoiceItems(labels, selected, (a, which) -> {
        if (options.get(which).disabled) return;
        complete(request.confirm(options.get(which).id));
        a.dismiss();
      });
    }
    show(builder.create(), 0);
    return value;
  }

  @Override
  public GeckoResult<PromptResponse> onDateTimePrompt(GeckoSession source, DateTimePrompt request) {
    GeckoResult<PromptResponse> value = begin(request);
    // A missing or non-ISO default falls back to today.
    if (request.type == DateTimePrompt.Type.DATE) {
      LocalDate date;
      try {
        date = LocalDate.parse(request.defaultValue);
      } catch (Exception ignored) {
        date = LocalDate.now();
      }
      // DatePicker months count from 0, so the default is shifted down by one and the answer up by
      // one: March arrives as 2 and goes back as 03.
      DatePickerDialog picker = new DatePickerDialog(activity, (a, year, month, day) ->
          complete(request.confirm(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day))),
          date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
      // Bounds are converted to local midnight in epoch milliseconds. Both share one try, so a bad
      // minimum also leaves the maximum unset.
      try {
        if (request.minValue != null && !request.minValue.isEmpty())
          picker.getDatePicker().setMinDate(LocalDate.parse(request.minValue).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        if (request.maxValue != null && !request.maxValue.isEmpty())
          picker.getDatePicker().setMaxDate(LocalDate.parse(request.maxValue).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
      } catch (Exception ignored) {}
      // No cancel handler is set; cancelling closes the picker and the dismiss listener answers
      // with a dismissal.
      show(picker, 1);
    } else if (request.type == DateTimePrompt.Type.TIME) {
      LocalTime time;
      try {
        // Parsing accepts seconds, but the 24-hour picker only shows hour and minute, and the
        // answer is HH:mm.
        time = LocalTime.parse(request.defaultValue);
      } catch (Exception ignored) {
        time = LocalTime.now();
      }
      show(new TimePickerDialog(activity, (a, hour, minute) ->
          complete(request.confirm(String.format(Locale.ROOT, "%02d:%02d", hour, minute))),
          time.getHour(), time.getMinute(), true), 1);
    } else {
      // Any other date-time type gets a free-text field with the date-time keyboard, reported as
      // popup type 1.
      EditText field = new EditText(activity);
      field.setInputType(InputType.TYPE_CLASS_DATETIME);
      field.setSingleLine(true);
      field.setText(request.defaultValue);
      show(new AlertDialog.Builder(activity).setTitle(label(request.title)).setView(field)
          .setPositiveButton(android.R.string.ok, (a, b) -> complete(request.confirm(field.getText().toString())))
          .setNegativeButton(android.R.string.cancel, (a, b) -> complete(request.dismiss())).create(), 1);
    }
    return value;
  }

  @Override
  public GeckoResult<PromptResponse> onColorPrompt(GeckoSession source, ColorPrompt request) {
    GeckoResult<PromptResponse> value = begin(request);
    var frame = new LinearLayout(activity);
    frame.setOrientation(LinearLayout.VERTICAL);
    var preview = new View(activity);
    frame.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80));
    // Shared by the three seek bars, the preview and the OK handler.
    int[] channel = { 0, 0, 0 };
    try {
      // A default parseColor cannot read leaves black.
      int rgb = android.graphics.Color.parseColor(request.defaultValue);
      // Splits the colour into bytes: #ff8000 gives 255, 128 and 0.
      channel[0] = (rgb >>> 16) & 255;
      channel[1] = (rgb >>> 8) & 255;
      channel[2] = rgb & 255;
    } catch (Exception ignored) {}
    for (int index = 0; index < 3; index++) {
      var bar = new android.widget.SeekBar(activity);
      bar.setMax(255);
      // Progress is set before the listener is attached, so the preview must be painted once by
      // hand below.
      bar.setProgress(channel[index]);
      final int component = index;
      bar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(android.widget.SeekBar a, int value, boolean fromUser) {
          channel[component] = value;
          preview.setBackgroundColor(android.graphics.Color.rgb(channel[0], channel[1], channel[2]));
        }
        public void onStartTrackingTouch(android.widget.SeekBar a) {}
        public void onStopTrackingTouch(android.widget.SeekBar a) {}
      });
      frame.addView(bar);
    }
    preview.setBackgroundColor(android.graphics.Color.rgb(channel[0], channel[1], channel[2]));
    show(new AlertDialog.Builder(activity).setTitle(label(request.title)).setView(frame)
        .setPositiveButton(android.R.string.ok, (a, b) -> complete(request.confirm(String.format(Locale.ROOT,
            "#%02x%02x%02x", channel[0], channel[1], channel[2]))))
        .setNegativeButton(android.R.string.cancel, (a, b) -> complete(request.dismiss())).create(), 0);
    return value;
  }

  @Override
  public GeckoResult<PromptResponse> onAuthPrompt(GeckoSession source, AuthPrompt prompt) {
    // Auth prompts are always dismissed without UI.
    return GeckoResult.fromValue(prompt.dismiss());
  }

  @Override
  public GeckoResult<PromptResponse> onFilePrompt(GeckoSession source, FilePrompt prompt) {
    // File prompts are always dismissed without UI.
    return GeckoResult.fromValue(prompt.dismiss());
  }

  @Override
  public GeckoResult<PromptResponse> onPopupPrompt(GeckoSession source, PopupPrompt prompt) {
    // Page popups are always denied.
    return GeckoResult.fromValue(prompt.confirm(AllowOrDeny.DENY));
  }

  void context(int x, int y, GeckoSession.ContentDelegate.ContextElement element) {
    // While suspended no menu is built. Otherwise close ends any open prompt and a new id makes
    // commands from an earlier menu stale, even when this element yields no items and no event is
    // sent.
    if (!enabled) return;
    close();
    id = ++nextId;
    contextLink = element.linkUri == null ? "" : element.linkUri;
    commands.clear();
    try {
      JSONArray items = new JSONArray();
      // Copy is offered for any https link allowedLink accepts; Open only for the hosts
      // ownedExternal lists.
      if (allowedLink(contextLink)) {
        commands.put(1, () -> ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("Zalnero link", contextLink)));
        items.put(new JSONObject().put("id", 1).put("label", "Copy link").put("enabled", true).put("checked", false));
      }
      if (ownedExternal(contextLink)) {
        commands.put(2, () -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contextLink))));
        items.put(new JSONObject().put("id", 2).put("label", "Open link in browser").put("enabled", true).put("checked", false));
      }
      if (items.length() > 0)
        events.accept(new JSONObject().put("kind", "context").put("id", id).put("x", x).put("y", y).put("items", items));
    } catch (Exception ignored) {}
  }

  private static boolean allowedLink(String value) {
    try {
      var uri = Uri.parse(value);
      // Scheme must be exactly "https"; a missing scheme throws and gives false. User info, an
      // explicit port, a missing host or more than 2048 characters also reject.
      return value.length() <= 2048 && uri.getScheme().equals("https") && uri.getUserInfo() == null
          && uri.getPort() == -1 && uri.getHost() != null;
    } catch (Exception e) { return false; }
  }

  static boolean ownedExternal(String value) {
    if (!allowedLink(value)) return false;
    var uri = Uri.parse(value);
    // Exact host match, so subdomains and other spellings of these hosts are not accepted.
    return uri.getHost().equals("www.studio.example") || uri.getHost().equals("www.youtube.com")
        || uri.getHost().equals("kick.com");
  }

  void command(long value, int command) {
    // An unknown command id leaves the menu usable; a run clears it even if the action throws, so
    // each menu runs at most one command.
    if (value != id) return;
    var action = commands.get(command);
    if (action != null) try { action.run(); } finally { commands.clear(); }
  }

  void dismiss(long value) {
    if (value != id) return;
    commands.clear();
    // The dismiss listener then answers the prompt, since dialog still points at this dialog.
    if (dialog != null) dialog.dismiss();
  }

  void suspend() {
    enabled = false;
    // close dismisses any open prompt, so nothing waits while suspended.
    close();
  }

  void resume() {
    enabled = true;
  }

  void close() {
    commands.clear();
    if (dialog != null) {
      // dialog is nulled before dismissing, so the listener leaves the prompt to the dismissal on
      // the next line.
      var old = dialog;
      dialog = null;
      old.dismiss();
    }
    if (prompt != null && !prompt.isComplete()) complete(prompt.dismiss());
  }
}

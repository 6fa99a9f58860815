/*
 * Runs MainActivity or MobileActivity in Robolectric and drives it from a plain-text script; it
 * also gives AppTest its view helpers. start picks screen qualifiers from the start property and
 * reads the script file, or a default of wait, dump and shot. It runs each line through run with a
 * short idle after it. Views are found in the topmost shown dialog, or the activity window when
 * none is shown, and matched on visible text or hint. idle moves the main looper's clock in small
 * steps while real time passes.
 */
package tv.firstwave.player;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity (TV) or MobileActivity (phone) in Robolectric, the host, and lets a person
 * use it line by line from a script file: click TEXT, longclick TEXT, select TEXT,
 * type HINT = VALUE, key KEYCODE_NAME, back, wait MS, trim LEVEL, pause, resume, dump, shot FILE.
 * Run by the README's start command; excluded from the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Set by start or by AppTest.launch; every method below reads them and needs them set.
     */
    Activity activity;
    ActivityController<? extends Activity> controller;

    @Test
    public void start() throws Exception {
        // Any value other than MobileActivity starts the TV activity.
        boolean phone = System.getProperty("start", "MainActivity").equals("MobileActivity");
        // Qualifiers are set before the build, so the activity is created in a phone portrait or
        // TV landscape configuration.
        RuntimeEnvironment.setQualifiers(phone ? "w411dp-h860dp-port" : "w960dp-h540dp-land");
        Class<? extends MainActivity> start = phone ? MobileActivity.class : MainActivity.class;
        controller = Robolectric.buildActivity(start).setup();
        activity = controller.get();
        String script = System.getProperty("script", "");
        // With no script property, the default script waits, prints the screen and saves a
        // screenshot under target.
        BufferedReader in = new BufferedReader(new java.io.StringReader(script.isEmpty()
                ? "wait 1500\ndump\nshot target/" + (phone ? "phone" : "tv") + ".png"
                : new String(Files.readAllBytes(Paths.get(script)))));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped as script comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The first space splits the command from its argument, e.g. type Username = viewer
            // gives type and Username = viewer.
            String word = line.split(" ", 2)[0], rest = line.substring(word.length()).trim();
            run(word, rest);
            // 150 ms after each command lets its effects settle before the next line runs.
            idle(150);
        }
        controller.pause().stop().destroy();
    }

    void run(String word, String rest) throws Exception {
        switch (word) {
            case "click": case "longclick": case "select": touch(word, rest); break;
            case "type": {
                // Splitting on space-equals lets the hint text come before it. With nothing after
                // the equals sign, as in User agent =, the field is emptied. The hint only has to
                // contain the text before the equals sign.
                String[] parts = rest.split(" =", 2);
                EditText field = (EditText) find(v -> v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains(parts[0]));
                field.setText(parts.length > 1 ? parts[1].trim() : "");
                break;
            }
            case "key": {
                // keyCodeFromString takes names such as KEYCODE_DPAD_DOWN. Both the down and the
                // up event are sent, as a real key press would send them.
                int code = KeyEvent.keyCodeFromString(rest);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "back": {
                Dialog dialog = dialog();
                // Back closes the topmost open dialog first, and reaches the activity only when no
                // dialog is showing.
                if (dialog != null) dialog.cancel(); else activity.onBackPressed();
                break;
            }
            case "wait": idle(Long.parseLong(rest)); break;
            // The level number is passed straight to onTrimMemory.
            case "trim": activity.onTrimMemory(Integer.parseInt(rest)); break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "dump": dump(); break;
            case "shot": shot(rest); break;
            default: System.out.println("unknown command " + word);
        }
    }

    Dialog dialog() {
        // Dialogs are searched from the newest back, so the last one shown that is still open
        // wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    View top() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    interface Match { boolean test(View view); }

    View find(Match match) {
        List<View> all = new ArrayList<>();
        collect(top(), all);
        // Views come in depth-first order from the top window, parents before children. The first
        // shown view that matches wins, and hidden views are ignored.
        for (View view : all) if (view.isShown() && match.test(view)) return view;
        throw new IllegalStateException("nothing on screen matches");
    }

    static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }

    /** Clicks a button, or clicks, long-clicks or selects a list row, found by its text. */
    void touch(String word, String text) {
        View view;
        // An exact match on the trimmed text is tried first, then any text containing it, so a
        // short label is not taken by a longer one that contains it.
        try { view = find(v -> v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)); }
        catch (IllegalStateException none) { view = find(v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)); }
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        // List rows go through the list's listeners, with position also used as the id, and
        // longclick needs a long-click listener to be set. Outside a list, click performs a click
        // and any other word performs a long click.
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            if (word.equals("click")) list.performItemClick(row, position, position);
            else if (word.equals("longclick")) list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
            else {
                list.setSelection(position);
                // select moves the selection and then calls the item-selected listener directly,
                // if one is set.
                if (list.getOnItemSelectedListener() != null) list.getOnItemSelectedListener().onItemSelected(list, row, position, position);
            }
        } else if (word.equals("click")) view.performClick();
        else view.performLongClick();
    }

    void idle(long millis) throws InterruptedException {
        // Loops in 20 ms steps until the wall-clock time has passed, then runs whatever is still
        // queued on the main looper.
        long end = System.currentTimeMillis() + millis;
        do {
            // Moving the clock on lets delayed work on other loopers (the player's) come due too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // The real sleep gives background threads, such as the local server's, time to work
            // between steps.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void dump() {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        Dialog dialog = dialog();
        // A null marks where the dialog's views begin, and the output prints a divider there.
        if (dialog != null) { all.add(null); collect(dialog.getWindow().getDecorView(), all); }
        StringBuilder out = new StringBuilder();
        for (View view : all) {
            if (view == null) { out.append("---- dialog ----\n"); continue; }
            if (!view.isShown()) continue;
            // Fields print as [hint: text], buttons in parentheses, other non-empty text as it is,
            // and lists as their item count.
            if (view instanceof EditText) out.append("[").append(((EditText) view).getHint()).append(": ")
                    .append(((EditText) view).getText()).append("]\n");
            else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                out.append(view instanceof android.widget.Button ? "(" + ((TextView) view).getText() + ")"
                        : ((TextView) view).getText()).append('\n');
            else if (view instanceof AbsListView) out.append("-- list of ").append(((AbsListView) view).getCount()).append(" --\n");
        }
        System.out.print(out);
    }

    void shot(String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The activity window is drawn first, at its laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // A translucent dark layer dims the activity. The dialog is then drawn centred over
            // it, with the offset kept at zero or more.
            canvas.drawColor(0x99000000);
            canvas.translate(Math.max(0, (decor.getWidth() - window.getWidth()) / 2f), Math.max(0, (decor.getHeight() - window.getHeight()) / 2f));
            window.draw(canvas);
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("saved " + file);
    }
}

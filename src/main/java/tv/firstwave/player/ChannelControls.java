/*
 * Guards chosen actions with a numeric PIN kept in prefs under "controlsPin". gate runs its action
 * at once when no PIN is set; otherwise it asks in a dialog and runs the action only on an exact
 * match. change first passes through gate and then stores the new value, where an empty value
 * removes the guard.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

/** A PIN, set in settings, that the gated buttons ask for before they run. */
final class ChannelControls {
    final MainActivity a;

    ChannelControls(MainActivity activity) { a = activity; }

    String pin() { return a.prefs.getString("controlsPin", ""); }

    EditText pinField() {
        EditText field = new EditText(a);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setHint("PIN");
        return field;
    }

    void gate(Runnable next) {
        // An empty stored PIN means the gate is off.
        if (pin().isEmpty()) { next.run(); return; }
        EditText field = pinField();
        new AlertDialog.Builder(a).setTitle("Enter your controls PIN").setView(field)
                .setPositiveButton("OK", (d, w) -> {
                    String typed = field.getText().toString().trim();
                    // An empty or wrong entry only shows a message; the dialog closes and next
                    // does not run, so the action must be started again.
                    if (typed.isEmpty()) a.say("Enter your controls PIN.");
                    else if (!typed.equals(pin())) a.say("That PIN is not right.");
                    else next.run();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Sets a new PIN, or clears it when left empty; the current PIN is asked first. */
    void change(Runnable done) {
        gate(() -> {
            EditText field = pinField();
            new AlertDialog.Builder(a).setTitle("New controls PIN (empty clears it)").setView(field)
                    .setPositiveButton("Save", (d, w) -> {
                        // The value is trimmed; saving an empty string turns the gate off because
                        // pin() then returns "".
                        a.prefs.edit().putString("controlsPin", field.getText().toString().trim()).apply();
                        a.say(pin().isEmpty() ? "Controls PIN cleared." : "Controls PIN set.");
                        // done runs only after Save; Cancel on either dialog skips it.
                        done.run();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }
}

/*
 * Static helpers that give every screen the same titles, labels, rounded backgrounds and action
 * buttons. Text and buttons come from the activity's own text and button methods, so their sizing
 * and behaviour live in one place. surface builds a new drawable on each call.
 */
package tv.firstwave.player;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.TextView;

/** The shared look of the screens: titles, labels, rounded surfaces and action buttons. */
final class PlayerDesign {
    private PlayerDesign() { }

    static TextView title(MainActivity a, String text, int size) {
        TextView title = label(a, text, size, 0xFFF2F6F5);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return title;
    }

    static TextView label(MainActivity a, String text, int size, int color) {
        return a.text(text, size, color);
    }

    /** A stroke of 0 draws no outline. */
    static GradientDrawable surface(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(14);
        if (stroke != 0) shape.setStroke(2, stroke);
        return shape;
    }

    static Button action(MainActivity a, String text, Runnable run) {
        return a.button(text, run);
    }
}

/*
 * Walks the view tree under a window's decor view to find views by their exact text, and drives
 * Robolectric's paused main looper so the app's posted UI work runs before each check. click idles
 * the looper after clicking. await instead alternates looper time with real sleeps, so a
 * background network thread can answer while the UI keeps handling its results.
 */
package com.zenrodor.aminavendeurscan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: views looked up by their text, and the main looper run until a condition. */
final class Screens {
    private Screens() {}

    /**
     * The walk is pre-order: the root comes before its children, and children are taken by index.
     * When several views show the same text, text() returns the first one in that order.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                found.addAll(all(((ViewGroup) root).getChildAt(index), type));
            }
        }
        return found;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * The whole text must match exactly. A missing view gives null here, while need() fails the
     * test instead.
     */
    static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }

    static TextView need(View root, String text) {
        TextView view = text(root, text);
        assertNotNull("no view shows " + text, view);
        return view;
    }

    static void click(View root, String text) {
        need(root, text).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, 50 ms of its clock at a time, with real time for the network thread,
     * until the condition holds.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            // The limit is measured in wall-clock time. On failure the message lists the text of
            // every window, so dialogs outside the given root also appear.
            if (System.currentTimeMillis() > end) {
                StringBuilder shown = new StringBuilder("condition not reached; the screen shows:");
                for (android.view.View view : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
                    for (TextView text : all(view, TextView.class)) shown.append("\n  ").append(text.getText());
                }
                throw new AssertionError(shown.toString());
            }
            try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }
}

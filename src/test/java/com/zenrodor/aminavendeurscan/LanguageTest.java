package com.zenrodor.aminavendeurscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ScrollView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Before public void keyStore() { AndroidKeyStore.install(); }
    @After public void noKeyStore() { AndroidKeyStore.remove(); }

    private static void choose(View root, String current, int language) {
        Screens.click(root, current);
        // Clicking the current language's code opens a list dialog, and the index picks an entry:
        // 3 gives English and 4 gives Arabic, as the checks below show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(language);
        Screens.idle();
    }

    private static ScrollView page(ActivityController<MainActivity> controller) {
        return Screens.all(Screens.root(controller.get()), ScrollView.class).get(0);
    }

    @Test
    public void rebuildsTheScreenInTheChosenLanguageAndKeepsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After English is picked, the button reads EN, the texts are English and the page runs
        // left to right.
        choose(Screens.root(controller.get()), "FR", 3);
        View root = Screens.root(controller.get());
        Screens.need(root, "EN");
        Screens.need(root, "Browse the shop");
        Screens.need(root, "Pair a register");
        assertEquals(View.LAYOUT_DIRECTION_LTR, page(controller).getLayoutDirection());

        // Arabic turns the page right to left.
        choose(root, "EN", 4);
        Screens.need(Screens.root(controller.get()), "تصفح المتجر");
        assertEquals(View.LAYOUT_DIRECTION_RTL, page(controller).getLayoutDirection());
        // A recreated activity must keep Arabic, its texts and its direction.
        controller.recreate();
        Screens.need(Screens.root(controller.get()), "AR");
        Screens.need(Screens.root(controller.get()), "تصفح المتجر");
        assertEquals(View.LAYOUT_DIRECTION_RTL, page(controller).getLayoutDirection());
    }

    /**
     * The French texts that the code passes to t(): its literals that start with a capital and
     * hold a small letter, with "achat(s)", less the few such literals that are not shown texts.
     */
    private static Set<String> frenchTexts() throws Exception {
        Set<String> texts = new TreeSet<>(Set.of("achat(s)"));
        // Group 1 holds a string literal's contents, escapes included. Line and block comments are
        // matched as other alternatives, so quotes inside comments are not read as literals, and
        // group 1 is null for them. DOTALL lets a block comment span lines. Matching runs left to
        // right, so a "//" inside a string is taken as part of the string.
        Pattern tokens = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
        for (String file : new String[] {"MainActivity", "ReadOnlyBrowser", "PinnedClient"}) {
            Matcher token = tokens.matcher(new String(Files.readAllBytes(Paths.get(
                    "src/main/java/com/zenrodor/aminavendeurscan/" + file + ".java")), StandardCharsets.UTF_8));
            while (token.find()) {
                String text = token.group(1);
                // "Suivant" is kept because it starts with a capital and holds a small letter.
                // "FR" is dropped because it has no small letter, and "sale" because it starts
                // with a small letter.
                if (text != null && text.matches("(?s)\\p{Lu}.*\\p{Ll}.*")) texts.add(text);
            }
        }
        // HTTP header names, the app's name and the language names shown in the picker pass the
        // filter but are not translated.
        texts.removeAll(Set.of("Accept", "Authorization", "Bearer ", "Content-Type", "AminaVendeur Scan",
                "Dioula / Julakan", "Mooré / Mòoré", "Français", "English"));
        return texts;
    }

    @Test
    public void everyCatalogTranslatesExactlyTheFrenchTexts() throws Exception {
        Set<String> french = frenchTexts();
        for (String language : new String[] {"en", "ar", "dyu", "mos"}) {
            JSONObject catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(
                    "src/main/assets/i18n/" + language + ".json")), StandardCharsets.UTF_8));
            Set<String> keys = new TreeSet<>();
            for (Iterator<String> key = catalog.keys(); key.hasNext(); ) keys.add(key.next());
            // Set equality fails on a missing or an extra key, and the message names the catalog's
            // language.
            assertEquals(language, french, keys);
            // No translation may be blank.
            for (String key : keys) assertFalse(language + ": " + key, catalog.getString(key).trim().isEmpty());
        }
    }
}

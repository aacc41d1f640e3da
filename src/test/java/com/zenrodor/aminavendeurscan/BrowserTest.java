package com.zenrodor.aminavendeurscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    @Rule public final PcRule pc = new PcRule();

    /** The texts shown, with French digit grouping written as plain spaces. */
    private static List<String> texts(View root) {
        // Digit grouping may use a narrow no-break space (U+202F) or a no-break space (U+00A0), so
        // both become a plain space and expected texts can be written as "3 350 FCFA".
        return Screens.all(root, TextView.class).stream()
                .map(view -> view.getText().toString().replace('\u202f', ' ').replace('\u00a0', ' '))
                .collect(Collectors.toList());
    }

    private static void await(View root, String text) {
        // The list fills from background reads, so callers wait for a given text rather than
        // checking at once.
        Screens.await(() -> texts(root).contains(text));
    }

    private static void date(View root, String button, int year, int month, int day) {
        Screens.click(root, button);
        // The button is expected to open a DatePickerDialog. Its months count from 0, so month 10
        // is November and 11 is December.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // Pressing the positive button applies the date, and Screens.idle is called afterwards so
        // that the work it starts has run before the caller checks.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** The browser opened from the paired app, over November and December 2026. */
    private View browse() throws Exception {
        // The PC's window is set to "sale" before pairing.
        View main = Screens.root(pc.paired("sale").get());
        Screens.click(main, "Consulter la boutique");
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The first list must be showing before the period changes, so the date pickers act on a
        // loaded dialog.
        await(root, "V-0006 · Caisse 1");
        date(root, "Du", 2026, 10, 1);
        date(root, "Au", 2026, 11, 31);
        // V-0003 being listed is taken as the sign that the list for the new period has loaded.
        await(root, "V-0003 · Caisse 1");
        return root;
    }

    private static void search(View root, String text) {
        EditText search = Screens.all(root, EditText.class).get(0);
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void browsesTheSalesAndADocument() throws Exception {
        View root = browse();
        for (String module : new String[] {"Factures", "Statistiques", "Produits", "Impayés", "Clients"}) {
            Screens.need(root, module);
        }
        // A row's text joins the customer name, the date and time, and the amount with what is
        // left to pay, on separate lines, so only its start and end are checked.
        assertTrue(texts(root).stream().anyMatch(text -> text.startsWith("Awa Ouédraogo\n12/12/2026 ")
                && text.endsWith("\n3 350 FCFA · Reste à payer : 0 FCFA")));
        ((View) Screens.need(root, "F-0002 · Caisse 2").getParent()).performClick();
        // The date picker was the latest dialog until now, so the wait ends once another dialog,
        // the detail, has opened.
        Screens.await(() -> !(ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Screens.need(detail, "F-0002");
        assertTrue(texts(detail).contains("Issa Sawadogo · +226 76 98 76 54"));
        assertTrue(texts(detail).contains("Location de bâche\n2 × 3 000 FCFA = 6 000 FCFA"));
        assertTrue(texts(detail).contains("Total : 6 000 FCFA\nMontant payé : 3 000 FCFA\nReste à payer : 3 000 FCFA"));
    }

    @Test
    public void rendersProductsCustomersAndStatistics() throws Exception {
        View root = browse();
        Screens.click(root, "Produits");
        await(root, "RIZ-5\nDisponible : 22\nPhysique : 24 · Réservé : 2\n4 500 FCFA");
        Screens.click(root, "Clients");
        await(root, "+226 70 12 34 56\n3 achat(s) · 21 200 FCFA\nImpayés : 0 FCFA");
        Screens.click(root, "Statistiques");
        await(root, "Produit vendu · Riz parfumé 5 kg");
        List<String> shown = texts(root);
        // Each statistic's value is read as the text just after its label in view order, so these
        // checks depend on each label being followed directly by its value.
        assertEquals("6", shown.get(shown.indexOf("Ventes") + 1));
        assertEquals("8 500 FCFA", shown.get(shown.indexOf("Impayés des factures") + 1));
        assertEquals("6 · 27 000 FCFA", shown.get(shown.indexOf("Produit vendu · Riz parfumé 5 kg") + 1));
        assertEquals("45", shown.get(shown.indexOf("Entrées de stock") + 1));
    }

    @Test
    public void searchRegisterAndPagesNarrowTheList() throws Exception {
        View root = browse();
        TextView next = Screens.need(root, "Suivant");
        // The first page must offer a next page. On page 2, three clickable rows and a disabled
        // button show that the list ends there.
        assertTrue(next.isEnabled());
        next.performClick();
        await(root, "Page 2");
        // Clickable LinearLayouts are counted as list rows.
        assertEquals(3, Screens.all(root, LinearLayout.class).stream().filter(View::isClickable).count());
        assertFalse(next.isEnabled());

        // A search starts again from page 1 and narrows the rows to those matching the name.
        search(root, "Sawadogo");
        await(root, "Page 1");
        await(root, "V-0002 · Caisse 2");
        assertEquals(3, Screens.all(root, LinearLayout.class).stream().filter(View::isClickable).count());
        assertFalse(next.isEnabled());

        // The search is cleared first so that only the register choice narrows the list.
        search(root, "");
        Spinner registers = Screens.all(root, Spinner.class).get(0);
        // The spinner's listener is called directly with position 2, the register whose rows read
        // "Caisse 2". No Caisse 1 row may remain.
        registers.getOnItemSelectedListener().onItemSelected(registers, null, 2, 2);
        await(root, "F-0002 · Caisse 2");
        assertEquals(3, Screens.all(root, LinearLayout.class).stream().filter(View::isClickable).count());
        assertFalse(texts(root).contains("V-0006 · Caisse 1"));
    }

    @Test
    public void refusesABadPeriodAnEmptyContextAndShowsFailures() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicInteger reads = new AtomicInteger();
        // The register filter can't be changed here (can_choose false), so its spinner must be
        // disabled. Only sales may be browsed.
        JSONObject context = new JSONObject("{capabilities: {sales: true}, register_filter: {can_choose: false, register_id: 'r1', options: [{register_id: 'r1', name: 'Caisse 1'}]}}");
        new ReadOnlyBrowser(activity, Executors.newSingleThreadExecutor(), path -> {
            reads.incrementAndGet();
            if (path.startsWith("/scan/read/context")) return context;
            // Every read other than the context fails. Its message must be shown in red
            // (0xFFA32626).
            throw new PinnedClient.Failure("scan_read_failed", "Lecture refusée par la caisse.");
        }, text -> text, () -> { }).show();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(root, "Lecture refusée par la caisse.");
        assertEquals(0xFFA32626, Screens.need(root, "Lecture refusée par la caisse.").getCurrentTextColor());
        assertFalse(Screens.all(root, Spinner.class).get(0).isEnabled());

        int before = reads.get();
        // An end date of January 1, 2020 (month 0) falls before the start of the period. It is
        // refused on the phone: the message shows and the read count stays the same.
        date(root, "Au", 2020, 0, 1);
        Screens.need(root, "Choisissez une période valide.");
        assertEquals(before, reads.get());

        // Emptying the capabilities of the shared context object and refreshing costs exactly one
        // more read, the context, and shows that nothing may be browsed.
        context.put("capabilities", new JSONObject());
        Screens.click(root, "Rechercher / Actualiser");
        await(root, "Aucune consultation autorisée. Contactez la caisse principale.");
        assertEquals(before + 1, reads.get());
    }

    @Test
    public void aDatePickedWhileTheContextLoadsKeepsTheModules() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The latch holds the context read until a date has been picked, so the pick happens while
        // the context is still loading.
        CountDownLatch picked = new CountDownLatch(1);
        JSONObject context = new JSONObject("{capabilities: {sales: true, products: true}}");
        new ReadOnlyBrowser(activity, Executors.newSingleThreadExecutor(), path -> {
            // Every list read answers with an empty page.
            if (!path.startsWith("/scan/read/context")) return new JSONObject("{items: [], has_more: false}");
            picked.await();
            return context;
        }, text -> text, () -> { }).show();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        date(root, "Du", 2026, 10, 1);
        picked.countDown();
        await(root, "Aucune donnée pour cette sélection.");
        // After the empty result shows, the Produits module must still be offered, so the date
        // picked during loading did not drop the modules that the late context allowed.
        Screens.need(root, "Produits");
    }
}

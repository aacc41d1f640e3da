package com.zenrodor.aminavendeurscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
    private static final String READY = "Connecté — prêt à scanner";
    private static final String RICE = "6111234567895";
    private static final String OIL = "6111234567901";
    private static final String UNCONFIRMED = "Résultat non confirmé. Vérifiez la caisse avant de scanner à nouveau.";

    @Rule public final PcRule pc = new PcRule();

    private static TextView await(View root, String text) {
        Screens.await(() -> Screens.text(root, text) != null);
        return Screens.text(root, text);
    }

    /** Paired with a sale open, ready to scan. */
    private View ready() throws Exception {
        View root = Screens.root(pc.paired("sale").get());
        await(root, READY);
        return root;
    }

    /** A scan posted to the PC whose receipt can't be had: the server stops once it has the event. */
    private void unconfirmed(View root, String code) throws InterruptedException {
        int scans = pc.server.scans();
        PcRule.type(root, code);
        // The app asks for the receipt 300 ms after posting; the server is gone well before.
        for (long end = System.currentTimeMillis() + 10_000; pc.server.scans() == scans; Thread.sleep(1)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the scan was not posted");
        }
        pc.server.stop();
        await(root, UNCONFIRMED);
    }

    @Test
    public void statusFollowsThePcWindow() throws Exception {
        View root = ready();
        assertEquals(0xFF62B02A, Screens.text(root, READY).getCurrentTextColor());
        pc.server.window("stock_ids");
        await(root, "Identifiants des exemplaires");
        pc.server.window("product_barcode");
        await(root, "Code-barres du produit");
        pc.server.window("closed");
        await(root, "Ouvrez la caisse ou cliquez dans un champ de scan sur le PC.");
        pc.server.stop();
        TextView badge = await(root, "Serveur local inaccessible. Vérifiez le réseau et le PC serveur.");
        assertEquals(0xFFA32626, badge.getCurrentTextColor());
    }

    @Test
    public void sendsCodesAndShowsThePcReceipt() throws Exception {
        View root = ready();
        PcRule.type(root, RICE);
        TextView result = await(root, "Ajout confirmé par la caisse.\nRiz parfumé 5 kg ajouté à la vente.");
        assertEquals(0xFF62B02A, result.getCurrentTextColor());
        PcRule.type(root, "0000000000000");
        assertEquals(0xFFA32626, await(root, "Code-barres inconnu : 0000000000000").getCurrentTextColor());
        assertEquals(2, pc.server.scans());

        PcRule.type(root, "   ");
        Screens.need(root, "Code scanné invalide.");
        PcRule.type(root, "61112\u000134567895");
        Screens.need(root, "Code scanné invalide.");
        assertEquals(2, pc.server.scans());

        pc.server.window("sale");
        PcRule.type(root, RICE);
        assertEquals(0xFFA32626, await(root, "La destination du scan a changé. Scannez à nouveau.").getCurrentTextColor());
        assertEquals(2, pc.server.scans());
    }

    @Test
    public void anUnconfirmedScanStaysPendingUntilChecked() throws Exception {
        ActivityController<MainActivity> controller = pc.paired("sale");
        await(Screens.root(controller.get()), READY);
        unconfirmed(Screens.root(controller.get()), RICE);
        controller.recreate();
        View root = Screens.root(controller.get());
        Screens.need(root, UNCONFIRMED);
        assertFalse(Screens.need(root, "Envoyer le code").isEnabled());
        Screens.click(root, "Scanner à nouveau");
        Screens.need(root, "Vérifiez le dernier scan avant de continuer.");

        pc.server.start();
        Screens.click(root, "Vérifier le dernier scan");
        await(root, "Ajout confirmé par la caisse.\nRiz parfumé 5 kg ajouté à la vente.");
        assertFalse(Screens.need(root, "Vérifier le dernier scan").isShown());

        await(root, READY);
        unconfirmed(root, OIL);
        Screens.click(root, "J’ai vérifié la caisse");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Screens.need(root, "Vous pouvez scanner le prochain article.");
        assertTrue(Screens.need(root, "Envoyer le code").isEnabled());
        controller.recreate();
        assertNull(Screens.text(Screens.root(controller.get()), UNCONFIRMED));
    }

    @Test
    public void aDefiniteRefusalClearsThePendingScan() throws Exception {
        View root = Screens.root(pc.paired("stock_ids").get());
        await(root, READY);
        PcRule.type(root, "EX-0001");
        await(root, "Ajout confirmé par la caisse.\nIdentifiant EX-0001 enregistré.");
        PcRule.type(root, "EX-0001");
        assertEquals(0xFFA32626, await(root, "Identifiant EX-0001 déjà scanné dans cette fenêtre.").getCurrentTextColor());
        assertFalse(Screens.need(root, "Vérifier le dernier scan").isShown());
        assertTrue(Screens.need(root, "Envoyer le code").isEnabled());
    }

    @Test
    public void pairsAgainOrGoesBackToScanning() throws Exception {
        View root = ready();
        Screens.click(root, "Associer une caisse");
        assertEquals(2, Screens.all(root, TextView.class).stream().filter(view -> view.getText().toString()
                .equals("Scannez le QR code affiché dans AminaVendeur Desktop.")).count());
        Screens.click(root, "Revenir au scan");
        Screens.need(root, "Boutique Wend-Panga · Caisse 1");
        await(root, READY);
        Screens.need(root, "Associer une caisse");
    }

    @Test
    public void listsTheLastConfirmedScansNewestFirst() throws Exception {
        View root = ready();
        PcRule.type(root, RICE);
        await(root, "Ajout confirmé par la caisse.\nRiz parfumé 5 kg ajouté à la vente.");
        PcRule.type(root, OIL);
        await(root, "Ajout confirmé par la caisse.\nHuile d'arachide 1 L ajouté à la vente.");
        Screens.click(root, "Derniers scans");
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, items.getCount());
        assertEquals(OIL + " → Huile d'arachide 1 L ajouté à la vente.", items.getItemAtPosition(0));
        assertEquals(RICE + " → Riz parfumé 5 kg ajouté à la vente.", items.getItemAtPosition(1));
    }
}

package com.zenrodor.aminavendeurscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private static final String PAIRING_BADGE = "Scannez le QR code affiché dans AminaVendeur Desktop.";

    @Rule public final PcRule pc = new PcRule();

    @Test
    public void pairsWithTheTypedQrAndKeepsTheConnection() throws Exception {
        ActivityController<MainActivity> controller = pc.paired("sale");
        View root = Screens.root(controller.get());
        Screens.need(root, "Téléphone associé. Ouvrez la caisse ou la saisie des ID sur le PC.");
        // Once paired, the QR scanning hint is gone.
        assertNull(Screens.text(root, PAIRING_BADGE));
        // After a recreate, the shop and register must still show, and the connection must come
        // back to ready.
        controller.recreate();
        View again = Screens.root(controller.get());
        Screens.need(again, "Boutique Wend-Panga · Caisse 1");
        Screens.await(() -> Screens.text(again, "Connecté — prêt à scanner") != null);
    }

    @Test
    public void refusesAQrOfAnotherTypeAndAnEmptyName() throws Exception {
        View root = Screens.root(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The server's own QR code with its type changed to "other" is refused with the scan-menu
        // message.
        PcRule.type(root, new JSONObject(pc.server.qr()).put("type", "other").toString());
        Screens.need(root, "Scannez le QR code du menu AminaVendeur Scan.");
        Screens.need(root, "Aucune caisse associée");

        // A name of two spaces counts as empty: the dialog stays open with a field error, and
        // nothing is paired.
        AlertDialog dialog = PcRule.confirm(root, pc.server.qr(), "  ");
        assertTrue(dialog.isShowing());
        assertEquals("Champ obligatoire",
                Screens.all(dialog.getWindow().getDecorView(), EditText.class).get(0).getError().toString());
        Screens.need(root, "Aucune caisse associée");
    }
}

package com.zenrodor.aminavendeurscan;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.net.InetAddress;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AndroidKeyStore;
import standin.PcServer;

/** The phone's key store and the PC's server stand-ins around each test, and pairing as a cashier does it. */
final class PcRule extends ExternalResource {
    PcServer server;

    @Override protected void before() throws Exception {
        AndroidKeyStore.install();
        server = new PcServer(InetAddress.getLocalHost().getHostName(), 0, Paths.get("stubs/shop.json"));
        server.start();
    }

    @Override protected void after() {
        server.stop();
        AndroidKeyStore.remove();
    }

    /** Types a code into "Saisie manuelle" and sends it. */
    static void type(View root, String code) {
        EditText manual = Screens.all(root, EditText.class).get(0);
        if (!manual.isShown()) Screens.click(root, "Saisie manuelle");
        manual.setText(code);
        Screens.click(root, "Envoyer le code");
    }

    /** Opens the pairing dialog from the QR and confirms it with the phone's name. */
    static AlertDialog confirm(View root, String qr, String name) {
        type(root, qr);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Screens.all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        return dialog;
    }

    /** A started activity paired with the stand-in, with the PC's window open as given. */
    ActivityController<MainActivity> paired(String window) throws Exception {
        server.window(window);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = Screens.root(controller.get());
        confirm(root, server.qr(), "Téléphone caisse");
        Screens.await(() -> Screens.text(root, "Boutique Wend-Panga · Caisse 1") != null);
        return controller;
    }
}

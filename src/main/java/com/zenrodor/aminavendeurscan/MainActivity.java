/*
 * Pairs the phone with a register served by a PC on the local network by scanning a QR code, then
 * forwards camera or typed codes to that PC and shows whether the PC's active context accepted
 * each one. The whole UI is built in code by buildUi, which is rerun when the language changes or
 * pairing completes. A status loop on the main handler polls /scan/status every 2 seconds while in
 * the foreground to learn the current destination and readiness. scanningEnabled combines that
 * readiness with the busy flag, the pending event and the pairing and consulting modes to gate
 * every capture. Network work runs on one single-thread executor, and results come back through
 * ui(), which drops them once the activity is paused or finishing. A sent event is persisted as
 * pending before it is posted, so an unconfirmed scan survives a restart and blocks new scans
 * until its receipt is rechecked or the cashier confirms by hand.
 */
package com.zenrodor.aminavendeurscan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Compact Android scanner entry. The cashier identity is confirmed once by
 * Desktop-rendered QR code; after that only the active Desktop context can
 * decide whether a code is accepted or rejected.
 */
public final class MainActivity extends Activity implements CameraScanner.Listener {
    /**
     * Text colours: green for ready or accepted, amber for waiting or unconfirmed states, red for
     * errors and rejections, and INK for neutral text and button labels.
     */
    private static final int GREEN = 0xFF62B02A;
    private static final int AMBER = 0xFF8A5400;
    private static final int RED = 0xFFA32626;
    private static final int INK = 0xFF203020;

    /**
     * Main-looper handler; background work reaches views only through it, via ui().
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so status polls, sends, pairing confirmation and recovery requests run one after
     * another, never in parallel.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Set from the moment code() or recover() accepts work until its request finishes; while set
     * it blocks further captures, the status poll and most buttons.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    private SecureStore store;
    private CameraScanner camera;
    private TextView result;
    private TextView badge;
    private TextView cameraHint;
    private EditText manual;
    private Button sendButton;
    private Button retryButton;
    private Button checkedButton;
    private Button pairButton;
    private TextView identity;
    private TextView destinationTitle;

    /**
     * Saved register JSON; it is replaced as a whole object, so identity comparisons such as
     * connection != snapshot detect a re-pair.
     */
    private volatile JSONObject connection;
    /**
     * Last destination reported by the status poll; code() captures it at scan time so send() can
     * compare it against a fresh status.
     */
    private volatile ScanDestination destination;
    private volatile boolean ready;
    private volatile boolean pairingMode;
    private volatile boolean foreground;
    /**
     * Event that was posted but whose outcome is not confirmed; while non-null, scanning is off
     * and the retry and checked buttons are shown.
     */
    private volatile JSONObject pending;
    private volatile String language = "fr";
    /**
     * Keeps status requests from overlapping: the loop starts a request only when it can flip this
     * from false to true, and the request's finally resets it.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Recent confirmed results, newest first, capped at 20 in awaitReceipt and kept only in
     * memory.
     */
    private final ArrayDeque<String> history = new ArrayDeque<>();
    /**
     * Polls only when paired, outside pairing and consulting, idle and with nothing pending;
     * otherwise it simply waits for the next tick.
     */
    private final Runnable statusLoop = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop; onResume posts it again.
            if (!foreground) {
                return;
            }
            if (connection != null && !pairingMode && !consulting
                    && !busy.get() && pending == null && checking.compareAndSet(false, true)) {
                // The snapshot lets a response that belongs to an older pairing be thrown away if
                // connection was replaced during the request.
                final JSONObject snapshot = connection;
                network.execute(() -> {
                    try {
                        JSONObject status = client(snapshot).request("GET", "/scan/status", null);
                        // Checked again on the main thread below, because pairing can change state
                        // between this check and the posted task.
                        if (connection != snapshot) {
                            return;
                        }
                        ScanDestination statusDestination = new ScanDestination(status);
                        ui(() -> {
                            if (connection != snapshot || pairingMode) {
                                return;
                            }
                            destination = statusDestination;
                            ready = statusDestination.ready;
                            refreshDestination();
                            // Three badge states: ready shows green; not ready with a barcode
                            // destination shows the amber pause text; anything else shows amber
                            // asking for the register or a scan field.
                            setBadge(t(ready ? "Connecté — prêt à scanner"
                                            : statusDestination.barcode()
                                                    ? "Code-barres en pause. Continuez sur le PC."
                                                    : "Ouvrez la caisse ou cliquez dans un champ de scan sur le PC."),
                                    ready ? GREEN : AMBER);
                            updateControls();
                        });
                    } catch (Exception failure) {
                        // Any failure marks the phone not ready, which turns scanningEnabled off
                        // until a later poll succeeds.
                        ready = false;
                        ui(() -> {
                            setBadge(errorMessage(failure), RED);
                            updateControls();
                        });
                    } finally {
                        checking.set(false);
                    }
                });
            }
            // Reposted whether or not a poll started, so a skipped tick just waits another 2
            // seconds.
            main.postDelayed(this, 2000);
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xFFFFFFFF);
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 0xFF000000 : 0xFFFFFFFF);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // A missing saved connection starts the app in pairing mode, and a saved pending event is
        // restored so it still blocks scanning after a restart.
        store = new SecureStore(this);
        JSONObject state = store.load();
        connection = state.optJSONObject("connection");
        pending = state.optJSONObject("pending");
        language = state.optString("language", "fr");
        pairingMode = connection == null;
        // Loaded before buildUi because every label passes through t().
        loadLanguage();
        buildUi();
    }

    /**
     * Maps French source strings to the selected language; when empty, t() shows the French text
     * unchanged.
     */
    private JSONObject catalog = new JSONObject();

    private void loadLanguage() {
        try {
            // Only these five codes have catalogs here; any other stored value falls back to
            // French.
            if (!java.util.Arrays.asList("fr", "en", "ar", "dyu", "mos").contains(language)) {
                language = "fr";
            }
            try (InputStream stream = getAssets().open("i18n/" + language + ".json")) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads the whole asset in 4 KB chunks, then decodes it as UTF-8 in one step so
                // multibyte characters are not split across buffers.
                for (int count; (count = stream.read(buffer)) != -1; ) {
                    data.write(buffer, 0, count);
                }
                catalog = new JSONObject(new String(data.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            catalog = new JSONObject();
        }
    }

    /**
     * Keyed by the French text itself; a missing key returns the key, so untranslated strings
     * still display.
     */
    private String t(String source) {
        return catalog.optString(source, source);
    }

    /**
     * Rounds to the nearest pixel: 14 dp at density 2.75 gives 38.5 + 0.5 = 39 px.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    private GradientDrawable background(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(14));
        return drawable;
    }

    private TextView label(String text, int sp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(INK);
        view.setTextSize(sp);
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }

    private Button button(String text, View.OnClickListener action) {
        Button value = new Button(this);
        value.setText(t(text));
        value.setAllCaps(false);
        value.setTextColor(INK);
        value.setMinHeight(dp(48));
        // The first matching state wins, so enabled buttons get the first colour; the empty state
        // set matches everything else, giving disabled buttons the second.
        value.setBackgroundTintList(new android.content.res.ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[0]},
                new int[]{0xFFE1EBDF, 0xFFE6E9E4}));
        value.setTextSize(14);
        value.setOnClickListener(action);
        return value;
    }

    private void buildUi() {
        // buildUi runs again on language change and after pairing, so the previous camera is
        // stopped and the overlay turned off before the views are replaced.
        if (camera != null) camera.stop();
        if (overlay != null) overlay.scanning(false);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFFFFFFFF);
        // Arabic is laid out right to left; every other language left to right.
        scroll.setLayoutDirection(language.equals("ar") ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFFF5F7F3);
        page.setPadding(dp(18), dp(12), dp(18), dp(18));
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Pads the page by the system window insets so content does not sit under the status or
        // navigation bar.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_scan);
        top.addView(icon, new LinearLayout.LayoutParams(dp(46), dp(46)));
        TextView title = label("AminaVendeur Scan", 21);
        title.setPadding(dp(12), 0, 0, 0);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Shows the current code in upper case, for example DYU.
        top.addView(button(language.toUpperCase(Locale.ROOT), view -> chooseLanguage()),
                new LinearLayout.LayoutParams(dp(68), WRAP_CONTENT));
        page.addView(top);

        identity = label("", 14);
        page.addView(identity);

        page.addView(button("Consulter la boutique", view -> {
            // Browsing needs a saved register outside pairing mode, and is refused while a scan is
            // in flight or unconfirmed.
            if (connection == null || pairingMode) {
                showResult(t("Associez d’abord une caisse."), AMBER); return;
            }
            if (busy.get() || pending != null) {
                showResult(t("Vérifiez le dernier scan avant de continuer."), AMBER); return;
            }
            JSONObject shopConnection = connection;
            // consulting stops the status poll and makes scanningEnabled false; requestCamera also
            // refuses to start the camera while it is set.
            consulting = true;
            camera.stop(); updateControls();
            // The browser gets the shared executor and a GET function bound to the connection
            // captured at open time. On close it clears consulting and, if still visible, restarts
            // the camera and the status loop, removing queued callbacks first so only one loop
            // runs.
            new ReadOnlyBrowser(this, network,
                    path -> client(shopConnection).request("GET", path, null),
                    this::t, () -> {
                        consulting = false;
                        if (foreground) { requestCamera(); updateControls(); main.removeCallbacks(statusLoop); main.post(statusLoop); }
                    }).show();
        }));

        destinationTitle = label(t("Vente en cours"), 22);
        destinationTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        page.addView(destinationTitle);
        badge = label("", 14);
        badge.setPadding(dp(12), dp(10), dp(12), dp(10));
        page.addView(badge);
        TextView behavior = label(t("La destination du scan suit la fenêtre ouverte sur le PC."), 13);
        behavior.setTextColor(0xFF567060);
        page.addView(behavior);

        FrameLayout viewfinder = new FrameLayout(this);
        viewfinder.setBackground(background(0xFF000000));
        viewfinder.setClipToOutline(true);
        TextureView preview = new TextureView(this);
        viewfinder.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        overlay = new ScanOverlay(this);
        viewfinder.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView cameraLabel = label(t("Lecture automatique"), 12);
        cameraLabel.setTextColor(0xFFFFFFFF);
        cameraLabel.setPadding(dp(16), dp(14), dp(16), 0);
        viewfinder.addView(cameraLabel,
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        cameraHint = label(t("Placez le code dans le cadre"), 14);
        cameraHint.setTextColor(0xFFFFFFFF);
        cameraHint.setGravity(Gravity.CENTER);
        cameraHint.setPadding(dp(12), 0, dp(12), dp(14));
        viewfinder.addView(cameraHint,
                new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // Height is 39% of the screen height in dp, clamped to 200–360 dp: an 800 dp screen gives
        // 312, a 640 dp screen 249, and a 1000 dp screen 390, clamped to 360.
        float screenRatio = .39f;
        int scannerHeight = Math.max(200, Math.min(360,
                (int) (getResources().getDisplayMetrics().heightPixels
                        / getResources().getDisplayMetrics().density * screenRatio)));
        LinearLayout.LayoutParams frame = new LinearLayout.LayoutParams(MATCH_PARENT, dp(scannerHeight));
        frame.topMargin = dp(12);
        frame.bottomMargin = dp(8);
        page.addView(viewfinder, frame);

        // Recreated on each build with the new preview; this activity is the listener that
        // receives code() and cameraError() and answers scanningEnabled().
        camera = new CameraScanner(this, preview, this);
        LinearLayout scannerTools = new LinearLayout(this);
        scannerTools.addView(button("Lampe", view -> camera.toggleTorch()),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        scannerTools.addView(button("Scanner à nouveau", view -> {
            if (busy.get() || pending != null) {
                showResult(t("Vérifiez le dernier scan avant de continuer."), AMBER);
                return;
            }
            // The camera latch is cleared only when no scan is in flight or pending.
            camera.clearLatch();
        }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        page.addView(scannerTools);

        LinearLayout manualPanel = new LinearLayout(this);
        manualPanel.setOrientation(LinearLayout.VERTICAL);
        manualPanel.setVisibility(View.GONE);
        page.addView(button("Saisie manuelle", view ->
                manualPanel.setVisibility(manualPanel.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE)));
        page.addView(manualPanel);
        manual = new EditText(this);
        manual.setSingleLine(true);
        manual.setHint(t("Code à saisir manuellement"));
        manual.setTextSize(15);
        manual.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        manual.setTextDirection(View.TEXT_DIRECTION_LTR);
        manual.setImeOptions(EditorInfo.IME_ACTION_GO);
        // 4096 matches the length pairFromQr accepts for a pasted pairing payload, while an
        // ordinary code is rejected above 128 characters in code().
        manual.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4096)});
        // The keyboard GO action submits like the send button; any other action falls through to
        // default handling.
        manual.setOnEditorActionListener((value, action, event) -> {
            if (action != EditorInfo.IME_ACTION_GO) return false;
            code(manual.getText().toString(), "MANUAL");
            return true;
        });
        manualPanel.addView(manual);
        sendButton = button("Envoyer le code", view -> code(manual.getText().toString(), "MANUAL"));
        manualPanel.addView(sendButton);

        result = label(t("La destination du scan suit la fenêtre ouverte sur le PC."), 15);
        result.setPadding(dp(14), dp(14), dp(14), dp(14));
        result.setBackground(background(0xFFFFFFFF));
        page.addView(result);
        // The retry and checked buttons are visible only while an event is pending, as set in
        // updateControls.
        retryButton = button("Vérifier le dernier scan", view -> recover());
        page.addView(retryButton);
        checkedButton = button("J’ai vérifié la caisse", view -> confirmChecked());
        page.addView(checkedButton);
        // Toggles the mode. In pairing mode with a saved register, it returns to scanning that
        // register. Otherwise it enters pairing mode and starts the camera to read the QR code.
        pairButton = button("Associer une caisse", view -> {
            if (busy.get() || pending != null) {
                showResult(t("Vérifiez le dernier scan avant de continuer."), AMBER);
                return;
            }
            if (pairingMode && connection != null) {
                // ready stays false until the status loop confirms; the loop is restarted at once
                // instead of waiting up to 2 seconds.
                pairingMode = false;
                ready = false;
                camera.clearLatch();
                refreshIdentity();
                refreshDestination();
                updateControls();
                main.removeCallbacks(statusLoop);
                main.post(statusLoop);
                return;
            }
            pairingMode = true;
            ready = false;
            // The saved connection is kept during pairing, which is what lets the button offer a
            // way back to scanning.
            destination = null;
            camera.clearLatch();
            refreshDestination(); updateControls();
            setBadge(t("Scannez le QR code affiché dans AminaVendeur Desktop."), AMBER);
            requestCamera();
        });
        page.addView(pairButton);
        page.addView(button("Derniers scans", view -> {
            // A single placeholder item is shown when empty; the items have no click handler.
            String[] items = history.isEmpty() ? new String[]{t("Aucun scan confirmé.")}
                    : history.toArray(new String[0]);
            new AlertDialog.Builder(this)
                    .setTitle(t("Derniers scans")).setItems(items, null)
                    .setPositiveButton(t("Fermer"), null).show();
        }));
        page.addView(label(t("Même réseau que le PC · Fonctionne sans Internet"), 12));
        page.addView(label("1.3.0", 11));

        setContentView(scroll);
        refreshIdentity();
        refreshDestination(); updateControls();
        // On first creation foreground is still false, so the camera waits for onResume; on
        // rebuilds while visible it starts here.
        if (foreground) requestCamera();
    }

    private void chooseLanguage() {
        // Ignored while a scan is in flight. codes is index-aligned with the displayed names, and
        // persisting the choice is best-effort before the UI is rebuilt.
        if (busy.get()) return;
        String[] codes = new String[]{"dyu", "mos", "fr", "en", "ar"};
        new AlertDialog.Builder(this)
                .setTitle(t("Langue"))
                .setItems(new String[]{"Dioula / Julakan", "Mooré / Mòoré", "Français",
                        "English", "العربية"}, (dialog, index) -> {
                    language = codes[index];
                    loadLanguage();
                    try { persist(); } catch (Exception ignored) { }
                    buildUi();
                })
                .setNegativeButton(t("Annuler"), null).show();
    }

    private void refreshIdentity() {
        JSONObject cached = connection;
        // Shows shop and register from the saved connection, joined by a middle dot.
        identity.setText(cached == null ? t("Aucune caisse associée")
                : cached.optString("shop") + " · " + cached.optString("register"));
        if (pairingMode) {
            setBadge(t("Scannez le QR code affiché dans AminaVendeur Desktop."), AMBER);
        } else {
            setBadge(t(ready ? "Connecté — prêt à scanner" : "En attente de la caisse…"),
                    ready ? GREEN : AMBER);
        }
    }

    private void refreshDestination() {
        // Priority is pairing, then barcode, then identifiers, then the default sale text; with no
        // destination, or in pairing mode, both flags are false.
        boolean identifiers = destination != null && destination.identifiers()
                && !pairingMode;
        boolean barcode = destination != null && destination.barcode() && !pairingMode;
        destinationTitle.setText(t(pairingMode ? "Associer une caisse"
                : barcode ? "Code-barres du produit"
                : identifiers ? "Identifiants des exemplaires" : "Vente en cours"));
        cameraHint.setText(t(pairingMode ? "Scannez le QR code affiché dans AminaVendeur Desktop."
                : barcode ? "Scannez le code commun aux exemplaires du produit."
                : identifiers ? "Scannez un ID par exemplaire" : "Placez le code dans le cadre"));
    }

    /**
     * The parameter shadows the field of the same name and is only the text colour.
     */
    private void setBadge(String text, int foreground) {
        badge.setText(text);
        badge.setTextColor(foreground);
        badge.setBackground(background(0xFFFFFFFF));
    }

    private void showResult(String text, int color) {
        result.setText(text);
        result.setTextColor(color);
    }


    private ScanOverlay overlay;
    private volatile boolean consulting;

    /**
     * Touches views, so it runs on the main thread; background paths reach it through ui().
     */
    private void updateControls() {
        if (overlay != null) overlay.scanning(scanningEnabled());
        boolean blocked = pending != null;
        retryButton.setVisibility(blocked ? View.VISIBLE : View.GONE);
        checkedButton.setVisibility(blocked ? View.VISIBLE : View.GONE);
        retryButton.setEnabled(!busy.get());
        checkedButton.setEnabled(!busy.get());
        // Send and pair are disabled while busy or pending; retry and checked are blocked only by
        // busy, so a pending event can still be resolved.
        sendButton.setEnabled(!busy.get() && !blocked);
        pairButton.setEnabled(!busy.get() && !blocked);
        pairButton.setText(t(pairingMode && connection != null
                ? "Revenir au scan" : "Associer une caisse"));
    }

    /**
     * Tasks posted after onPause, or while finishing or destroyed, are dropped. State fields set
     * in the background, such as pending or connection, stay changed even when the display update
     * is lost.
     */
    private void ui(Runnable task) {
        main.post(() -> {
            if (foreground && !isFinishing() && !isDestroyed()) {
                task.run();
            }
        });
    }

    /**
     * Writes language always, and connection and pending only when present; an absent pending
     * reads back as null through optJSONObject in onCreate.
     */
    private void persist() throws Exception {
        JSONObject state = new JSONObject();
        state.put("language", language);
        if (connection != null) {
            state.put("connection", connection);
        }
        if (pending != null) {
            state.put("pending", pending);
        }
        store.save(state);
    }

    private PinnedClient cachedClient;
    private JSONObject cachedConnection;

    /**
     * The cache is keyed by object identity, so the new connection object created by pairing gets
     * a new client while polls and sends on the same connection reuse one.
     */
    private PinnedClient client(JSONObject configuration) throws Exception {
        if (cachedConnection != configuration || cachedClient == null) {
            cachedClient = new PinnedClient(configuration, true);
            cachedConnection = configuration;
        }
        return cachedClient;
    }

    private boolean askedCamera;

    /**
     * Prompts at most once per activity instance; after a refusal, later resumes do not prompt
     * again.
     */
    private void requestCamera() {
        if (consulting) return;
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            camera.start();
        } else if (!askedCamera) {
            askedCamera = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // 10 is the request code passed in requestCamera.
        if (code == 10 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            camera.start();
        } else {
            showResult(t("Autorisez la caméra dans les paramètres Android pour scanner."), AMBER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // foreground is set first because requestCamera, ui() and the status loop all check it.
        foreground = true;
        requestCamera();
        updateControls();
        // Reminds the cashier of an unconfirmed event restored from storage or left from before
        // the pause.
        if (pending != null) {
            showResult(t("Résultat non confirmé. Vérifiez la caisse avant de scanner à nouveau."),
                    AMBER);
            updateControls();
        }
        // onPause removed the callbacks, so this post starts exactly one loop.
        main.post(statusLoop);
    }

    @Override
    public void onPause() {
        foreground = false;
        // Cleared so that after a resume, scanning stays off until a fresh status poll reports
        // ready.
        ready = false;
        main.removeCallbacks(statusLoop);
        overlay.scanning(false);
        camera.stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        camera.stop();
        // Interrupts any running request, including a receipt wait sleeping in awaitReceipt.
        network.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean scanningEnabled() {
        // Pairing needs only the activity to be visible and idle; scanning needs a saved register
        // that the last poll reported ready. For example, a paired, ready phone with a pending
        // event returns false.
        return foreground && !consulting && !busy.get() && pending == null
                && (pairingMode || (connection != null && ready));
    }

    @Override
    public void cameraError() {
        ui(() -> showResult(t("Caméra indisponible. Fermez puis rouvrez l’application."), AMBER));
    }

    @Override
    public void code(String raw, String format) {
        // Posted to the main thread so the gate check and the busy flip happen in UI order;
        // compareAndSet keeps a second capture from starting.
        main.post(() -> {
            if (!scanningEnabled() || !busy.compareAndSet(false, true)) return;
            // Captured before any network call so send() can confirm the PC context has not
            // changed in the meantime.
            ScanDestination sentDestination = destination;
            // Sound and overlay animation play only for camera captures, not typed codes.
            if (!"MANUAL".equals(format)) { captureSound(); overlay.capture(); }
            updateControls();
            String value = raw.trim();
            // pairFromQr now owns busy and releases it when its dialog or request ends.
            if (pairingMode) {
                pairFromQr(value);
                return;
            }
            // Rejects empty input, anything over 128 characters and any control character
            // 0x00–0x1f or 0x7f; (?s) lets .* span line breaks, so a newline anywhere is caught.
            if (connection == null || value.isEmpty()
                    || value.length() > 128 || value.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
                busy.set(false);
                showResult(t("Code scanné invalide."), RED);
                updateControls();
                return;
            }
            updateControls();
            showResult(t("Confirmation par la caisse…"), INK);
            final JSONObject activeConnection = connection;
            network.execute(() -> send(activeConnection, value, format, sentDestination));
        });
    }

    private void pairFromQr(String raw) {
        try {
            // Accepts only JSON of type aminavendeur_scan and version 1, with a pairing_code of
            // 32–100 letters, digits, _ or -, and it must pass PinnedClient.validate; any failure
            // lands in the catch below.
            if (raw.length() > 4096) throw new IllegalArgumentException();
            JSONObject qr = new JSONObject(raw);
            if (!"aminavendeur_scan".equals(qr.optString("type"))
                    || qr.optInt("version") != 1
                    || !qr.getString("pairing_code").matches("[A-Za-z0-9_-]{32,100}")) {
                throw new IllegalArgumentException();
            }
            PinnedClient.validate(qr);
            EditText name = new EditText(this);
            name.setSingleLine(true);
            // The phone name is prefilled from manufacturer and model and limited to 80
            // characters.
            name.setText(Build.MANUFACTURER + " " + Build.MODEL);
            name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(t("Associer une caisse"))
                    .setMessage(qr.optString("shop") + "\n" + qr.optString("register") + "\n"
                            + qr.getString("url") + "\n\n" + t("Nom de ce téléphone"))
                    .setView(name).setPositiveButton(t("Associer"), null)
                    .setNegativeButton(t("Annuler"), (value, action) -> {
                        // Cancelling by button or back press releases busy, since no request was
                        // sent.
                        busy.set(false); updateControls();
                    })
                    .setOnCancelListener(value -> { busy.set(false); updateControls(); })
                    .create();
            // The positive button's listener is replaced after showing, so an empty name shows an
            // error without closing the dialog.
            dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(clicked -> {
                    String deviceName = name.getText().toString().trim();
                    if (deviceName.isEmpty()) {
                        name.setError(t("Champ obligatoire"));
                        return;
                    }
                    dialog.dismiss();
                    updateControls();
                    showResult(t("Association…"), INK);
                    network.execute(() -> {
                        try {
                            // The confirmation uses a client built from the QR data, since no
                            // connection exists for the new register yet.
                            JSONObject response = new PinnedClient(qr, false).request(
                                    "POST", "/scan/pair/confirm", new JSONObject()
                                            .put("pairing_code", qr.getString("pairing_code"))
                                            .put("name", deviceName));
                            // Copies the response and adds url and pin from the QR to form the
                            // stored connection.
                            connection = new JSONObject(response.toString())
                                    .put("url", qr.getString("url"))
                                    .put("pin", qr.getString("pin"));
                            pending = null;
                            pairingMode = false;
                            // The language suggested by the QR is adopted only if it is one of the
                            // supported codes.
                            String languageCode = qr.optString("language", "fr");
                            if (java.util.Arrays.asList("fr", "en", "ar", "dyu", "mos").contains(languageCode)) {
                                language = languageCode;
                            }
                            // State is saved before the rebuild, so the new pairing survives even
                            // if the activity is no longer visible to run the UI task.
                            persist();
                            ui(() -> {
                                loadLanguage();
                                buildUi();
                                showResult(t("Téléphone associé. Ouvrez la caisse ou la saisie des ID sur le PC."),
                                        GREEN);
                            });
                        } catch (Exception failed) {
                            ui(() -> showResult(errorMessage(failed), RED));
                        } finally {
                            // busy stays set from the capture until the confirmation request ends,
                            // whatever its result.
                            busy.set(false);
                            ui(() -> updateControls());
                        }
                    });
                }));
            dialog.show();
        } catch (Exception invalid) {
            busy.set(false);
            updateControls();
            showResult(t("Scannez le QR code du menu AminaVendeur Scan."), RED);
        }
    }

    private void send(JSONObject activeConnection, String value, String format,
                      ScanDestination sentDestination) {
        try {
            PinnedClient client = client(activeConnection);
            // Fetches a fresh status; with no captured destination, or one that does not match, it
            // fails as scan_not_ready before anything is marked pending.
            ScanDestination current =
                    new ScanDestination(client.request("GET", "/scan/status", null));
            if (sentDestination == null || !sentDestination.matches(current)) {
                throw new PinnedClient.Failure("scan_not_ready",
                        "La destination du scan a changé. Scannez à nouveau.");
            }
            // The random id lets the receipt be polled by id, and context_id ties the event to the
            // destination it was scanned for.
            JSONObject event = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("code", value).put("format", format)
                    .put("context_id", sentDestination.context);
            // Marked and saved as pending before the POST, so a crash or lost response still
            // leaves the event unconfirmed rather than forgotten.
            pending = event;
            persist();
            JSONObject response;
            try {
                response = client.request("POST", "/scan/events", event);
            } catch (PinnedClient.Failure expected) {
                // These four server error codes clear pending; any other failure, such as a
                // network error, keeps the event pending so the cashier must check it.
                if (java.util.Arrays.asList("scan_not_ready", "invalid_scan",
                        "scan_limit", "scan_unauthorized").contains(expected.code)) {
                    pending = null;
                    persist();
                }
                throw expected;
            }
            awaitReceipt(client, event, response);
        } catch (Exception failed) {
            reportFailure(failed);
        } finally {
            // Released on every outcome, so the next scan is gated by pending and ready rather
            // than by busy.
            busy.set(false);
            ui(() -> updateControls());
        }
    }

    private void awaitReceipt(PinnedClient client, JSONObject event,
                              JSONObject receipt) throws Exception {
        // Polls every 300 ms for up to 15 seconds, about 50 polls plus request time, until the
        // state is complete.
        long end = SystemClock.elapsedRealtime() + 15_000;
        while (!"complete".equals(receipt.optString("state"))
                && SystemClock.elapsedRealtime() < end) {
            Thread.sleep(300);
            receipt = client.request("GET", "/scan/events/" + event.getString("id"), null);
        }
        // An incomplete or uncertain receipt leaves pending set and shows the unconfirmed message.
        if (!"complete".equals(receipt.optString("state")) ||
                receipt.optBoolean("uncertain")) {
            ui(() -> {
                showResult(t("Résultat non confirmé. Vérifiez la caisse avant de scanner à nouveau."),
                        AMBER);
                updateControls();
            });
            return;
        }
        boolean accepted = receipt.optBoolean("accepted");
        String message = receipt.optString("message");
        // Cleared and saved before the UI update, so a confirmed result no longer blocks scanning
        // even if the display task is dropped.
        pending = null;
        persist();
        ui(() -> {
            // The server message is passed through t(), so it is translated whenever the catalog
            // has that string.
            showResult((accepted ? t("Ajout confirmé par la caisse.") + "\n" : "")
                            + t(message),
                    accepted ? GREEN : RED);
            manual.setText("");
            // An accepted entry reads as code → message and a refused one as code → the translated
            // refusal; the oldest entries drop after 20.
            history.addFirst(event.optString("code") + " → "
                    + (accepted ? message : t("Refusé")));
            while (history.size() > 20) history.removeLast();
            overlay.confirmed(accepted);
            // Acceptance gives an ACK tone and a vibration; refusal gives a short NACK tone.
            if (accepted) beep(); else tone(ToneGenerator.TONE_PROP_NACK, 120);
            updateControls();
        });
    }

    private void recover() {
        // Rechecks the receipt of the pending event without resending it; it needs a pending
        // event, a saved register and no work in flight.
        if (pending == null || connection == null || !busy.compareAndSet(false, true)) return;
        JSONObject activeEvent = pending;
        JSONObject activeConnection = connection;
        updateControls();
        network.execute(() -> {
            try {
                PinnedClient client = client(activeConnection);
                JSONObject receipt = client.request("GET",
                        "/scan/events/" + activeEvent.getString("id"), null);
                awaitReceipt(client, activeEvent, receipt);
            } catch (Exception failed) {
                reportFailure(failed);
            } finally {
                busy.set(false);
                ui(() -> updateControls());
            }
        });
    }

    private void confirmChecked() {
        // After the cashier confirms, the pending event is discarded, never resent, and the camera
        // latch is cleared so scanning can resume.
        if (busy.get()) return;
        new AlertDialog.Builder(this)
                .setTitle(t("Vérifier la vente sur le PC"))
                .setMessage(t("Vérifiez si le produit a été ajouté. Aucun ancien scan ne sera renvoyé automatiquement."))
                .setNegativeButton(t("Annuler"), null)
                .setPositiveButton(t("J’ai vérifié la caisse"), (value, action) -> {
                    pending = null;
                    try { persist(); } catch (Exception ignored) { }
                    camera.clearLatch();
                    updateControls();
                    showResult(t("Vous pouvez scanner le prochain article."), INK);
                }).show();
    }

    private void reportFailure(Exception failed) {
        // ready is cleared so scanning pauses until the next successful poll; the message depends
        // on pending as read when the UI task runs.
        ready = false;
        ui(() -> {
            showResult(pending == null ? errorMessage(failed)
                            : t("Résultat non confirmé. Vérifiez la caisse avant de scanner à nouveau."),
                    pending == null ? RED : AMBER);
            updateControls();
        });
    }

    /**
     * A Failure carries a French source message that is translated here; SSL errors map to the
     * certificate message, and anything else to the unreachable-server message.
     */
    private String errorMessage(Exception failed) {
        if (failed instanceof PinnedClient.Failure) {
            return t(failed.getMessage());
        }
        if (failed instanceof SSLException) {
            return t("Certificat du serveur invalide. Refaites l’association depuis le PC.");
        }
        return t("Serveur local inaccessible. Vérifiez le réseau et le PC serveur.");
    }

    private void tone(int value, int duration) {
        try {
            // A new generator is made for each tone and released 100 ms after the tone should end;
            // runtime errors from the audio system are ignored so sound never stops the scan flow.
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_MUSIC, 75);
            generator.startTone(value, duration);
            main.postDelayed(generator::release, duration + 100);
        } catch (RuntimeException ignored) { }
    }

    private void captureSound() {
        tone(ToneGenerator.TONE_PROP_BEEP, 65);
    }

    private void beep() {
        tone(ToneGenerator.TONE_PROP_ACK, 100);
        try {
            // Vibrates for 80 ms, using VibrationEffect on API 26 and later and the older call
            // otherwise.
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(80);
                }
            }
        } catch (RuntimeException ignored) { }
    }
}

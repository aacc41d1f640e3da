/*
 * Shows a full-screen, read-only dialog for browsing shop data, fetched as JSON through a
 * Transport on an ExecutorService and drawn as cards. show builds the views and calls loadContext,
 * whose reply becomes the context. bind then builds the module buttons and the register picker
 * from that context, and load builds a query from the filters and renders the reply. Each request
 * takes a new generation number, and its UI callback applies the reply only if that number is
 * still current, so stale replies and replies after dismissal are dropped. Network calls run on
 * the executor, and view updates go back through ui to the UI thread.
 */
package com.zenrodor.aminavendeurscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the filter state (module, register, page, date range) in fields that query reads when a
 * request is built, so a filter change takes effect only through the next load.
 */
final class ReadOnlyBrowser {
    /**
     * Dark text colour shared by labels, buttons and the notice whenever it is not showing an
     * error.
     */
    private static final int INK = 0xFF203020;

    /**
     * Fetches a path with its query string and returns the parsed JSON reply; it is called on the
     * executor thread, and any exception it throws is shown through error.
     */
    interface Transport { JSONObject get(String path) throws Exception; }
    /**
     * Maps a French source text to the text to display; labels go through it, and so do server
     * failure messages.
     */
    interface Translator { String text(String key); }

    private final Activity activity;
    private final ExecutorService executor;
    private final Transport transport;
    private final Translator translator;
    private final Dialog dialog;

    /**
     * Date range for dated modules: the constructor moves from to the first day of the current
     * month, and until stays on today; both keep the time of day they were created with.
     */
    private final Calendar from = Calendar.getInstance();
    private final Calendar until = Calendar.getInstance();
    /**
     * Set once the dialog is dismissed; ui then drops every pending UI update.
     */
    private boolean closed;
    /**
     * Bumped by each request and by dismissal; a reply is applied only when the number it captured
     * still equals this, so only the newest request wins.
     */
    private int generation;
    /**
     * True while a list or context request is in flight; the pager buttons check it so clicks
     * cannot stack page changes.
     */
    private boolean loading;
    /**
     * Raised while bind rebuilds the panels, so the payment and document spinner listener does not
     * start a load.
     */
    private boolean binding;

    /**
     * Last context reply; it is null until the first one arrives or after one fails, and load does
     * nothing while it is null.
     */
    private JSONObject context;
    private LinearLayout modules;
    private LinearLayout scopePanel;
    private LinearLayout dateControls;
    private LinearLayout documentControls;
    private LinearLayout rows;
    private TextView datesLabel;
    private TextView notice;
    private TextView count;
    private Button previous;
    private Button next;
    private EditText search;
    private CheckBox allDates;
    private Spinner payments;
    private Spinner documents;

    /**
     * Current module key; bind replaces it with the first permitted one, or with an empty string
     * when none is permitted.
     */
    private String module = "sales";
    /**
     * Register id sent as register_id; when choosing is allowed, the empty id is paired with the
     * all-registers entry.
     */
    private String register = "";
    /**
     * One-based page number; every filter change resets it to 1.
     */
    private int page = 1;

    ReadOnlyBrowser(
        Activity activity,
        ExecutorService executor,
        Transport transport,
        Translator translator,
        Runnable closed
    ) {
        this.activity = activity;
        this.executor = executor;
        this.transport = transport;
        this.translator = translator;
        from.set(Calendar.DAY_OF_MONTH, 1);
        this.dialog = new Dialog(activity);
        // Dismissing marks the browser closed and bumps generation so in-flight replies are
        // dropped, then tells the owner through the closed callback (the parameter, not the
        // field).
        dialog.setOnDismissListener(ignored -> {
            this.closed = true;
            generation++;
            closed.run();
        });
    }

    private String t(String french) { return translator.text(french); }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.0, dp(12) gives
     * 24.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        final TextView item = new TextView(activity);
        item.setText(value);
        item.setTextSize(size);
        item.setTextColor(INK);
        item.setPadding(dp(4), dp(6), dp(4), dp(6));
        return item;
    }

    private Button button(String label, View.OnClickListener listener) {
        final Button item = new Button(activity);
        item.setText(t(label));
        item.setAllCaps(false);
        item.setTextColor(INK);
        item.setOnClickListener(listener);
        return item;
    }

    /**
     * Posts block to the UI thread and runs it only if the browser is open and the activity is
     * neither finishing nor destroyed, so late replies never touch dead views.
     */
    private void ui(Runnable block) {
        activity.runOnUiThread(() -> {
            if (!closed && !activity.isFinishing() && !activity.isDestroyed()) block.run();
        });
    }

    /**
     * Clears the list and shows a red notice: a PinnedClient.Failure shows its own message through
     * the translator, and any other exception shows a generic unreachable-server text. render sets
     * the colour back.
     */
    private void error(Exception exception) {
        rows.removeAllViews();
        notice.setText(t(exception instanceof PinnedClient.Failure
            ? exception.getMessage()
            : "Serveur local inaccessible. Réessayez."));
        notice.setTextColor(0xFFA32626);
    }

    /**
     * Builds a spinner over plain labels; positions follow the order of labels, which query and
     * bind rely on.
     */
    private Spinner spinner(List<String> labels) {
        final Spinner item = new Spinner(activity);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        item.setAdapter(adapter);
        return item;
    }

    /**
     * Builds the whole view tree, shows the dialog full screen and then requests the context; the
     * other methods use the views created here, so this must run first.
     */
    void show() {
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(10));
        root.setBackgroundColor(0xFFF5F7F3);

        final LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final TextView title = text(t("Consultation de la boutique"), 21);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button("Fermer", view -> dialog.dismiss()));
        root.addView(header);

        root.addView(text(t("Lecture uniquement · Autorisations de la caisse associée"), 12));

        final HorizontalScrollView moduleScroller = new HorizontalScrollView(activity);
        modules = new LinearLayout(activity);
        moduleScroller.addView(modules);
        root.addView(moduleScroller);

        scopePanel = new LinearLayout(activity);
        scopePanel.setOrientation(LinearLayout.VERTICAL);
        root.addView(scopePanel);

        dateControls = new LinearLayout(activity);
        datesLabel = text("", 12);
        dateControls.addView(datesLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        dateControls.addView(button("Du", view -> chooseDate(from)));
        dateControls.addView(button("Au", view -> chooseDate(until)));
        root.addView(dateControls);
        // Fills the date label now, since chooseDate refreshes it only after a pick.
        updateDates();

        allDates = new CheckBox(activity);
        allDates.setText(t("Toutes les dates (impayés)"));
        // Checked by default; it only has an effect in receivables, where it sends all_dates=true
        // and hides the date controls.
        allDates.setChecked(true);
        allDates.setTextColor(INK);
        allDates.setOnCheckedChangeListener((view, checked) -> {
            // Changes made before the first context arrives are ignored.
            if (context != null) {
                page = 1;
                load();
            }
        });
        root.addView(allDates);

        documentControls = new LinearLayout(activity);
        // Positions 0 to 2 map to all, paid and due in query, so this order must match that array.
        payments = spinner(Arrays.asList(
            t("Tous les paiements"), t("Tout payé"), t("Impayés")
        ));
        // Positions 0 to 2 map to all, stock_sale and manual_invoice in query, so this order must
        // match that array.
        documents = spinner(Arrays.asList(
            t("Tous les documents"), t("Ventes de stock"), t("Factures manuelles")
        ));
        documentControls.addView(payments, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        documentControls.addView(documents, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(documentControls);

        search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setHint(t("Rechercher un produit, une facture ou un client"));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Caps the search at 120 characters; query trims it and sends it as both search and
        // customer_search.
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                page = 1;
                load();
                return true;
            }
            return false;
        });
        root.addView(search);
        // Refreshes the context as well as the list, so changes to permissions or registers on the
        // server show up.
        root.addView(button("Rechercher / Actualiser", view -> {
            page = 1;
            loadContext();
        }));

        notice = text(t("Chargement…"), 13);
        root.addView(notice);
        count = text("", 12);
        root.addView(count);

        final ScrollView body = new ScrollView(activity);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        body.addView(rows);
        // Zero height with weight 1 lets the list take the space left between the filters and the
        // footer.
        root.addView(body, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1
        ));

        final LinearLayout footer = new LinearLayout(activity);
        previous = button("Précédent", view -> {
            // Ignores clicks while loading or on page 1; busy and render also disable the button
            // in those cases.
            if (!loading && page > 1) {
                page -= 1;
                load();
            }
        });
        next = button("Suivant", view -> {
            // Guarded only by loading; render enables this button only when the reply sets
            // has_more.
            if (!loading) {
                page += 1;
                load();
            }
        });
        footer.addView(previous, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        footer.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(footer);

        dialog.setContentView(root);
        dialog.show();
        dialog.getWindow().setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        dialog.getWindow().setStatusBarColor(0xFFFFFFFF);

        // Attached once the views exist, and guarded by binding and context, so selections before
        // the first context start no load.
        final AdapterView.OnItemSelectedListener reload = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!binding && context != null) {
                    page = 1;
                    load();
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        };
        payments.setOnItemSelectedListener(reload);
        documents.setOnItemSelectedListener(reload);
        loadContext();
    }

    /**
     * Opens a date picker on target, which is from or until itself, so a pick changes the shared
     * range in place; set keeps the time of day, and instant zeroes it later.
     */
    private void chooseDate(Calendar target) {
        new DatePickerDialog(activity, (view, year, month, day) -> {
            target.set(year, month, day);
            page = 1;
            updateDates();
            load();
        }, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void updateDates() {
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
        datesLabel.setText(format.format(from.getTime()) + " – " + format.format(until.getTime()));
    }

    /**
     * Turns the local calendar day of source into a UTC timestamp at local midnight; with
     * endExclusive it moves to the next midnight so the whole last day is included. Example: local
     * midnight in a UTC+1 zone is written as 23:00 of the previous day with a Z suffix.
     */
    private String instant(Calendar source, boolean endExclusive) {
        // Works on a clone so the shared from and until are not changed.
        final Calendar value = (Calendar) source.clone();
        value.set(Calendar.HOUR_OF_DAY, 0);
        value.set(Calendar.MINUTE, 0);
        value.set(Calendar.SECOND, 0);
        value.set(Calendar.MILLISECOND, 0);
        if (endExclusive) value.add(Calendar.DAY_OF_MONTH, 1);
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(value.getTime());
    }

    /**
     * Marks loading and sets the pager: previous follows page, while next stays disabled in both
     * states until render reads has_more, so after an error next stays off.
     */
    private void busy(boolean value) {
        loading = value;
        previous.setEnabled(!value && page > 1);
        next.setEnabled(false);
    }

    /**
     * Requests the permissions context; on success it stores it, rebuilds the panels with bind and
     * loads page 1. On failure it drops the context and the panels, so no module can be browsed
     * until a later refresh succeeds.
     */
    private void loadContext() {
        final int request = ++generation;
        busy(true);
        notice.setText(t("Chargement…"));
        rows.removeAllViews();
        executor.execute(() -> {
            try {
                final JSONObject value = transport.get("/scan/read/context");
                ui(() -> {
                    // A newer request or a dismissal since this call makes the reply obsolete.
                    if (request != generation) return;
                    context = value;
                    // bind must run before load because it picks the module and register that
                    // query reads.
                    bind();
                    page = 1;
                    load();
                });
            } catch (Exception exception) {
                ui(() -> {
                    if (request == generation) {
                        busy(false);
                        context = null;
                        modules.removeAllViews();
                        scopePanel.removeAllViews();
                        error(exception);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the module buttons and the register picker from the current context. A module
     * button appears only when capabilities holds true for its key, in the table's order; a
     * missing capabilities object gives no buttons.
     */
    private void bind() {
        binding = true;
        modules.removeAllViews();
        scopePanel.removeAllViews();

        final JSONObject capabilities = context.optJSONObject("capabilities");
        final List<String> available = new ArrayList<>();
        final String[][] modulesTable = {
            {"sales", "Factures"}, {"statistics", "Statistiques"},
            {"products", "Produits"}, {"receivables", "Impayés"},
            {"customers", "Clients"}
        };
        for (final String[] item : modulesTable) {
            if (capabilities == null || !capabilities.optBoolean(item[0])) continue;
            available.add(item[0]);
            // Each button captures its own key and reloads page 1 of that module.
            modules.addView(button(item[1], view -> {
                module = item[0];
                page = 1;
                load();
            }));
        }
        // Keeps the current module if it is still allowed, else falls back to the first allowed
        // one, or to an empty string, which load reports as no permitted consultation.
        if (!available.contains(module)) module = available.isEmpty() ? "" : available.get(0);

        final JSONObject registers = context.optJSONObject("register_filter");
        final JSONArray options = registers == null ? null : registers.optJSONArray("options");
        final boolean canChoose = registers != null && registers.optBoolean("can_choose");
        final List<String> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // When choosing is allowed, an extra entry with an empty id comes first, labelled as all
        // registers.
        if (canChoose) {
            ids.add("");
            names.add(t("Toutes les caisses"));
        }
        if (options != null) {
            for (int index = 0; index < options.length(); index += 1) {
                final JSONObject option = options.optJSONObject(index);
                if (option != null) {
                    // ids and names grow together, so one spinner position indexes both lists.
                    ids.add(option.optString("register_id"));
                    names.add(option.optString("name"));
                }
            }
        }
        // Without a choice, the register is forced to the register_id the server gives in
        // register_filter.
        if (!canChoose) register = registers == null ? "" : registers.optString("register_id", "");
        // An id outside the list falls back to the first entry; with choice and options A and B,
        // ids are "", A, B, so an unknown register becomes the all-registers entry.
        if (!ids.contains(register)) register = ids.isEmpty() ? "" : ids.get(0);
        if (!names.isEmpty()) {
            final Spinner registerSpinner = spinner(names);
            // register is in ids here, because a non-empty names list means ids is non-empty too,
            // so indexOf does not return -1.
            registerSpinner.setSelection(ids.indexOf(register));
            // Disabled when choosing is not allowed, so the fixed register is shown but cannot be
            // changed.
            registerSpinner.setEnabled(canChoose);
            scopePanel.addView(text(t("Caisse"), 12));
            scopePanel.addView(registerSpinner);
            registerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final String selected = ids.get(position);
                    // Comparing with the current register keeps the spinner's report of its
                    // initial selection from starting a second load.
                    if (!register.equals(selected)) {
                        register = selected;
                        page = 1;
                        load();
                    }
                }

                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
        binding = false;
    }

    /**
     * Builds the URL query from every filter in insertion order (LinkedHashMap), URL-encoding each
     * value in UTF-8 but not the keys; all filters are sent whatever the module. A non-null
     * documentId adds document_id for the detail request.
     */
    private String query(String documentId) throws Exception {
        final Map<String, String> values = new LinkedHashMap<>();
        values.put("from", instant(from, false));
        // until is sent as the next midnight, so the range covers whole local days.
        values.put("to", instant(until, true));
        values.put("page", Integer.toString(page));
        values.put("register_id", register);
        // True only in receivables with the box checked; everywhere else dates always apply.
        values.put("all_dates", Boolean.toString(
            module.equals("receivables") && allDates.isChecked()
        ));
        values.put("search", search.getText().toString().trim());
        values.put("customer_search", search.getText().toString().trim());
        values.put("bucket", "day");
        // Current offset of the device zone in minutes, daylight saving included; UTC+1 gives
        // 3600000 / 60000 = 60.
        values.put("offset_minutes", Integer.toString(
            TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
        ));
        values.put("payment_status", new String[]{"all", "paid", "due"}[payments.getSelectedItemPosition()]);
        values.put("document_type", new String[]{"all", "stock_sale", "manual_invoice"}[
            documents.getSelectedItemPosition()
        ]);
        if (documentId != null) values.put("document_id", documentId);

        final StringBuilder builder = new StringBuilder();
        for (final Map.Entry<String, String> item : values.entrySet()) {
            // Separators go only between pairs, so there is no leading or trailing '&'.
            if (builder.length() > 0) builder.append('&');
            builder.append(item.getKey()).append('=')
                .append(URLEncoder.encode(item.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * Fetches one page of the current module: it sets which filters are visible, checks the range,
     * builds the path, and renders the reply if it is still the newest request.
     */
    private void load() {
        // Without a context there are no permissions yet. A pending context reply loads with the
        // filters as they stand then, so it must not be dropped by a new number.
        if (context == null) return;
        final int request = ++generation;
        // The all-dates box shows only in receivables; dates hide for products, customers and
        // receivables showing all dates; payment and document filters show only in sales and
        // receivables.
        allDates.setVisibility(module.equals("receivables") ? View.VISIBLE : View.GONE);
        dateControls.setVisibility(!module.equals("products") && !module.equals("customers")
            && !(module.equals("receivables") && allDates.isChecked())
            ? View.VISIBLE : View.GONE);
        documentControls.setVisibility(module.equals("sales") || module.equals("receivables")
            ? View.VISIBLE : View.GONE);

        // No permitted module: nothing is requested and the pager is switched off.
        if (module.isEmpty()) {
            busy(false);
            notice.setText(t("Aucune consultation autorisée. Contactez la caisse principale."));
            return;
        }

        final String path;
        try {
            // from.after(until) compares full instants, time of day included; an inverted range or
            // a failure in query both end here with the valid-period notice and no request.
            if (from.after(until)) throw new IllegalArgumentException();
            path = "/scan/read/" + module + "?" + query(null);
        } catch (Exception exception) {
            notice.setText(t("Choisissez une période valide."));
            busy(false);
            return;
        }

        // Captures the module now so render formats the reply for the module it was requested for,
        // even if the user switches before it arrives.
        final String loaded = module;
        busy(true);
        rows.removeAllViews();
        count.setText("");
        notice.setText(t("Chargement…"));
        executor.execute(() -> {
            try {
                final JSONObject value = transport.get(path);
                ui(() -> {
                    // Stale replies are dropped without calling busy, since the newer request owns
                    // the pager state.
                    if (request == generation) {
                        busy(false);
                        render(loaded, value);
                    }
                });
            } catch (Exception exception) {
                ui(() -> {
                    if (request == generation) {
                        busy(false);
                        error(exception);
                    }
                });
            }
        });
    }

    /**
     * Formats whole FCFA amounts with French digit grouping, e.g. 1234567 becomes 1 234 567 FCFA
     * with the locale's grouping space.
     */
    private String money(long fcfa) {
        return NumberFormat.getIntegerInstance(Locale.FRANCE).format(fcfa) + " FCFA";
    }

    /**
     * Turns thousandths into a decimal with a comma: 1500 gives 1.500, stripped to 1.5 and shown
     * as 1,5; 20000 strips to 2E+1, but toPlainString prints 20.
     */
    private String units(long milli) {
        return BigDecimal.valueOf(milli, 3)
            .stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /**
     * Reads the first 19 characters as a UTC timestamp and shows it in the device zone and locale
     * as day/month/year hours:minutes; a shorter or unparseable value is returned unchanged.
     */
    private String date(String value) {
        try {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(
                format.parse(value.substring(0, 19))
            );
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Adds a rounded white card with a bold title to the list, 10 dp apart, and returns it so
     * callers can attach a click handler; an empty body adds no second line.
     */
    private LinearLayout card(String title, String body) {
        final LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(12), dp(8), dp(12), dp(8));
        final GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), 0xFFDCE5D8);
        item.setBackground(background);
        final TextView main = text(title, 16);
        main.setTypeface(null, Typeface.BOLD);
        item.addView(main);
        if (!body.isEmpty()) item.addView(text(body, 14));
        final LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        margins.bottomMargin = dp(10);
        rows.addView(item, margins);
        return item;
    }

    /**
     * Shows one field as a card; a missing key reads as 0 through optLong, and amount chooses the
     * money format.
     */
    private void metric(JSONObject source, String key, String label, boolean amount) {
        card(t(label), amount ? money(source.optLong(key)) : Long.toString(source.optLong(key)));
    }

    /**
     * Fills the list from a reply already checked as current, with loaded choosing the layout:
     * statistics become metric cards and product cards, and every other module becomes one card
     * per entry in items.
     */
    private void render(String loaded, JSONObject value) {
        notice.setTextColor(INK);
        notice.setText(t(loaded.equals("products")
            ? "Catalogue partagé de la boutique · Lecture uniquement"
            : "Lecture uniquement · Données consolidées du serveur local"));
        // The pager is restored here from page and has_more, since busy left next disabled.
        previous.setEnabled(page > 1);
        next.setEnabled(value.optBoolean("has_more"));
        count.setText(t("Page") + " " + page);

        if (loaded.equals("statistics")) {
            // Statistics are one summary, so both pager buttons are off.
            previous.setEnabled(false);
            next.setEnabled(false);
            JSONObject summary = value.optJSONObject("summary");
            // A missing summary still yields its seven cards, each at 0.
            if (summary == null) summary = new JSONObject();
            metric(summary, "sale_count", "Ventes", false);
            metric(summary, "sales_xof", "Montant des ventes", true);
            metric(summary, "invoices_xof", "Factures manuelles", true);
            metric(summary, "collected_xof", "Encaissements", true);
            metric(summary, "sale_due_xof", "Impayés des ventes", true);
            metric(summary, "invoice_due_xof", "Impayés des factures", true);
            metric(summary, "known_margin_xof", "Bénéfice brut", true);
            final JSONObject additions = value.optJSONObject("additions");
            if (additions != null) metric(additions, "added_count", "Produits ajoutés", false);
            final JSONObject movements = value.optJSONObject("movements");
            if (movements != null) {
                card(t("Entrées de stock"), units(movements.optLong("incoming_milli")));
                card(t("Sorties de stock"), units(movements.optLong("outgoing_milli")));
            }
            final JSONArray topProducts = value.optJSONArray("top_products");
            if (topProducts != null) {
                for (int index = 0; index < topProducts.length(); index += 1) {
                    final JSONObject item = topProducts.optJSONObject(index);
                    if (item == null) continue;
                    card(
                        t("Produit vendu") + " · " + item.optString("name"),
                        units(item.optLong("quantity_milli")) + " · "
                            + money(item.optLong("sales_xof"))
                    );
                }
            }
            final JSONArray recentProducts = value.optJSONArray("recent_products");
            if (recentProducts != null) {
                for (int index = 0; index < recentProducts.length(); index += 1) {
                    final JSONObject item = recentProducts.optJSONObject(index);
                    if (item == null) continue;
                    // deleted and inactive get their own labels; any other value, including a
                    // missing one, shows as active.
                    final String state = item.optString("product_state").equals("deleted")
                        ? "Supprimé"
                        : item.optString("product_state").equals("inactive") ? "Inactif" : "Actif";
                    card(
                        t("Produit ajouté") + " · " + item.optString("name"),
                        item.optString("sku") + " · " + date(item.optString("added_at")) + " · " + t(state)
                    );
                }
            }
            return;
        }

        final JSONArray items = value.optJSONArray("items");
        // A missing or empty items array shows a single placeholder card.
        if (items == null || items.length() == 0) {
            card(t("Aucune donnée pour cette sélection."), "");
            return;
        }
        for (int index = 0; index < items.length(); index += 1) {
            final JSONObject item = items.optJSONObject(index);
            // Entries that are not objects are skipped without a card.
            if (item == null) continue;
            if (loaded.equals("products")) {
                card(item.optString("name"),
                    item.optString("sku") + "\n" + t("Disponible") + " : "
                        + units(item.optLong("available_milli")) + "\n"
                        + t("Physique") + " : " + units(item.optLong("physical_milli"))
                        + " · " + t("Réservé") + " : "
                        + units(item.optLong("reserved_milli")) + "\n"
                        + money(item.optLong("unit_price_xof")));
            } else if (loaded.equals("customers")) {
                card(item.optString("name"),
                    item.optString("phone") + "\n" + item.optLong("purchase_count") + " "
                        + t("achat(s)") + " · " + money(item.optLong("total_xof")) + "\n"
                        + t("Impayés") + " : " + money(item.optLong("due_xof")));
            } else {
                // Sales and receivables share this document layout.
                final LinearLayout documentCard = card(
                    item.optString("receipt_number") + " · " + item.optString("register_name"),
                    item.optString("customer_name") + "\n" + date(item.optString("occurred_at"))
                        + "\n" + money(item.optLong("total_xof")) + " · "
                        + t("Reste à payer") + " : "
                        + money(item.optLong("balance_due_xof"))
                );
                // Tapping a document card opens its detail by the item's id.
                documentCard.setOnClickListener(view -> openDocument(item.optString("id")));
            }
        }
    }

    /**
     * Fetches one document with the same filters plus document_id and shows its lines and totals
     * in an alert dialog. It takes a new generation number, so it supersedes any pending list
     * reply, but it does not call busy.
     */
    private void openDocument(String id) {
        final int request = ++generation;
        final String path;
        try {
            path = "/scan/read/" + module + "?" + query(id);
        } catch (Exception exception) {
            // If the query cannot be built, nothing is requested and no notice is shown.
            return;
        }
        notice.setText(t("Chargement…"));
        executor.execute(() -> {
            try {
                // getJSONObject throws when the reply has no document object, so that case goes
                // through error and clears the list.
                final JSONObject value = transport.get(path).getJSONObject("document");
                ui(() -> {
                    // A newer request or a dismissal drops this detail.
                    if (request != generation) return;
                    notice.setText(t("Lecture uniquement"));
                    final ScrollView body = new ScrollView(activity);
                    final LinearLayout content = new LinearLayout(activity);
                    content.setOrientation(LinearLayout.VERTICAL);
                    content.setPadding(dp(16), dp(8), dp(16), dp(8));
                    body.addView(content);
                    content.addView(text(
                        value.optString("customer_name") + " · " + value.optString("customer_phone"),
                        16
                    ));
                    final JSONArray lines = value.optJSONArray("lines");
                    if (lines != null) {
                        for (int index = 0; index < lines.length(); index += 1) {
                            final JSONObject line = lines.optJSONObject(index);
                            if (line == null) continue;
                            content.addView(text(
                                line.optString("name", line.optString("sku")) + "\n"
                                    + units(line.optLong("quantity_milli")) + " × "
                                    + money(line.optLong("unit_price_xof")) + " = "
                                    + money(line.optLong("total_xof")),
                                14
                            ));
                        }
                    }
                    content.addView(text(
                        t("Total") + " : " + money(value.optLong("total_xof")) + "\n"
                            + t("Montant payé") + " : "
                            + money(value.optLong("paid_xof")) + "\n"
                            + t("Reste à payer") + " : "
                            + money(value.optLong("balance_due_xof")),
                        17
                    ));
                    // Closing this alert returns to the list, which openDocument leaves in place.
                    new AlertDialog.Builder(activity)
                        .setTitle(value.optString("receipt_number"))
                        .setView(body)
                        .setPositiveButton(t("Fermer"), null)
                        .show();
                });
            } catch (Exception exception) {
                ui(() -> {
                    // error clears the list as well as reporting the failure.
                    if (request == generation) error(exception);
                });
            }
        });
    }
}

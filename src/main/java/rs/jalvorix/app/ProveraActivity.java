package rs.jalvorix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Pomoćnik "Provera po PFR broju": otvara proveru računa na stranici Poreske uprave
 * u ugrađenom pregledniku. popuni.js upisuje podatke iz jalvorix://provera linka,
 * trazi.js traži pronađeni račun, a pronađeni URL se kopira i vraća u JalvoRix.
 */
public class ProveraActivity extends Activity {
    /**
     * Also used as a prefix test in onPageFinished to decide when the first fill happens.
     */
    private static final String VERIFY_URL = "https://suf.purs.gov.rs/verify";
    /**
     * Pages on this exact host load inside the WebView; onPageFinished matches it as a substring.
     */
    private static final String SUF_HOST = "suf.purs.gov.rs";
    /**
     * Yields true only when the page still shows the InvoiceNumberSe field and its HTML contains
     * none of the result markers. onPageFinished takes that to mean the submission was rejected.
     */
    private static final String REJECTED_JS =
            "(function(){var f=document.querySelector('[name=\"InvoiceNumberSe\"]');"
                    + "return !!f&&!/vl=|Журнал|Žurnal/i.test(document.body.innerHTML);})()";

    /**
     * Main-looper handler that drives the readiness polling; onDestroy clears it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    private TextView bar;
    /**
     * A JSON object literal that is spliced in as the argument of the popuni.js call; it falls
     * back to "{}" if building fails.
     */
    private String fillData;
    /**
     * Becomes true once popuni.js has been injected for the current request; every later load is
     * then treated as a result page.
     */
    private boolean filled;
    /**
     * Counts the polls in the current waitReady run; polling stops at 60.
     */
    private int readyChecks;
    /**
     * Set by found(). Once set, polling stops, refilling stops and any further found calls are
     * ignored.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle state) {
        // setDataDirectorySuffix only works before the first WebView in the process is created, so
        // it runs before super.onCreate and start. The exception it throws when called too late is
        // swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try { WebView.setDataDirectorySuffix("provera"); } catch (Exception ignored) {}
        }
        super.onCreate(state);
        start(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the new link.
        setIntent(intent);
        start(intent);
    }

    /**
     * Converts dp to pixels for the current density; for example, dp(16) at density 2.0 gives 32.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void start(Intent intent) {
        // A link that arrives through onNewIntent replaces the shown WebView; the old one is
        // destroyed once the new screen has taken its place.
        WebView old = web;
        Uri uri = intent == null ? null : intent.getData();
        // Only the jalvorix scheme with the provera host opens the verifier; a missing link or
        // any other link shows the info screen.
        if (uri != null && "jalvorix".equals(uri.getScheme())
                && "provera".equals(uri.getHost())) {
            try {
                JSONObject data = new JSONObject();
                // The query keys n, c, t, a and v map to the JSON names; value() turns a missing
                // parameter into an empty string.
                data.put("number", value(uri, "n"));
                data.put("counter", value(uri, "c"));
                data.put("type", value(uri, "t"));
                data.put("total", value(uri, "a"));
                data.put("time", value(uri, "v"));
                fillData = data.toString();
            } catch (Exception e) { fillData = "{}"; }
            // Isti ekran može dobiti novi zapis preko onNewIntent, zato svaki novi
            // zapis dobija sveže stanje.
            filled = false;
            finished = false;
            showVerify();
        } else {
            showInfo();
        }
        if (old != null) {
            old.removeJavascriptInterface("JalvoRixProvera");
            old.destroy();
        }
    }

    private static String value(Uri uri, String key) {
        String v = uri.getQueryParameter(key);
        return v == null ? "" : v;
    }

    private TextView makeBar(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setBackgroundColor(Color.parseColor("#1F4E79"));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        t.setPadding(dp(16), dp(12), dp(16), dp(12));
        return t;
    }

    private void showInfo() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(Color.WHITE);
        c.addView(makeBar("JalvoRix Provera"));
        TextView info = new TextView(this);
        info.setText("Ovaj pomoćnik koristi JalvoRix kad račun tražite po PFR broju: "
                + "otvara proveru računa na stranici Poreske uprave sa već upisanim podacima, "
                + "a pronađeni račun vraća u JalvoRix.\n\nU JalvoRix-u izaberite "
                + "„Po PFR broju“, fotografišite dno računa i dodirnite „Pronađi račun“.");
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        info.setTextColor(Color.parseColor("#222222"));
        info.setPadding(dp(20), dp(20), dp(20), dp(12));
        c.addView(info);
        Button app = new Button(this);
        app.setText("Otvori JalvoRix");
        app.setOnClickListener(v -> openApp(null));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        c.addView(app, lp);
        setContentView(c);
        // Clearing web makes back presses and the ready poll ignore a WebView that is no longer
        // shown.
        web = null;
    }

    private void showVerify() {
        // Traka iznad preglednika nosi statusne poruke.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(Color.parseColor("#1F4E79"));
        // On API 30 and later, the layout is padded by the system bars and the keyboard so the bar
        // and the page are not drawn under them. Older versions get no padding.
        c.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });

        bar = makeBar("Otvaram proveru računa…");
        c.addView(bar);
        web = new WebView(this);
        // Height 0 with weight 1 makes the WebView fill all the space below the status bar.
        c.addView(web, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(c);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, true);

        // Exposes Bridge to page scripts as window.JalvoRixProvera, so injected scripts can
        // report a found URL.
        web.addJavascriptInterface(new Bridge(), "JalvoRixProvera");
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                // The alert text is also copied to the status bar. Both the button and cancelling
                // confirm the JsResult, which releases the page script waiting on the alert.
                bar.setText(message);
                new AlertDialog.Builder(ProveraActivity.this)
                        .setMessage(message)
                        .setPositiveButton("U redu", (d, which) -> result.confirm())
                        .setOnCancelListener(d -> result.confirm())
                        .show();
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                String url = u.toString();
                // Matches http or https, an optional sandbox. subdomain, the /v path (with or
                // without a trailing slash) and a vl query. Such a link is the found receipt, so
                // it is handed to found() instead of being loaded.
                if (url.matches("https?://(?:sandbox\\.)?suf\\.purs\\.gov\\.rs/v/?\\?vl=.*")) {
                    found(url);
                    return true; // pronađeni račun se ne otvara u pregledniku
                }
                String host = u.getHost();
                // Only the verification host and the two listed script hosts stay in the WebView;
                // any other host goes to an external app through ACTION_VIEW.
                if (host != null && (host.equals(SUF_HOST) || host.equals("www.google.com")
                        || host.equals("www.gstatic.com"))) return false;
                // Ostali hostovi se otvaraju u sistemskom pregledniku.
                startActivity(new Intent(Intent.ACTION_VIEW, u));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Pages outside the verification host are ignored entirely.
                if (url == null || !url.contains(SUF_HOST)) return;
                // This is the first verify-page load of the request: fill the form once and start
                // waiting for the page to become ready.
                if (!filled && url.startsWith(VERIFY_URL)) {
                    filled = true;
                    view.evaluateJavascript(
                            "(" + asset("popuni.js") + ")(" + fillData + ")", null);
                    waitReady("Podaci su upisani. Sačekajte da se stranica Poreske pripremi…");
                } else if (filled) {
                    bar.setText("Tražim račun na stranici…");
                    view.evaluateJavascript(REJECTED_JS, raw -> {
                        // The callback receives the JSON-encoded result, so a boolean true arrives
                        // as the string "true".
                        if (finished || !"true".equals(raw)) return;
                        // Stranica je odbila upit: podaci se upisuju ponovo.
                        view.evaluateJavascript(
                                "(" + asset("popuni.js") + ")(" + fillData + ")", null);
                        waitReady("Poreska uprava nije prihvatila proveru (to ne zavisi od "
                                + "JalvoRix-a; dešava se i kad se podaci unesu ručno). Podaci "
                                + "su ponovo upisani — kad stranica bude spremna, dodirnite "
                                + "„Пошаљи“ ponovo ili pokušajte kasnije.");
                    });
                }
                // Runs on every page of the host, including the first one. The two assets are
                // joined into one script so they run in a single evaluation, with jsQR.js first.
                view.evaluateJavascript(asset("jsQR.js") + "\n;" + asset("trazi.js"), null);
            }
        });
        web.loadUrl(VERIFY_URL);
    }

    private void waitReady(String status) {
        // Resets the counter and drops any pending run, so only one polling chain exists at a
        // time.
        readyChecks = 0;
        if (bar != null) bar.setText(status);
        main.removeCallbacks(ready);
        main.postDelayed(ready, 700);
    }

    /**
     * Checks for a truthy _recaptchaToken every 700 ms. The first check runs 700 ms after
     * waitReady, and a missing token re-posts while the incremented count stays below 60. That
     * gives 60 checks, about 42 s, after which polling stops and the previous status text stays.
     */
    private final Runnable ready = new Runnable() {
        @Override public void run() {
            if (finished || web == null) return;
            web.evaluateJavascript(
                    "typeof _recaptchaToken!=='undefined'&&!!_recaptchaToken", raw -> {
                if (finished || bar == null) return;
                if ("true".equals(raw)) {
                    bar.setText("Spremno. Uporedite podatke sa računom i dodirnite "
                            + "„Пошаљи“.");
                } else if (++readyChecks < 60) {
                    main.postDelayed(ready, 700);
                }
            });
        }
    };

    /**
     * Reads the whole asset in 16 KB chunks and decodes it as UTF-8; any failure returns an empty
     * string.
     */
    private String asset(String name) {
        try (InputStream in = getAssets().open(name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) { return ""; }
    }

    private class Bridge {
        @JavascriptInterface
        public void found(String url) {
            // JavaScript interface calls arrive on a WebView background thread, so the work moves
            // to the UI thread.
            runOnUiThread(() -> ProveraActivity.this.found(url));
        }
    }

    private void found(String url) {
        // Only the first URL of a request is handled; null is ignored.
        if (finished || url == null) return;
        finished = true;
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // A clipboard failure is ignored so that the handoff to the app still happens.
            cm.setPrimaryClip(ClipData.newPlainText("Fiskalni račun", url));
        } catch (Exception ignored) {}
        if (bar != null) bar.setText("Račun je pronađen. Vraćam u JalvoRix…");
        openApp(url);
        finish();
    }

    private void openApp(String verifyUrl) {
        String app = "https://racuni.example/app/";
        if (verifyUrl != null) {
            // The found URL is attached URL-encoded as racun; if encoding throws, the base address
            // opens without it.
            try { app += "?racun=" + URLEncoder.encode(verifyUrl, "UTF-8"); }
            catch (Exception ignored) {}
        }
        // The explicit component sends the URI to MainActivity instead of a browser.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(app), this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the screen only when there is
        // nothing left.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pending ready polls are removed so they cannot reach a destroyed WebView.
        main.removeCallbacksAndMessages(null);
        if (web != null) {
            web.removeJavascriptInterface("JalvoRixProvera");
            web.destroy();
        }
        super.onDestroy();
    }
}

/*
 * The app's start: a full-screen WebView of the JalvoRix web app. The page drives the scanner
 * (SkenerActivity), the reading of a receipt photo (Citac.read) and the helper's links through the
 * JalvoRix bridge, and hears back through its jalvorixScanned, jalvorixScanClosed and jalvorixRead
 * callbacks, each called only when the page defines it. As in SkenerActivity, the live instance is
 * reached through a weak reference, and the static calls switch to its UI thread.
 */
package rs.jalvorix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Opened when the intent brings no link of the web app; ProveraActivity.openApp sends the
     * same address, with ?racun= when a receipt was found.
     */
    private static final String APP_URL = "https://racuni.example/app/";
    /**
     * Pages on this host stay in the WebView; every other link goes out through ACTION_VIEW.
     */
    private static final String APP_HOST = "racuni.example";
    private static final int REQ_PICTURE = 32;
    /**
     * Weak, like SkenerActivity's, so that a destroyed screen is not kept in memory. It is
     * replaced in onCreate and cleared in onDestroy.
     */
    private static WeakReference<MainActivity> current = new WeakReference<>(null);

    private WebView web;

    /** Hands a scanned code to the page as jalvorixScanned(code). */
    static void scanned(String code) {
        call("jalvorixScanned", JSONObject.quote(code));
    }

    /** Tells the page that the scanner has closed, as jalvorixScanClosed(). */
    static void scanClosed() {
        call("jalvorixScanClosed", "");
    }

    private static void call(String function, String argument) {
        MainActivity instance = current.get();
        // Callers may be on any thread. With no live screen the call does nothing.
        if (instance != null) instance.runOnUiThread(() -> instance.callPage(function, argument));
    }

    /**
     * Calls a page callback with an argument that is already a JavaScript literal; the typeof test
     * skips pages that do not define it.
     */
    private void callPage(String function, String argument) {
        if (web == null) return;
        web.evaluateJavascript("if(typeof " + function + "==='function')" + function + "(" + argument + ")", null);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        current = new WeakReference<>(this);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Exposes Bridge to the web app as window.JalvoRix.
        web.addJavascriptInterface(new Bridge(), "JalvoRix");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (APP_HOST.equals(u.getHost())) return false;
                // Other links, jalvorix://provera above all, open in the app that takes them.
                startActivity(new Intent(Intent.ACTION_VIEW, u));
                return true;
            }
        });
        // The WebView fills the whole screen.
        setContentView(web);
        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // singleTask: a found receipt reaches the running screen here.
        setIntent(intent);
        load(intent);
    }

    private void load(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // Only an https link of the web app is loaded as it is; anything else opens the start page.
        boolean app = uri != null && "https".equals(uri.getScheme()) && APP_HOST.equals(uri.getHost());
        web.loadUrl(app ? uri.toString() : APP_URL);
    }

    /** The camera app writes its picture here, in the cache folder that @xml/fajlovi names. */
    private File photo() {
        return new File(new File(getCacheDir(), "slike"), "racun.jpg");
    }

    /**
     * Offers picking a picture or, through EXTRA_INITIAL_INTENTS, taking one with the camera app.
     * An old photo is deleted first so that it cannot be read again.
     */
    private void choosePicture() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(pick, "Fotografija računa");
        File photo = photo();
        photo.getParentFile().mkdirs();
        photo.delete();
        Uri output = FileProvider.getUriForFile(this, "rs.jalvorix.app.fajlovi", photo);
        Intent take = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {take});
        startActivityForResult(chooser, REQ_PICTURE);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQ_PICTURE) return;
        Bitmap bitmap = null;
        if (result == RESULT_OK) {
            // A picked picture comes as the result's data; the camera app leaves its photo in the
            // file and often no data at all.
            Uri picked = data == null || data.getData() == null ? Uri.fromFile(photo()) : data.getData();
            try (InputStream in = getContentResolver().openInputStream(picked);
                 InputStream exif = getContentResolver().openInputStream(picked)) {
                bitmap = BitmapFactory.decodeStream(in);
                // Camera apps store a photo as the sensor saw it and tell in EXIF how to turn it;
                // it is turned upright so that the receipt's lines run across the picture.
                int orientation = new ExifInterface(exif).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                if (bitmap != null && degrees != 0) {
                    Matrix turn = new Matrix();
                    turn.postRotate(degrees);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
                }
            } catch (Exception ignored) {}
        }
        // A cancelled or unreadable pick still answers the page, with null.
        if (bitmap == null) callPage("jalvorixRead", "null");
        else Citac.read(bitmap, json -> callPage("jalvorixRead", JSONObject.quote(json)));
    }

    private class Bridge {
        @JavascriptInterface
        public void scan(String title) {
            startActivity(new Intent(MainActivity.this, SkenerActivity.class)
                    .putExtra(SkenerActivity.EXTRA_TITLE, title));
        }

        @JavascriptInterface
        public void result(String summary, String details, boolean valid) {
            SkenerActivity.result(summary, details, valid);
        }

        @JavascriptInterface
        public void show(String text, boolean error) {
            SkenerActivity.show(text, error);
        }

        @JavascriptInterface
        public void close() {
            SkenerActivity.close();
        }

        @JavascriptInterface
        public boolean isOpen() {
            return SkenerActivity.isOpen();
        }

        @JavascriptInterface
        public void read() {
            // JavaScript interface calls arrive on a WebView background thread.
            runOnUiThread(MainActivity.this::choosePicture);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first, like ProveraActivity.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (current.get() == this) current = new WeakReference<>(null);
        web.removeJavascriptInterface("JalvoRix");
        web.destroy();
        // Late callbacks, such as a photo still being read, find no WebView and do nothing.
        web = null;
        super.onDestroy();
    }
}

/*
 * Drives MainActivity under Robolectric as its web page would. Each test calls the JalvoRix bridge
 * through Pomocnik, then checks what the activity started, what the scanner shows and which
 * scripts reached the WebView. ScriptWebView records every evaluated script, so lastScript and
 * page together check the exact text of MainActivity's callbacks. The scanner is the real
 * SkenerActivity, started from the intent that the bridge's scan sends. Frames reach its private
 * analyze by reflection, and receipts are drawn with Pomocnik.receipt, which needs native
 * graphics.
 */
package rs.jalvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScriptWebView.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @Before
    public void launch() throws Exception {
        // Each test starts from the launcher intent, which carries no data, so the web app's start
        // address is loaded.
        main = Pomocnik.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private WebView web() {
        return Pomocnik.web(main.get().getWindow().getDecorView());
    }

    /** Calls the page's bridge as the web app would. */
    private Object bridge(String method, Object... args) throws Exception {
        return Pomocnik.call(shadowOf(web()).getJavascriptInterface("JalvoRix"), method, args);
    }

    /**
     * Rebuilds the guard that MainActivity.callPage puts around a callback: for
     * "jalvorixRead(null)" the name before the first parenthesis gives "if(typeof
     * jalvorixRead==='function')jalvorixRead(null)".
     */
    private String page(String call) {
        return "if(typeof " + call.substring(0, call.indexOf('(')) + "==='function')" + call;
    }

    private String lastScript() {
        ArrayList<String> scripts = new ArrayList<>(Pomocnik.scripts(main.get()));
        // Null when nothing has been evaluated yet; the read test's wait checks for that.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    private ActivityController<SkenerActivity> scanner(String title) throws Exception {
        bridge("scan", title);
        // The intent that the bridge's scan put on the shadow's started list is resolved through
        // the manifest and started, as the system would.
        return Pomocnik.start(shadowOf(main.get()).getNextStartedActivity());
    }

    /** Hands the scanner's analyzer a frame showing these codes and waits for its decode. */
    private static void analyze(SkenerActivity skener, String... codes) throws Exception {
        Bitmap frame = Pomocnik.receipt("", codes);
        // Every ImageInfo method answers 0.
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(),
                new Class<?>[] {ImageInfo.class}, (p, m, a) -> 0);
        // Only toBitmap and getImageInfo answer; every other ImageProxy method gives null.
        ImageProxy image = (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(),
                new Class<?>[] {ImageProxy.class},
                (p, m, a) -> m.getName().equals("toBitmap") ? frame : m.getName().equals("getImageInfo") ? info : null);
        // analyze is private, so it is reached by reflection, with the proxy as its frame.
        Method analyze = SkenerActivity.class.getDeclaredMethod("analyze", ImageProxy.class);
        analyze.setAccessible(true);
        analyze.invoke(skener, image);
        Field busy = SkenerActivity.class.getDeclaredField("busy");
        busy.setAccessible(true);
        // The lambda gives null while busy reads true, so Pomocnik.await keeps idling the main
        // looper, up to 3000 rounds of 10 ms, until the decode is done.
        Pomocnik.await(() -> {
            try { return busy.getBoolean(skener) ? null : true; } catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
    }

    private static boolean shown(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Finding the text is not enough: the first matching view must also be shown, with every
        // parent visible.
        return !views.isEmpty() && views.get(0).isShown();
    }

    @Test
    public void launcherLoadsTheWebAppAndProveraLinksLeaveForProveraActivity() throws Exception {
        assertEquals("https://racuni.example/app/", shadowOf(web()).getLastLoadedUrl());
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // A link on the app's own host stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web(), Pomocnik.request("https://racuni.example/app/racuni")));
        assertTrue(client.shouldOverrideUrlLoading(web(), Pomocnik.request("jalvorix://provera?n=AB12CD34-AB12CD34-42")));
        Intent view = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ProveraActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
    }

    @Test
    public void theReceiptFoundByProveraActivityIsLoaded() throws Exception {
        Activity provera = Pomocnik.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jalvorix://provera?n=AB12"))).get();
        // Calls ProveraActivity's own bridge, as its page does when it finds the receipt; the
        // intent it then starts is the way back to MainActivity.
        Pomocnik.call(shadowOf(Pomocnik.web(provera.getWindow().getDecorView())).getJavascriptInterface("JalvoRixProvera"),
                "found", Pomocnik.SUF);
        Intent back = shadowOf(provera).getNextStartedActivity();
        // Only the query value is encoded, so the address stays an https link of the app host,
        // which load takes as it is.
        String expected = "https://racuni.example/app/?racun=" + URLEncoder.encode(Pomocnik.SUF, "UTF-8");
        // Delivered to the running screen, the intent goes through onNewIntent.
        main.newIntent(back);
        assertEquals(expected, shadowOf(web()).getLastLoadedUrl());
        // A new MainActivity started with the same intent takes the onCreate path, which must load
        // the same address.
        MainActivity fresh = Pomocnik.<MainActivity>start(back).get();
        assertEquals(expected, shadowOf(Pomocnik.web(fresh.getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void scanOpensTheScannerWithItsTitleAndTheCodeInViewReachesThePage() throws Exception {
        SkenerActivity skener = scanner("Skenirajte QR kod").get();
        assertTrue(shown(skener, "Skenirajte QR kod"));
        analyze(skener, "PFR-42");
        // The code reaches the page quoted by JSONObject.quote, inside the typeof guard.
        assertEquals(page("jalvorixScanned(\"PFR-42\")"), lastScript());
    }

    @Test
    public void resultShowAndCloseReachTheScannerAndItsCloseReachesThePage() throws Exception {
        ActivityController<SkenerActivity> skener = scanner("");
        // isOpen answers true while the scanner runs.
        assertEquals(true, bridge("isOpen"));
        bridge("result", "Račun je važeći", "1.250,00 RSD", true);
        assertTrue(shown(skener.get(), "Račun je važeći"));
        bridge("show", "Račun je već sačuvan", false);
        assertTrue(shown(skener.get(), "Račun je već sačuvan"));
        bridge("close");
        assertTrue(skener.get().isFinishing());
        // Under Robolectric, finish alone does not destroy the activity, so the controller drives
        // it to onDestroy before isOpen and the close callback are checked.
        skener.pause().stop().destroy();
        assertEquals(false, bridge("isOpen"));
        assertEquals(page("jalvorixScanClosed()"), lastScript());
    }

    /** One test for both, as FileProvider keeps the first test's cache folder for the whole run. */
    @Test
    public void readHandsThePhotoToCitacAndItsJsonToThePageAndACancelledPickGivesNull() throws Exception {
        bridge("read");
        // The chooser started for a result is answered as cancelled with no data, which must still
        // reach the page, as null.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(page("jalvorixRead(null)"), lastScript());
        bridge("read");
        ShadowActivity.IntentForResult chooser = shadowOf(main.get()).getNextStartedActivityForResult();
        // The camera intent is the first of EXTRA_INITIAL_INTENTS, and its EXTRA_OUTPUT is the
        // FileProvider address of MainActivity's photo file.
        Intent take = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // As a camera app does, the photo is stored turned a quarter, and its EXIF says so.
        Bitmap receipt = Pomocnik.receipt("UKUPNO 1250,00", "PFR-42");
        Matrix turn = new Matrix();
        // A turn of -90 stores the receipt a quarter turn the other way. The ROTATE_90 tag written
        // below makes MainActivity turn it 90 degrees back upright, so the line and the code must
        // still be read.
        turn.postRotate(-90);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(receipt, 0, 0, receipt.getWidth(), receipt.getHeight(), turn, true)
                    .compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The EXIF tag is written to the file behind that FileProvider address,
        // cache/slike/racun.jpg, the same file that photo() names.
        ExifInterface exif = new ExifInterface(new File(app.getCacheDir(), "slike/racun.jpg"));
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // RESULT_OK with null data makes onActivityResult fall back to the photo file, as when a
        // camera app returns nothing.
        shadowOf(main.get()).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // Citac.read answers from a background task, so the wait runs until the last script holds
        // a quoted string rather than null.
        String script = Pomocnik.await(() -> lastScript() != null && lastScript().contains("jalvorixRead(\"") ? lastScript() : null);
        // The argument starts after the 13 characters of "jalvorixRead(" and ends before the
        // closing parenthesis.
        String argument = script.substring(script.indexOf("jalvorixRead(") + 13, script.length() - 1);
        // The argument is a JSON string literal; JSONTokener.nextValue gives back the text inside
        // it, which is then parsed as Citac's JSON object.
        JSONObject json = new JSONObject((String) new JSONTokener(argument).nextValue());
        assertEquals("PFR-42", json.getJSONArray("qr").getString(0));
        JSONArray lines = json.getJSONArray("lines");
        assertEquals("UKUPNO 1250,00", lines.getJSONObject(lines.length() - 1).getString("t"));
    }

    @Test
    public void aDeniedCameraShowsItsMessage() throws Exception {
        SkenerActivity skener = scanner("").get();
        // Starting the scanner asks for the camera permission first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(skener).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the request, with code 31, as denied; the scanner must then show its message.
        skener.onRequestPermissionsResult(31, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(shown(skener, "Kamera nije dozvoljena."));
    }

    @Test
    public void theSameCodeWithinThreeSecondsIsPassedOnOnce() throws Exception {
        SkenerActivity skener = scanner("").get();
        analyze(skener, "PFR-42");
        analyze(skener, "PFR-42");
        // Two frames with the same code, one right after the other: only the first may reach the
        // page.
        assertEquals(1, Pomocnik.scripts(main.get()).stream().filter(s -> s.contains("PFR-42")).count());
    }

    @Test
    public void ofTwoCodesInViewTheSufLinkWins() throws Exception {
        analyze(scanner("").get(), "PFR-42", Pomocnik.SUF);
        // JSONObject.quote writes each "/" as "\/", so the expected call escapes the SUF link's
        // slashes the same way. The SUF link, not the first code drawn, must be the one passed on.
        assertEquals(page("jalvorixScanned(\"" + Pomocnik.SUF.replace("/", "\\/") + "\")"), lastScript());
    }
}

package rs.jalvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptWebView.class)
public class ProveraActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ProveraActivity provera(String link) throws Exception {
        // Starts whichever activity the manifest resolves the link to, and takes it as
        // ProveraActivity.
        return Pomocnik.<ProveraActivity>start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
    }

    private static WebView web(ProveraActivity provera) {
        return Pomocnik.web(provera.getWindow().getDecorView());
    }

    private static String asset(String name) throws Exception {
        // The relative path resolves against the working folder, so the assets are found only when
        // tests run from the module's folder.
        return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), "UTF-8");
    }

    @Test
    public void theLinkOpensTheVerifyPageWhichIsFilledAndSearched() throws Exception {
        ProveraActivity provera = provera("jalvorix://provera?n=AB12CD34-AB12CD34-42&c=42/58&t=Promet&a=1250,00&v=24.12.2026");
        assertEquals("https://suf.purs.gov.rs/verify", shadowOf(web(provera)).getLastLoadedUrl());
        // Robolectric does not finish loading pages, so onPageFinished is called by hand to make
        // the activity evaluate its scripts.
        shadowOf(web(provera)).getWebViewClient().onPageFinished(web(provera), "https://suf.purs.gov.rs/verify");
        List<String> scripts = Pomocnik.scripts(provera);
        // The link's n, c, t, a and v become number, counter, type, total and time in the object
        // handed to popuni.js; the "/" in 42/58 comes out escaped as \/.
        assertEquals("(" + asset("popuni.js") + ")({\"number\":\"AB12CD34-AB12CD34-42\",\"counter\":\"42\\/58\","
                + "\"type\":\"Promet\",\"total\":\"1250,00\",\"time\":\"24.12.2026\"})", scripts.get(0));
        // The second evaluation is jsQR.js followed by trazi.js, joined by a newline and a
        // semicolon so that the first file's last statement ends before the second file begins.
        assertEquals(asset("jsQR.js") + "\n;" + asset("trazi.js"), scripts.get(1));
    }

    @Test
    public void theFoundReceiptGoesToTheClipboardAndToTheAppOnce() throws Exception {
        ProveraActivity provera = provera("jalvorix://provera?n=AB12");
        Object bridge = shadowOf(web(provera)).getJavascriptInterface("JalvoRixProvera");
        Pomocnik.call(bridge, "found", Pomocnik.SUF);
        ClipData clip = ((ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("Fiskalni račun", clip.getDescription().getLabel());
        assertEquals(Pomocnik.SUF, clip.getItemAt(0).getText());
        // From here on, the local Intent named app hides the Application field of the same name.
        Intent app = shadowOf(provera).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("https://racuni.example/app/?racun=" + URLEncoder.encode(Pomocnik.SUF, "UTF-8"), app.getDataString());
        assertTrue(provera.isFinishing());
        Pomocnik.call(bridge, "found", Pomocnik.SUF + "2");
        // A second find, even of a different link, starts nothing: only the first find is passed
        // on.
        assertNull(shadowOf(provera).getNextStartedActivity());
    }

    @Test
    public void withNoLinkTheInfoScreenOpensTheApp() throws Exception {
        // An explicit intent with no data opens the info screen instead of the verify page.
        ProveraActivity provera = Pomocnik.<ProveraActivity>start(new Intent(app, ProveraActivity.class)).get();
        ArrayList<View> button = new ArrayList<>();
        provera.getWindow().getDecorView().findViewsWithText(button, "Otvori JalvoRix", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        Intent app = shadowOf(provera).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("https://racuni.example/app/", app.getDataString());
    }

    @Test
    public void aLinkOfAnotherHostLeavesAsActionView() throws Exception {
        ProveraActivity provera = provera("jalvorix://provera?n=AB12");
        assertFalse(shadowOf(web(provera)).getWebViewClient().shouldOverrideUrlLoading(web(provera), Pomocnik.request("https://suf.purs.gov.rs/verify?x=1")));
        // suf.purs.gov.rs stays in the WebView while its parent domain purs.gov.rs leaves, so the
        // host check does not match parent domains.
        assertTrue(shadowOf(web(provera)).getWebViewClient().shouldOverrideUrlLoading(web(provera), Pomocnik.request("https://purs.gov.rs/pomoc")));
        Intent view = shadowOf(provera).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://purs.gov.rs/pomoc", view.getDataString());
    }
}

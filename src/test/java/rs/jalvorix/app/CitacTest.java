/*
 * Checks Citac on receipt pictures drawn by Pomocnik.receipt. codes must give back every QR code
 * in a picture, and read must give JSON with the picture's size, its QR texts and its text lines
 * with their boxes. Both answer through a callback, so each result is caught in an AtomicReference
 * and awaited while the main looper runs.
 */
package rs.jalvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CitacTest {
    @Test
    public void codesGivesEveryQrCodeAndReadGivesSizeCodesAndLines() throws Exception {
        AtomicReference<List<String>> codes = new AtomicReference<>();
        Citac.codes(Pomocnik.receipt("", Pomocnik.SUF, "PFR-42"), codes::set);
        // Compared as sets, so the order in which the two codes come back is not checked.
        assertEquals(Set.of(Pomocnik.SUF, "PFR-42"), new HashSet<>(Pomocnik.await(codes::get)));

        Bitmap bitmap = Pomocnik.receipt("UKUPNO 1250,00", "PFR-42");
        AtomicReference<String> json = new AtomicReference<>();
        Citac.read(bitmap, json::set);
        JSONObject read = new JSONObject(Pomocnik.await(json::get));
        assertEquals(bitmap.getWidth(), read.getInt("w"));
        assertEquals(bitmap.getHeight(), read.getInt("h"));
        assertEquals("PFR-42", read.getJSONArray("qr").getString(0));
        JSONObject line = read.getJSONArray("lines").getJSONObject(read.getJSONArray("lines").length() - 1);
        assertEquals("UKUPNO 1250,00", line.getString("t"));
        // The line was drawn at x 40 with its baseline at y 380 in 40-pixel type, so its box must
        // start left of 60, pass 200, and lie between 330 and 400.
        assertTrue(line.getInt("l") < 60 && line.getInt("r") > 200 && line.getInt("u") > 330 && line.getInt("d") < 400);
    }
}

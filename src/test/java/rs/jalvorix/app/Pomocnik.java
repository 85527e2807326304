package rs.jalvorix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Supplier;

/** Test helpers: receipt pictures, starting activities as the manifest resolves them, and waits. */
final class Pomocnik {
    static final String SUF = "https://suf.purs.gov.rs/v/?vl=A1B2C3";

    /** QR codes side by side with a printed line under them; drawing needs native graphics. */
    static Bitmap receipt(String line, String... codes) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320 * Math.max(codes.length, 1) + 40, 440, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (int i = 0; i < codes.length; i++) {
            BitMatrix matrix = new QRCodeWriter().encode(codes[i], BarcodeFormat.QR_CODE, 280, 280);
            for (int y = 0; y < 280; y++)
                for (int x = 0; x < 280; x++)
                    if (matrix.get(x, y)) canvas.drawRect(40 + 320 * i + x, 20 + y, 41 + 320 * i + x, 21 + y, black);
        }
        black.setTextSize(40);
        black.setAntiAlias(true);
        canvas.drawText(line, 40, 380, black);
        return bitmap;
    }

    /** Starts the activity that the manifest resolves the intent to. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return Robolectric.buildActivity((Class<T>) Class.forName(info.activityInfo.name), intent).setup();
    }

    static WebView web(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = web(((ViewGroup) view).getChildAt(i));
            if (web != null) return web;
        }
        return null;
    }

    /** The scripts that the activity's WebView has evaluated (tests run with ScriptWebView). */
    static List<String> scripts(Activity activity) {
        return ((ScriptWebView) Shadow.extract(web(activity.getWindow().getDecorView()))).scripts;
    }

    /** Calls a method of a JavaScript interface, as a page would. */
    static Object call(Object bridge, String method, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(method)) continue;
            m.setAccessible(true);
            return m.invoke(bridge, args);
        }
        throw new NoSuchMethodException(method);
    }

    /** A WebView request for the URL, as a link on the page makes it. */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    /** Runs the main looper until a background task's callback has given a value. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 3000 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return value.get();
    }
}

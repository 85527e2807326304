/*
 * Runs a full-screen camera scanner that shows the rear camera, hands frames to Citac.codes for
 * code decoding, and forwards each accepted code to MainActivity.scanned. onCreate builds the
 * whole view tree in code, then either starts the camera or asks for camera permission, whose
 * answer also leads to start(). Frames arrive on a single worker thread, and the busy flag lets
 * only one frame be decoded at a time. Other code drives the screen through the static close,
 * show, result and isOpen methods, which reach the live instance through a weak reference and
 * switch to the UI thread. The closing flag, set in finish and onDestroy, makes late camera and
 * decoder callbacks do nothing.
 */
package rs.jalvorix.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SkenerActivity extends ComponentActivity {
    static final String EXTRA_TITLE = "naslov";
    private static final int REQ_CAMERA = 31;
    /**
     * Weak so that holding the active scanner does not keep a destroyed activity in memory. It is
     * replaced in onCreate and cleared in onDestroy.
     */
    private static WeakReference<SkenerActivity> current = new WeakReference<>(null);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private PreviewView preview;
    private Camera camera;
    private ToneGenerator tone;
    private LinearLayout card;
    private TextView cardIcon;
    private TextView cardTitle;
    private TextView cardText;
    private GradientDrawable border;
    private Button light;
    private TextView message;
    /**
     * lastCode and lastAt let found drop the same code if it is seen again within 3000 ms.
     */
    private String lastCode;
    private long lastAt;
    private boolean torch;
    /**
     * Written on the analysis thread and in the decoder callback, and read on both, so it is
     * volatile. While true, new frames are closed unread.
     */
    private volatile boolean busy;
    private volatile boolean closing;
    /**
     * Posted after a result card is shown. It hides the card and puts the frame border back to its
     * 3 dp white idle stroke.
     */
    private final Runnable hideCard = () -> {
        if (card != null) card.setVisibility(View.GONE);
        if (border != null) border.setStroke(dp(3), Color.WHITE);
    };
    /**
     * Posted after showMessage, this puts back the default hint text and white color from
     * onCreate.
     */
    private final Runnable resetMessage = () -> {
        if (message == null) return;
        message.setTextColor(Color.WHITE);
        message.setText("Dodirnite ekran da izoštrite.");
    };

    static void close() {
        SkenerActivity instance = current.get();
        // Callers may be on any thread, so finish is posted to the UI thread. If no scanner is
        // open, the call does nothing.
        if (instance != null) instance.runOnUiThread(instance::finish);
    }

    static void show(String text, boolean error) {
        SkenerActivity instance = current.get();
        if (instance != null) instance.runOnUiThread(() -> instance.showMessage(text, error));
    }

    static void result(String summary, String details, boolean valid) {
        SkenerActivity instance = current.get();
        if (instance != null) instance.runOnUiThread(() -> instance.showResult(summary, details, valid));
    }

    static boolean isOpen() {
        return current.get() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance for the static helpers. A newer instance overwrites an older
        // one, which is why onDestroy clears it only if it still points here.
        current = new WeakReference<>(this);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        int pad = dp(14);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new PreviewView(this);
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        root.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        View frame = new View(this);
        border = new GradientDrawable();
        border.setStroke(dp(3), Color.WHITE);
        border.setCornerRadius(dp(18));
        frame.setBackground(border);
        // The square scan frame is 78% of the smaller screen side. For example, on a 1080×2400
        // screen it is 842 px, and the result card below it is 96% of that, 808 px.
        int frameSize = (int) (Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 0.78f);
        root.addView(frame, new FrameLayout.LayoutParams(frameSize, frameSize, Gravity.CENTER));

        card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(16), dp(18), dp(16), dp(16));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xDB0C1218);
        cardBg.setCornerRadius(dp(18));
        card.setBackground(cardBg);
        cardIcon = new TextView(this);
        cardIcon.setTextColor(Color.WHITE);
        cardIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        cardIcon.setGravity(Gravity.CENTER);
        card.addView(cardIcon, new LinearLayout.LayoutParams(dp(64), dp(64)));
        cardTitle = new TextView(this);
        cardTitle.setTextColor(Color.WHITE);
        cardTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        cardTitle.setTypeface(Typeface.DEFAULT_BOLD);
        cardTitle.setGravity(Gravity.CENTER);
        cardTitle.setPadding(0, dp(8), 0, dp(4));
        card.addView(cardTitle);
        cardText = new TextView(this);
        cardText.setTextColor(0xE6FFFFFF);
        cardText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cardText.setGravity(Gravity.CENTER);
        card.addView(cardText);
        card.setVisibility(View.GONE);
        root.addView(card, new FrameLayout.LayoutParams((int) (frameSize * 0.96f), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        try {
            // Creating the tone generator can throw on some devices. A null tone means results are
            // shown without sound.
            tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70);
        } catch (RuntimeException ignored) {
            tone = null;
        }

        TextView top = new TextView(this);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A missing or empty title extra falls back to the default prompt.
        top.setText(title == null || title.isEmpty() ? "Usmerite kameru na QR kod sa računa" : title);
        top.setTextColor(Color.WHITE);
        top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        top.setGravity(Gravity.CENTER);
        top.setBackgroundColor(0x99000000);
        top.setPadding(pad, pad, pad, pad);
        root.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackgroundColor(0x99000000);
        bottom.setPadding(pad, pad, pad, pad);
        message = new TextView(this);
        message.setTextColor(Color.WHITE);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setGravity(Gravity.CENTER);
        message.setText("Dodirnite ekran da izoštrite.");
        bottom.addView(message);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, pad, 0, 0);
        light = button("Svetlo");
        light.setOnClickListener(v -> toggleTorch());
        Button close = button("Zatvori");
        close.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(4), 0, dp(4), 0);
        row.addView(light, lp);
        row.addView(close, new LinearLayout.LayoutParams(lp));
        bottom.addView(row);
        root.addView(bottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Only on API 30 and up are system bar heights added to the top and bottom padding. Older
        // versions keep the fixed padding set above.
        root.setOnApplyWindowInsetsListener((view, inset) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = inset.getInsets(WindowInsets.Type.systemBars());
                top.setPadding(pad, bars.top + pad, pad, pad);
                bottom.setPadding(pad, pad, pad, bars.bottom + pad);
            }
            return inset;
        });
        setContentView(root);
        // The listener consumes every event, but only ACTION_UP starts a focus. performClick keeps
        // the view's click handling consistent with accessibility services.
        preview.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                focusAt(event.getX(), event.getY());
                view.performClick();
            }
            return true;
        });
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) start();
        else requestPermissions(new String[] {Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    private Button button(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return b;
    }

    /**
     * Converts density-independent pixels to pixels, dropping the fraction. For example, at
     * density 2.75, dp(14) = 38.5, which becomes 38.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        if (code != REQ_CAMERA) return;
        // An empty grants array, which happens when the request is interrupted, is treated as a
        // denial.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) start();
        else showMessage("Kamera nije dozvoljena. Dozvolite kameru u podešavanjima telefona ili izaberite fotografiju računa.", true);
    }

    private void start() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so the views and the camera field are touched
        // only on the UI thread.
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();
                Preview previewUseCase = new Preview.Builder().build();
                previewUseCase.setSurfaceProvider(preview.getSurfaceProvider());
                // Asks for frames near 1920×1080, taking the closest higher size first and then
                // lower. Keeping only the latest frame drops frames that arrive while a decode is
                // running.
                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setResolutionSelector(new ResolutionSelector.Builder()
                                .setResolutionStrategy(new ResolutionStrategy(new Size(1920, 1080), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                                .build())
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                analysis.setAnalyzer(worker, this::analyze);
                // Any earlier bindings are removed first, so a second call to start does not leave
                // old use cases bound.
                provider.unbindAll();
                camera = provider.bindToLifecycle(
                        this,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        previewUseCase,
                        analysis);
                // The light button stays disabled on cameras without a flash unit.
                light.setEnabled(camera.getCameraInfo().hasFlashUnit());
            } catch (Exception exception) {
                // Covers a failed provider future and a failed binding alike. The camera stays
                // null, so focus and torch taps do nothing.
                showMessage("Kamera nije dostupna. Izaberite fotografiju računa.", true);
            }
        }, getMainExecutor());
    }

    private void analyze(ImageProxy image) {
        // The frame is closed even when skipped. An unclosed ImageProxy stops the analyzer from
        // getting further frames.
        if (busy || closing) {
            image.close();
            return;
        }
        busy = true;
        Bitmap bitmap;
        int rotation;
        try {
            bitmap = image.toBitmap();
            rotation = image.getImageInfo().getRotationDegrees();
        } catch (Exception exception) {
            // A failed conversion clears busy so the next frame is tried. The finally block still
            // closes the image.
            busy = false;
            return;
        } finally {
            image.close();
        }
        // busy stays true until this callback runs, so frames are skipped for the whole decode,
        // not just the conversion. The bitmap is recycled here because the decoder owns it until
        // then.
        Citac.codes(bitmap, rotation, codes -> {
            bitmap.recycle();
            busy = false;
            if (!codes.isEmpty()) runOnUiThread(() -> found(codes));
        });
    }

    /**
     * Runs on the UI thread with a list that is never empty. The first code is used unless a
     * candidate matches the link pattern, and the last matching candidate wins.
     */
    private void found(List<String> codes) {
        if (closing) return;
        String code = codes.get(0);
        // Prefer a receipt verification link when several codes are in view.
        for (String candidate : codes)
            if (candidate.matches("https?://(?:sandbox\\.)?suf\\.purs\\.gov\\.rs/v/?\\?vl=.*")) code = candidate;
        long now = System.currentTimeMillis();
        // A repeat is measured from the last accepted scan, not the last sighting. For example, if
        // a code is accepted at t=1000 ms, sightings at 3500 ms are dropped (2500 ms apart), but
        // one at 4100 ms passes.
        if (code.equals(lastCode) && now - lastAt < 3000) return;
        lastCode = code;
        lastAt = now;
        vibrate();
        MainActivity.scanned(code);
    }

    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null) return;
            // VibrationEffect exists only from API 26. Older versions use the plain duration call.
            // Any failure, such as a missing vibrate permission, is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
            else vibrator.vibrate(60);
        } catch (Exception ignored) {}
    }

    private void focusAt(float x, float y) {
        if (camera == null) return;
        // Touch coordinates are mapped through the preview's factory, so the point follows the
        // preview's scaling and rotation. Focus and metering are cancelled after 4 seconds.
        MeteringPoint point = preview.getMeteringPointFactory().createPoint(x, y);
        camera.getCameraControl().startFocusAndMetering(
                new FocusMeteringAction.Builder(point)
                        .setAutoCancelDuration(4, TimeUnit.SECONDS)
                        .build());
    }

    private void toggleTorch() {
        if (camera == null) return;
        // The torch state is kept only in this flag, and the button label follows it.
        torch = !torch;
        camera.getCameraControl().enableTorch(torch);
        light.setText(torch ? "Ugasi svetlo" : "Svetlo");
    }

    /**
     * Reached through the static result method. A valid result shows a green check, a short ack
     * tone and a 1 s card. An invalid one shows an orange mark, a longer nack tone, a vibration
     * and a 2.5 s card.
     */
    private void showResult(String summary, String details, boolean valid) {
        if (card == null || closing) return;
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(valid ? 0xFF1F9D55 : 0xFFC2410C);
        cardIcon.setBackground(iconBg);
        cardIcon.setText(valid ? "✓" : "!");
        cardTitle.setText(summary);
        cardText.setText(details == null ? "" : details);
        cardText.setVisibility(details == null || details.isEmpty() ? View.GONE : View.VISIBLE);
        border.setStroke(dp(4), valid ? 0xFF34D399 : 0xFFFB923C);
        // The card starts transparent at 88% scale and grows to full size over 140 ms.
        card.setAlpha(0f);
        card.setScaleX(0.88f);
        card.setScaleY(0.88f);
        card.setVisibility(View.VISIBLE);
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(140).start();
        if (tone != null) {
            try { tone.startTone(valid ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK,
                    valid ? 120 : 260); } catch (RuntimeException ignored) {}
        }
        if (!valid) vibrate();
        // Removing the pending hide first makes a new result restart the timer, so an older hide
        // does not cut the new card short.
        handler.removeCallbacks(hideCard);
        handler.postDelayed(hideCard, valid ? 1000 : 2500);
    }

    private void showMessage(String text, boolean error) {
        message.setText(text);
        message.setTextColor(error ? 0xFFFFB4AB : 0xFFB7F5C8);
        handler.removeCallbacks(resetMessage);
        // Errors stay for 5 s and other messages for 2.5 s. As with the card, a new message
        // cancels the pending reset.
        handler.postDelayed(resetMessage, error ? 5000 : 2500);
    }

    @Override
    public void finish() {
        // Set before super.finish so decoder results that arrive during shutdown are ignored by
        // found and showResult.
        closing = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        closing = true;
        // Drops any pending hideCard or resetMessage so they do not run after destroy.
        handler.removeCallbacksAndMessages(null);
        if (tone != null) tone.release();
        // shutdown lets a task already queued on the worker finish, and the closing flag makes
        // that task skip its frame.
        worker.shutdown();
        if (current.get() == this) current = new WeakReference<>(null);
        // isFinishing tells a real close apart from a configuration-change recreation, so
        // MainActivity is told only when the scanner actually ends.
        if (isFinishing()) MainActivity.scanClosed();
        super.onDestroy();
    }
}

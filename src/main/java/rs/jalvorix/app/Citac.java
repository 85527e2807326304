/*
 * Runs ML Kit text recognition and QR scanning on a Bitmap and returns the results through
 * callbacks. Both ML Kit clients are created on first use and then shared by every later call
 * through synchronized getters. read starts the text and QR tasks on the same image, waits until
 * both have finished, and serializes whatever succeeded with toJson. codes runs only the QR
 * scanner and returns the raw strings. A failed task gives empty output instead of an error.
 */
package rs.jalvorix.app;

import android.graphics.Bitmap;

/**
 * Google ML Kit čitanje sa slike: tekst (sa koordinatama {l,u,r,d} svakog reda) i QR kodovi.
 */
final class Citac {

    private Citac() {}

    /**
     * Created on first use in recognizer() and then reused for the whole process; nothing here
     * closes it.
     */
    private static com.google.mlkit.vision.text.TextRecognizer recognizer;
    /**
     * QR-only scanner, created on first use in scanner() and shared in the same way as recognizer.
     */
    private static com.google.mlkit.vision.barcode.BarcodeScanner scanner;

    /**
     * Synchronized so that two first calls on different threads cannot both build a client; later
     * calls return the cached instance.
     */
    private static synchronized com.google.mlkit.vision.text.TextRecognizer recognizer() {
        if (recognizer == null) {
            recognizer = com.google.mlkit.vision.text.TextRecognition.getClient(
                    com.google.mlkit.vision.text.latin.TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return recognizer;
    }

    private static synchronized com.google.mlkit.vision.barcode.BarcodeScanner scanner() {
        if (scanner == null) {
            // Only FORMAT_QR_CODE is requested, so other barcode types in the image never appear
            // in read or codes.
            com.google.mlkit.vision.barcode.BarcodeScannerOptions opts =
                    new com.google.mlkit.vision.barcode.BarcodeScannerOptions.Builder()
                            .setBarcodeFormats(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE)
                            .build();
            scanner = com.google.mlkit.vision.barcode.BarcodeScanning.getClient(opts);
        }
        return scanner;
    }

    /** Asinhrono čita sliku: vraća JSON {w,h,lines:[{t,l,u,r,d},...],qr:[...]} u callback (main thread). */
    static void read(Bitmap bmp, java.util.function.Consumer<String> callback) {
        // Rotation 0 treats the bitmap as upright, so every coordinate is in the bitmap's own
        // pixel space. Both tasks below process this one InputImage at the same time.
        com.google.mlkit.vision.common.InputImage img =
                com.google.mlkit.vision.common.InputImage.fromBitmap(bmp, 0);
        com.google.android.gms.tasks.Task<com.google.mlkit.vision.text.Text> tText =
                recognizer().process(img);
        com.google.android.gms.tasks.Task<java.util.List<com.google.mlkit.vision.barcode.common.Barcode>> tQr =
                scanner().process(img);
        // The size is captured here so that the JSON can carry the frame the line boxes refer to.
        final int w = bmp.getWidth(), h = bmp.getHeight();
        // whenAllComplete fires even when one task fails. Each task is then checked on its own, so
        // a failed text pass still returns the QR codes, and a failed QR pass still returns the
        // text.
        com.google.android.gms.tasks.Tasks.whenAllComplete(tText, tQr)
                .addOnCompleteListener(t -> {
                    com.google.mlkit.vision.text.Text text =
                            tText.isSuccessful() ? tText.getResult() : null;
                    java.util.List<com.google.mlkit.vision.barcode.common.Barcode> qrs =
                            tQr.isSuccessful() ? tQr.getResult() : null;
                    callback.accept(toJson(text, qrs, w, h));
                });
    }

    /** Izdvaja sirove vrednosti svih QR kodova na slici. */
    static void codes(Bitmap bmp, java.util.function.Consumer<java.util.List<String>> callback) {
        // Delegates with rotation 0.
        codes(bmp, 0, callback);
    }

    /**
     * rotationDegrees tells ML Kit how far the bitmap is rotated, so a sideways photo can still be
     * scanned.
     */
    static void codes(Bitmap bmp, int rotationDegrees, java.util.function.Consumer<java.util.List<String>> callback) {
        com.google.mlkit.vision.common.InputImage img =
                com.google.mlkit.vision.common.InputImage.fromBitmap(bmp, rotationDegrees);
        scanner().process(img).addOnCompleteListener(t -> {
            // The list stays empty both when scanning fails and when no code is found, so callers
            // cannot tell the two cases apart.
            java.util.List<String> out = new java.util.ArrayList<>();
            if (t.isSuccessful() && t.getResult() != null) {
                for (com.google.mlkit.vision.barcode.common.Barcode b : t.getResult()) {
                    // Codes with a null raw value are skipped.
                    if (b.getRawValue() != null) out.add(b.getRawValue());
                }
            }
            callback.accept(out);
        });
    }

    /**
     * Flattens all blocks into one line list, keeping the block order. Each line has t and, when
     * ML Kit supplied a box, l/u/r/d for left/top/right/bottom. For example, a line "UKUPNO" with
     * box (10,200,180,230) becomes {"t":"UKUPNO","l":10,"u":200,"r":180,"d":230}.
     */
    static String toJson(com.google.mlkit.vision.text.Text text,
                         java.util.List<com.google.mlkit.vision.barcode.common.Barcode> qrs,
                         int w, int h) {
        try {
            org.json.JSONArray lines = new org.json.JSONArray();
            if (text != null) {
                for (com.google.mlkit.vision.text.Text.TextBlock b : text.getTextBlocks()) {
                    for (com.google.mlkit.vision.text.Text.Line ln : b.getLines()) {
                        android.graphics.Rect r = ln.getBoundingBox();
                        org.json.JSONObject l = new org.json.JSONObject().put("t", ln.getText());
                        // A line without a box keeps only t, so consumers must treat l/u/r/d as
                        // optional.
                        if (r != null) {
                            l.put("l", r.left).put("u", r.top).put("r", r.right).put("d", r.bottom);
                        }
                        lines.put(l);
                    }
                }
            }
            org.json.JSONArray qr = new org.json.JSONArray();
            if (qrs != null) {
                for (com.google.mlkit.vision.barcode.common.Barcode b : qrs) {
                    if (b.getRawValue() != null) qr.put(b.getRawValue());
                }
            }
            return new org.json.JSONObject()
                    .put("w", w).put("h", h)
                    .put("lines", lines).put("qr", qr).toString();
        } catch (Exception e) {
            // If building the JSON throws, this fallback is returned, and it has no w or h.
            return "{\"lines\":[],\"qr\":[]}";
        }
    }
}

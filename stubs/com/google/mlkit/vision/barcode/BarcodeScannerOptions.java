/*
 * Stand-in for Google ML Kit's BarcodeScannerOptions (ML Kit's native code runs only on phones).
 * The stand-in scanner reads QR codes alone, the one format that its caller asks for.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    public static class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}

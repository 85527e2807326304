/*
 * Stand-in for Google ML Kit's BarcodeScanning (ML Kit's native code runs only on phones).
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner();
    }
}

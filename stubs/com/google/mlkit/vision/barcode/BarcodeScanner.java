/*
 * Stand-in for Google ML Kit's BarcodeScanner (ML Kit's native code runs only on phones): ZXing
 * decodes every QR code in the image's pixels, off the main thread.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

public class BarcodeScanner {
    public Task<List<Barcode>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return Tasks.call(ForkJoinPool.commonPool(), () -> {
            List<Barcode> out = new ArrayList<>();
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            try {
                for (Result result : new GenericMultipleBarcodeReader(new QRCodeReader())
                        .decodeMultiple(binary, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                    out.add(new Barcode(result.getText()));
                }
            } catch (NotFoundException none) {
                // No code in view gives an empty list, as ML Kit does.
            }
            return out;
        });
    }
}

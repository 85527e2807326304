/*
 * Stand-in for Google ML Kit's TextRecognizer (ML Kit's native code runs only on phones): Debian's
 * tesseract reads the image's pixels, off the main thread, and its TSV output gives the blocks,
 * the lines and each line's box.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

public class TextRecognizer {
    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Unlike ML Kit, whose recognizer runs in its own on-device library, this stub copies the
        // pixels before returning, writes them to a temporary PPM file and runs the external
        // tesseract program on it, so the task fails when that program is absent or exits with a
        // nonzero status.
        return Tasks.call(ForkJoinPool.commonPool(), () -> {
            // tesseract reads the pixels as a binary PPM file.
            File file = File.createTempFile("slika", ".ppm");
            try {
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    out.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                    for (int pixel : pixels) {
                        // Each write keeps only the low byte, so red, green and blue go out in
                        // turn and alpha is dropped.
                        out.write(pixel >> 16);
                        out.write(pixel >> 8);
                        out.write(pixel);
                    }
                }
                Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout", "tsv")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                // TSV columns: level, page, block, paragraph, line, word, left, top, width,
                // height, confidence, text. Level 2 starts a block, 4 a line, 5 is a word.
                List<Text.TextBlock> blocks = new ArrayList<>();
                List<Text.Line> lines = new ArrayList<>();
                StringBuilder words = null;
                Rect box = null;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(tesseract.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String row; (row = reader.readLine()) != null; ) {
                        String[] column = row.split("\t", -1);
                        if (column.length < 12 || !column[0].matches("[245]")) continue;
                        if (!column[0].equals("5")) {
                            addLine(lines, words, box);
                            words = null;
                        }
                        if (column[0].equals("2")) {
                            lines = new ArrayList<>();
                            blocks.add(new Text.TextBlock(lines));
                        } else if (column[0].equals("4")) {
                            int left = Integer.parseInt(column[6]), top = Integer.parseInt(column[7]);
                            box = new Rect(left, top, left + Integer.parseInt(column[8]), top + Integer.parseInt(column[9]));
                            words = new StringBuilder();
                        } else if (words != null && !column[11].isBlank()) {
                            if (words.length() > 0) words.append(' ');
                            words.append(column[11].trim());
                        }
                    }
                }
                addLine(lines, words, box);
                if (tesseract.waitFor() != 0) throw new IllegalStateException("tesseract failed");
                return new Text(blocks);
            } finally {
                file.delete();
            }
        });
    }

    private static void addLine(List<Text.Line> lines, StringBuilder words, Rect box) {
        if (words != null && words.length() > 0) lines.add(new Text.Line(words.toString(), box));
    }
}

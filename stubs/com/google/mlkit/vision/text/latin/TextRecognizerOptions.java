/*
 * Stand-in for Google ML Kit's Latin TextRecognizerOptions (ML Kit's native code runs only on
 * phones).
 */
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}

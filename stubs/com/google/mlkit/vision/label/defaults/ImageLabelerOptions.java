/*
 * Stand-in for ML Kit (not served by any registry here): the default labeler options.
 */
package com.google.mlkit.vision.label.defaults;

public class ImageLabelerOptions {
    public static final ImageLabelerOptions DEFAULT_OPTIONS = new ImageLabelerOptions();
}

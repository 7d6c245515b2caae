/*
 * Stand-in for ML Kit's image labeler (not served by any registry here); no model: it labels an image by
 * the colours of its pixels, one label per colour, with the share of the pixels that have it as the
 * confidence, the largest share first, answered through a real Task.
 */
package com.google.mlkit.vision.label;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImageLabeler {
    private static final String[] HUES = { "Red", "Yellow", "Green", "Cyan", "Blue", "Purple" };

    public Task<List<ImageLabel>> process(InputImage image) {
        Bitmap bitmap = image.getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<String, Integer> counts = new LinkedHashMap<>();
        float[] hsv = new float[3];
        for (int pixel : pixels) {
            Color.colorToHSV(pixel, hsv);
            String colour = hsv[2] < 0.2f ? "Black"
                : hsv[1] < 0.15f ? (hsv[2] > 0.8f ? "White" : "Gray")
                : HUES[(int) ((hsv[0] + 30f) / 60f) % HUES.length];
            counts.merge(colour, 1, Integer::sum);
        }
        List<ImageLabel> labels = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            labels.add(new ImageLabel(e.getKey(), e.getValue() / (float) pixels.length));
        }
        labels.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        return Tasks.forResult(labels);
    }
}

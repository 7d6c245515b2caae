/*
 * Stand-in for ML Kit (not served by any registry here): a detected face.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public abstract class Face {
    public abstract Rect getBoundingBox();
}

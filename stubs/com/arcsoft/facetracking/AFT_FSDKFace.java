// Stand-in for the ArcSoft face tracking engine (a licensed engine that can't be had here):
// one tracked face. The stand-in engine never finds any.
package com.arcsoft.facetracking;

import android.graphics.Rect;

public class AFT_FSDKFace {

    private final Rect rect = new Rect();
    private int degree;

    /** The face's bounds in the frame, in pixels. */
    public Rect getRect() {
        return new Rect(rect);
    }

    /** The face's orientation code. */
    public int getDegree() {
        return degree;
    }
}

// Stand-in for the ArcSoft face tracking engine (a licensed engine that can't be had here):
// the result code every engine call answers.
package com.arcsoft.facetracking;

public class AFT_FSDKError {

    /** Success. */
    public static final int MOK = 0;

    /**
     * The engine has no valid licence, so it was not initialised and tracks nothing. This
     * stand-in answers it to every activation and to every detection.
     */
    public static final int MERR_NO_LICENCE = 0x7001;

    private int code;

    public AFT_FSDKError() {
        this(MOK);
    }

    AFT_FSDKError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

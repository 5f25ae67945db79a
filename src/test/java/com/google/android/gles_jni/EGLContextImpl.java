// Renderer stand-in for a Robolectric run (the host has no GPU): replaces the framework's
// EGLContextImpl on the test class path. The framework's one makes a native GLImpl, whose
// library the host lacks; this context carries no GL object.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    /**
     * equals and hashCode compare this value. EGLImpl gives every context it creates the same
     * HANDLE, so all of its contexts are equal to each other.
     */
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Callers that ask this context for its GL object get null.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}

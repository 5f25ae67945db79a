// Renderer stand-in for a Robolectric run (the host has no GPU): replaces the framework's
// EGLImpl on the test class path. javax.microedition.khronos is loaded outside Robolectric's
// sandbox, so EGLContext.getEGL() reaches this class directly and no shadow can take its place.
// Every call succeeds and hands back non-null display, config, context and surface handles;
// nothing is drawn (GLES20 calls stay Robolectric's no-ops).
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {

    /**
     * This one value is used for every display, config, context and surface made here.
     */
    private static final long HANDLE = 1;

    /**
     * The same display and config objects come back from every call, so two lookups always yield
     * identical objects.
     */
    private final EGLDisplay display = new EGLDisplayImpl(HANDLE);
    private final EGLConfig config = new EGLConfigImpl(HANDLE);
    /**
     * These start as the EGL_NO_* constants, so queries made before any eglMakeCurrent report
     * nothing current.
     */
    private EGLContext currentContext = EGL_NO_CONTEXT;
    private EGLDisplay currentDisplay = EGL_NO_DISPLAY;
    private EGLSurface currentDraw = EGL_NO_SURFACE;
    private EGLSurface currentRead = EGL_NO_SURFACE;

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return display;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        // Writes version 1.4 only when the array has room for both numbers. A null or short array
        // is skipped instead of throwing.
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs,
                                   int configSize, int[] numConfig) {
        // Fills at most one slot, whatever attribList asks for or configSize allows, and reports
        // one match, so a chooser always gets this single config.
        if (configs != null && configs.length > 0) {
            configs[0] = config;
        }
        if (numConfig != null && numConfig.length > 0) {
            numConfig[0] = 1;
        }
        return true;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        // Behaves like choosing with no attributes, so the answer is the same single config.
        return eglChooseConfig(display, null, configs, configSize, numConfig);
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        // Describes the one config as 8 bits per colour channel and 16-bit depth, with 0 for every
        // other attribute. value must have at least one element, or this throws.
        switch (attribute) {
            case EGL_RED_SIZE:
            case EGL_GREEN_SIZE:
            case EGL_BLUE_SIZE:
            case EGL_ALPHA_SIZE:
                value[0] = 8;
                break;
            case EGL_DEPTH_SIZE:
                value[0] = 16;
                break;
            default:
                value[0] = 0;
        }
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
                                       int[] attribList) {
        // Returns a new object on each call, but it equals every earlier context because all of
        // them share HANDLE.
        return new EGLContextImpl(HANDLE);
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow,
                                             int[] attribList) {
        return new EGLSurfaceImpl(HANDLE);
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return new EGLSurfaceImpl(HANDLE);
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap,
                                             int[] attribList) {
        return new EGLSurfaceImpl(HANDLE);
    }

    /**
     * There is one current set for the whole object, not one per thread. The method is
     * synchronized with the getters, so a reader sees all four fields from the same call.
     */
    @Override
    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read,
                                               EGLContext context) {
        currentDisplay = display;
        currentDraw = draw;
        currentRead = read;
        currentContext = context;
        return true;
    }

    @Override
    public synchronized EGLContext eglGetCurrentContext() {
        return currentContext;
    }

    @Override
    public synchronized EGLDisplay eglGetCurrentDisplay() {
        return currentDisplay;
    }

    @Override
    public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
        // Any value other than EGL_READ, including EGL_DRAW, returns the draw surface.
        return readdraw == EGL_READ ? currentRead : currentDraw;
    }

    /**
     * Nothing is drawn, so swapping, copying and the destroy and terminate calls below just report
     * success.
     */
    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        // Every context query, and every surface query below, answers 0. value must have at least
        // one element.
        value[0] = 0;
        return true;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    @Override
    public int eglGetError() {
        // Always reports success, matching the true returns above, so error checks after any call
        // pass.
        return EGL_SUCCESS;
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}

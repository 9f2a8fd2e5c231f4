// Stand-in for the device's EGL context handle (the GPU is not rebuilt): EGL10's constants create it
// outside Robolectric's sandbox, where Android's own would load its native GL.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Gives null here, unlike Android's, which gives its GL object.
        return null;
    }
}

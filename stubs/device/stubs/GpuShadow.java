// Stand-in for the device's GPU (not rebuilt): beside Robolectric's ShadowGLES20, the IntBuffer
// forms of the status queries that libGDX makes, answering that shaders compile and programs link,
// and the GL strings of an OpenGL ES 2.0 device. Nothing is drawn.
package stubs;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class GpuShadow extends ShadowGLES20 {

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0);
    }

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0";
            case GLES20.GL_VENDOR:
                return "stubs";
            case GLES20.GL_RENDERER:
                return "GpuShadow";
            default:
                return "";
        }
    }
}

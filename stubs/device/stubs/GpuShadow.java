// Stand-in for the device's GPU (not rebuilt): beside Robolectric's ShadowGLES20, the IntBuffer
// forms of the status queries that libGDX makes, answering that shaders compile and programs link,
// and the GL strings of an OpenGL ES 2.0 device. Nothing is drawn; it keeps the value that each
// program last gave each float uniform, so a test can read what a shader is told.
package stubs;

import android.opengl.GLES20;

import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class GpuShadow extends ShadowGLES20 {

    private static final CopyOnWriteArrayList<String> uniformNames = new CopyOnWriteArrayList<>();
    private static final Map<String, Float> floats = new ConcurrentHashMap<>();
    private static int program;

    /** The value that program last gave its float uniform name, or null. */
    public static Float uniform(int program, String name) {
        return floats.get(program + "/" + name);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        GpuShadow.program = program;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        // Locations here are per name across all programs and never -1, unlike GL, where an
        // unknown uniform gives -1.
        uniformNames.addIfAbsent(name);
        return uniformNames.indexOf(name);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        floats.put(program + "/" + uniformNames.get(location), x);
    }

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

/*
 * Holds GLSL source and its shader type, and compiles it into a GL shader object only when
 * attachTo is first called. Later calls reuse that ID. The ID is kept in a TContextShareLocal,
 * where -1 means not compiled yet. If compilation fails, the shader object is deleted and a
 * RuntimeException carries the info log and the source. On finalize, a task is queued on the
 * editor's worker that deletes the stored IDs in all shareable contexts, but only if an editor
 * activity exists.
 */
package com.solvelin.tengine.programs.shaders;

import android.opengl.GLES20;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TContextShareLocal;
import com.solvelin.tengine.gl.XGL;

import java.io.Serializable;

public class TShader implements Serializable {
    private static final long serialVersionUID = 3954407808258305011L;

    // Shader types
    public enum Type {
        VERTEX(GLES20.GL_VERTEX_SHADER),
        FRAGMENT(GLES20.GL_FRAGMENT_SHADER);

        /**
         * GL enum passed to glCreateShader.
         */
        public int id;

        Type(int id) {
            this.id = id;
        }
    }

    protected final Type type;
    protected final String source; // GLSL code

    private TContextShareLocal<Integer> shaderGPUIDs;

    /**
     * Cached result of hashCode, where 0 means not computed. It is transient, so it starts at 0
     * again after deserialization.
     */
    transient protected int hashCode = 0;

    // New shader
    TShader(Type type, String source) {
        this.shaderGPUIDs = new TContextShareLocal<>(-1);

        this.type = type;
        this.source = source;
    }

    // Load ID of new shader from GLSL source
    private int _loadShader() {
        int shader = XGL.glCreateShader(this.type.id);

        // Set shader source and compile it
        XGL.glShaderSource(shader, source);
        XGL.glCompileShader(shader);

        // Get the compilation status
        final int[] rez = new int[1];
        // rez[0] is 0 (GL_FALSE) when compilation failed.
        XGL.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, rez, 0);

        // If the compilation failed, throw with the info log
        if(rez[0] == 0) {
            String log = XGL.glGetShaderInfoLog(shader);
            // The shader handle is deleted before throwing, so a failed compile does not leave it
            // allocated.
            XGL.glDeleteShader(shader);
            throw new RuntimeException("Shader loading failed: " + log + "\n\n" + source + "\n\n");
        }

        return shader;
    }

    public void attachTo(int programID) {
        // init if not
        int shaderID = shaderGPUIDs.get();
        // The compile runs only while the stored value is still -1, the initial value set in the
        // constructor. After that the same ID is attached to every program.
        if(shaderID == -1)
            shaderGPUIDs.set(shaderID = _loadShader());

        // attach
        XGL.glAttachShader(programID, shaderID);
    }

    @Override
    protected void finalize() throws Throwable {
        try{
            TEEditorActivity activity = TEApplication.getEditorIfAny();
            // With no editor activity, no task is queued and the GL shader IDs are not deleted by
            // this object.
            if(activity != null)
                activity.getWorker().addTask(new Runnable() {
                    @Override
                    public void run() {
                        shaderGPUIDs.runInAllShareableContextsUsync(new TContextShareLocal.ValueRunnable<Integer>() {
                            @Override
                            public void run(TContextShare context, Integer shaderID) {
                                XGL.glDeleteShader(shaderID);
                            }
                        });
                    }
                });
        }finally{
            // Runs even if queuing the task throws, so Object.finalize is always reached.
            super.finalize();
        }
    }

    public String getSource() {
        return source;
    }

    @Override
    public int hashCode() {
        // If the combined OH.hash result is itself 0, it is recomputed on each call and gives the
        // same value.
        if (hashCode == 0)
            hashCode = OH.hash(type.id, source.hashCode());
        return hashCode;
    }

    @Override
    public String toString() {
        return toString("");
    }

    /**
     * Each newline in the source closes the quote and reopens it on a new line indented by tab1
     * plus spaces. With tab1 empty, source "a\nb" prints source="a" and then a spaced line with
     * "b"").
     */
    public String toString(String tab1) {
        return new StringBuilder()
                .append("TShader(type=").append(type == Type.VERTEX ? "vertex" : "fragment").append(",")
                .append('\n').append(tab1).append("        source=\"").append(source.replace("\n", "\"\n" + tab1 + "               \""))
                .append("\")")
                .append(OH.identity(this))
                .toString();
    }
}

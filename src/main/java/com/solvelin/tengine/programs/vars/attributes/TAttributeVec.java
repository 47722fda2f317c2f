/*
 * Holds a float array of vertex data and uploads all of it to a GL array buffer on every use, then
 * points the attribute at that buffer. The buffer object is generated once per context and kept in
 * bufferGPUIDs, with -1 until created. The direct FloatBuffer used for staging is kept and reused
 * while it is large enough. Equality and hash go by the data contents and componentSize.
 */
package com.solvelin.tengine.programs.vars.attributes;

import android.opengl.GLES20;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TContextShareLocal;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.programs.vars.TVariable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

abstract class TAttributeVec extends TAttribute {
    private static final long serialVersionUID = -5478872787291801193L;

    protected float [] data;
    /**
     * Floats per vertex, passed as size to glVertexAttribPointer. For example, 2 with 8 floats
     * describes 4 vertices.
     */
    int componentSize;

    /**
     * Not serialized, so it is null after deserialization and is allocated again on the next use.
     */
    private transient FloatBuffer buffer; // lazy init
    private TContextShareLocal<Integer> bufferGPUIDs;

    TAttributeVec(float[] data, int componentSize){
        this.bufferGPUIDs = new TContextShareLocal<>(-1);

        this.data = data;
        this.componentSize = componentSize;
    }

    public float[] get() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof TAttributeVec)
            return Arrays.equals(((TAttributeVec) o).data, data)
                    && ((TAttributeVec) o).componentSize == componentSize;

        return false;
    }

    public int hashCode() {
        return OH.hash(Arrays.hashCode(data), componentSize);
    }

    public void set(float[] data) {
        this.data = data;
    }

    public void use(TContextShare context) {
        Integer location = locationGPUIDs.get(context);
        if(location != TVariable.LOCATION_UNUSED){
            XGL.glEnableVertexAttribArray(location);

            // init if not
            int bufferID = bufferGPUIDs.get(context);
            if(bufferID == -1)
                bufferGPUIDs.set(context, bufferID = XGLH.genBuffer());

            // fill/init buffer
            if (buffer == null || buffer.limit() < data.length) {
                buffer = ByteBuffer.allocateDirect(data.length * SIZEOF_FLOAT) // bytes
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
            }
            // The position is reset to 0 after put so that glBufferData reads from the start.
            buffer.put(data).position(0);

            XGL.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferID);
            XGL.glBufferData(GLES20.GL_ARRAY_BUFFER, SIZEOF_FLOAT * data.length, buffer, GLES20.GL_STATIC_DRAW);

            // Stride 0 and offset 0 describe tightly packed floats at the start of the buffer
            // bound above, so the bind must come first.
            XGL.glVertexAttribPointer(location, componentSize, GLES20.GL_FLOAT, false, 0, 0);

            // Unbinds so that later vertex pointer calls are not read as offsets into this buffer.
            XGL.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }
}

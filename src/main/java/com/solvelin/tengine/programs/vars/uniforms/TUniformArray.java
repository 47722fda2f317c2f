/*
 * Adds the element count to the declaration, so a subclass holding 3 values yields "[3]" after the
 * name.
 */
package com.solvelin.tengine.programs.vars.uniforms;

@Deprecated
public abstract class TUniformArray extends TUniform {
    private static final long serialVersionUID = 7868126192469888328L;

    public abstract int getSize();

    public String getArraySizeBrackets() {
        return "[" + getSize() + "]";
    }
}

/*
 * Unchecked runtime exception that can be raised with or without a detail message.
 */
package com.solvelin.tengine.exceptions;

public class XGLException extends RuntimeException {
    private static final long serialVersionUID = -1466089211766308792L;

    public XGLException() {
        super();
    }

    public XGLException(String message) {
        super(message);
    }

}

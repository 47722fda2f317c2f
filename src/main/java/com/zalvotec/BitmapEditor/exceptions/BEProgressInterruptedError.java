package com.zalvotec.BitmapEditor.exceptions;

/**
 * Thrown on work for a progress that the user or the fragment interrupted; callers drop it silently (F.hasIgnorableRootError).
 */
public class BEProgressInterruptedError extends Error {
    public BEProgressInterruptedError() {
        super();
    }

    public BEProgressInterruptedError(String message) {
        super(message);
    }
}

package com.zalvotec.BitmapEditor.exceptions;

/**
 * Thrown on work for a fragment that is already recycled; callers drop it silently (F.hasIgnorableRootError).
 */
public class BEFragmentRecycledError extends Error {
    public BEFragmentRecycledError() {
        super();
    }

    public BEFragmentRecycledError(String message) {
        super(message);
    }
}

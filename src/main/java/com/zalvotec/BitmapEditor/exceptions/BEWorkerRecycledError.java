package com.zalvotec.BitmapEditor.exceptions;

/**
 * Thrown on work for a document or worker that is already recycled; callers drop it silently (F.hasIgnorableRootError).
 */
public class BEWorkerRecycledError extends Error {
    public BEWorkerRecycledError() {
        super();
    }

    public BEWorkerRecycledError(String message) {
        super(message);
    }
}

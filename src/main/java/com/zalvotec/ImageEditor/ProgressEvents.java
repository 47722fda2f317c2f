/*
 * Adds progress end, long-progress start and end, and an in-progress query to the base callbacks.
 */
package com.zalvotec.ImageEditor;

public  interface ProgressEvents extends com.zalvotec.BitmapEditor.ProgressEvents {

    public void onEndProgress();

    public void onStartLongProgress();

    public void onEndLongProgress();

    boolean inProgress();
}

package com.zalvotec.ImageEditor;

public  interface ProgressEvents {

    /**
     * Overlay passes a pixel count or a row count as totalSteps.
     */
    public void onStartProgress(String title,int totalSteps);

    public void onEndProgress();

    public void onStartLongProgress();

    public void onEndLongProgress();

    boolean inProgress();
}

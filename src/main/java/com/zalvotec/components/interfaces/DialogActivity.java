package com.zalvotec.components.interfaces;

/**
 * Implemented by an Activity that has a method
 * for showing a DialogFragment
 */
public interface DialogActivity {
    /**
     * Implementations decide which DialogFragment each dialogType value shows.
     */
    void showDialogFragment(int dialogType);
}

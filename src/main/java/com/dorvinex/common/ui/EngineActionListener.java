package com.dorvinex.common.ui;

/**
 * Told which button of an ErrorDialogFragment was pressed, with the request code it was shown for.
 */
public interface EngineActionListener {
    void onDialogPositiveClick(int requestCode);

    void onDialogNegativeClick(int requestCode);
}

/*
 * Callback that returns an edited controller along with a flag for whether editing was canceled.
 */
package com.norrivo.ledlightmusiccontrol;

public interface OnEditFinished {
    void EditFinished(LLMController controller, boolean canceled);
}

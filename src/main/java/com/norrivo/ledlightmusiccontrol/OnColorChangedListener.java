/*
 * Declares a one-method callback that delivers a single int color value.
 */
package com.norrivo.ledlightmusiccontrol;

public interface OnColorChangedListener {
    void OnColorChanged(int value);
}

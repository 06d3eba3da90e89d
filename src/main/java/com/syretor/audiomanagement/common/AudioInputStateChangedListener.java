/*
 * Callback that receives both the previous and the new audio input state.
 */
package com.syretor.audiomanagement.common;

import com.syretor.audiomanagement.input.InputState;

public interface AudioInputStateChangedListener {
    void onStateChange(InputState oldState, InputState newState);
}

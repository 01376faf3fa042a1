/*
 * Implemented by anything that accepts an LLMController through setController.
 */
package com.norrivo.ledlightmusiccontrol;

public interface iCommandSender {
     void setController(LLMController controller);
}

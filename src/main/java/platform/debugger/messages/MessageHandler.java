package platform.debugger.messages;

import system.EmulatableSystem;

/**
 * Expands the debug messages a program sends, such as the placeholders in them.
 */
public interface MessageHandler {
    /**
     * Returns the message as it is shown to the user.
     *
     * @param system the system that sent the message
     * @param message the message as it was sent
     * @return the expanded message
     */
    String handleMessage(EmulatableSystem system, String message);
}

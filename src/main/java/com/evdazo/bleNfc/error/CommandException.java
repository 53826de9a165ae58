/*
 * Checked exception the command classes throw when a send fails, is refused or is interrupted.
 */
package com.evdazo.bleNfc.error;

public class CommandException extends Exception {
    public CommandException(String detailMessage) {
        super(detailMessage);
    }
}

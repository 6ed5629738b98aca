/*
 * One callback that hands the dialog's confirmed string back to the caller.
 */
package com.elrato.messenger.interfaces;

/**
 * Receives the text confirmed in an input dialog.
 */
public interface InputTextListener {

    void onTextEntered(String text);
}

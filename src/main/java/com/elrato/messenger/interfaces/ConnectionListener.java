/*
 * A one-method callback with no arguments; implementers subscribe their topics again inside it.
 */
package com.elrato.messenger.interfaces;

/**
 * Told each time the MQTT client (re)connects, so subscriptions can be made again.
 */
public interface ConnectionListener {

    void onConnecting();
}

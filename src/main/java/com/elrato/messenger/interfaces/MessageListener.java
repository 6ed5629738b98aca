/*
 * Single callback taking the topic string and the raw message body string.
 */
package com.elrato.messenger.interfaces;

/**
 * Receives every MQTT message (topic and body) and the local "chat_mute_unmute" event.
 */
public interface MessageListener {

    void onMessageArrived(String topic, String message);
}

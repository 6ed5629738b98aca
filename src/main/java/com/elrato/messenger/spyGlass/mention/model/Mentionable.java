package com.elrato.messenger.spyGlass.mention.model;

/**
 * Something that can be offered as a mention suggestion and inserted into a message. Users
 * (CustomerModel) are the only kind.
 */
public interface Mentionable {
}

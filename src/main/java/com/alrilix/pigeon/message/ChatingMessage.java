package com.alrilix.pigeon.message;

/**
 * A chat message from the message server. It carries only the shared envelope fields.
 */
public class ChatingMessage extends AbstractMessage {
}

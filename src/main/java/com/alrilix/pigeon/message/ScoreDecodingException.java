package com.alrilix.pigeon.message;

/**
 * Indicates server message decoding exception. 
 *
 */
public class ScoreDecodingException extends Exception {}

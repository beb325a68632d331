package com.alrilix.pigeon;

/**
 * Extends Throwable directly, so catch (Exception) does not catch it.
 */
public class MemberBlockedException extends Throwable {

}

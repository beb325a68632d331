/*
 * Declares an empty interface, so implementing classes need no methods.
 */
package com.alrilix.pigeon.control;

public interface IPigeonInput {

}

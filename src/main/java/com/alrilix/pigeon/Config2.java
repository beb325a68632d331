/*
 * Declares two private methods, load and save, whose bodies are empty.
 */
package com.alrilix.pigeon;

public class Config2 {
	
	private void load() {
		
	}
	
	private void save() {
	}
}

package com.telbeza.lonestar.remote.exceptions;

/**
 * Thrown when TitleManagerConnection is used in the wrong state (already connected or
 * disconnected, or no service to bind). Unchecked, as connect() declares nothing.
 */
public class ClientStateException extends RuntimeException {

	public ClientStateException(String message) {
		super(message);
	}
}

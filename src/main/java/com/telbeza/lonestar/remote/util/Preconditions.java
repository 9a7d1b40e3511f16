package com.telbeza.lonestar.remote.util;

/**
 * Argument checks for the title client.
 */
public final class Preconditions {

	private Preconditions() {
	}

	/**
	 * Returns value; throws IllegalArgumentException with the message when it is null or an empty
	 * string.
	 */
	public static <T> T require(T value, String message) {
		if (value == null || (value instanceof CharSequence && ((CharSequence) value).length() == 0)) {
			throw new IllegalArgumentException(message);
		}
		return value;
	}
}

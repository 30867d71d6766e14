/*
 * Pairs a numeric status code with a message, which stays null until set.
 */
package com.ObdeVex;

final class StatusResult {
	public int code = 0;
	public String message = null;
}

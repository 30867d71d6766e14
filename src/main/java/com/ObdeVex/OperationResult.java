/*
 * Holds an outcome: a success flag, false by default, and a message.
 */
package com.ObdeVex;

class OperationResult{
	public boolean success = false;
	public String message = "";
}

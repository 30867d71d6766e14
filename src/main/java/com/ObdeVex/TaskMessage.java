/*
 * A plain mutable holder whose public fields start at zero or null; the tests find one in
 * Message.obj and branch on its type.
 */
package com.ObdeVex;

/**
 * A request or reply passed between the screens and the background tasks. requestId ties a reply
 * to its caller, type names the request or reply, and arg1, arg2, text and payload carry its data.
 */
final class TaskMessage {
	public int requestId = 0;
	public int type = 0;
	public int arg1 = 0;
	public int arg2 = 0;
	public String text = null;
	public Object payload = null;
}

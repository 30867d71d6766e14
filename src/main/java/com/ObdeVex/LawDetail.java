package com.ObdeVex;

/**
 * Holds a law's text and bounds. ranges stays null until set.
 */
final class LawDetail extends OperationResult {
	
	public int start = 0;
	public int end = 0;
	public boolean expanded = false;
	public String name = "";
	public String content = "";
	public String summary = "";
	public int[] ranges = null;
}

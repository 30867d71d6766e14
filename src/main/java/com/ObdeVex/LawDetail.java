package com.ObdeVex;

/**
 * Holds a database's update info: how many laws changed, their ids and the server's messages.
 * ids stays null until set.
 */
final class LawDetail extends OperationResult {
	
	public int count = 0;
	public int fromId = 0;
	public boolean expanded = false;
	public String titleMsg = "";
	public String popMsg = "";
	public String popUrl = "";
	public int[] ids = null;
}

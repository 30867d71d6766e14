/*
 * Holds display settings on top of OperationResult; strings start empty except url, which starts
 * null.
 */
package com.ObdeVex;

final class LawSettings extends OperationResult {

	public boolean enabled = false;
	public String title = "";
	public int textSize = 0;
	public boolean dark = false;
	public boolean hidden = false;
	public String author = "";
	public String source = "";
	public String url = null;
}

package com.ObdeVex;

import java.util.ArrayList;

/**
 * Holds one page of items with its page number and page count.
 */
final class LawListResult extends OperationResult {
	public int page = 0;
	public int pageCount = 0;
	ArrayList items = null;
}

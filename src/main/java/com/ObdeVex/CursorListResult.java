package com.ObdeVex;

import java.util.ArrayList;

/**
 * Holds one page of items with the list position of its first item and the record count.
 */
final class CursorListResult extends OperationResult {
	public int startIndex = 0;
	public int count = 0;
	ArrayList items = null;
}

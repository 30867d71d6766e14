package com.ObdeVex;

import java.util.ArrayList;

/**
 * Holds the first page of a search with the number of records found and the server's option.
 */
final class LawListResult extends OperationResult {
	public int count = 0;
	public int option = 0;
	ArrayList items = null;
}

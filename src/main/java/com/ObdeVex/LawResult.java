/*
 * Adds one law record to OperationResult; it starts as null.
 */
package com.ObdeVex;

final class LawResult extends OperationResult {
	public LawRecord law;
	
	public LawResult(){
		law = null;
	}
}

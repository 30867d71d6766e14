/*
 * Continue check plus progress callback; ImportThread returns false from both to stop.
 */
package com.ObdeVex;

interface CancelableProgressListener
{
	
	public abstract boolean canContinue();
	public abstract boolean onProgress(int total, int position);
}

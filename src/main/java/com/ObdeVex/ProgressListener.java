/*
 * Callbacks a long task uses to ask whether to continue and report position.
 */
package com.ObdeVex;

interface ProgressListener{
	public abstract boolean shouldContinue();
	public abstract boolean onProgressUpdate(int total, int position);
}

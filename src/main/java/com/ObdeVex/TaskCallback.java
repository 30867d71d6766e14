/*
 * One-method callback interface; implementers define what onComplete does.
 */
package com.ObdeVex;

public interface TaskCallback{
	public void onComplete();
}

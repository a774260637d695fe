/*
 * Gives AsyncCallable no-op pre- and post-execute hooks and a call that returns null; subclasses
 * override only what they need.
 */
package com.briderio.overlayvideoimage.models;

import tasks.AsyncCallable;

public abstract class BaseTask<R> implements AsyncCallable<R> {
	@Override
	public void onPreExecute() {
		
	}

	@Override
	public R call() throws Exception {
		return null;
	}

	@Override
	public void onPostExecute(R parameter) {
		
	}
}

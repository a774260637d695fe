package com.briderio.overlayvideoimage.models;

import tasks.Task;

/**
 * No-op defaults let subclasses override only the hooks they need; call yields null.
 */
public abstract class BaseTask<R> implements Task<R> {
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

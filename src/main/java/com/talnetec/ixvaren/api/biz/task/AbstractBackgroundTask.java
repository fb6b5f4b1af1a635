/*
 * Skeleton for a background task: subclasses implement execute and the work, and cancel only
 * raises a flag that isCancelled reports.
 */
package com.talnetec.ixvaren.api.biz.task;

public abstract class AbstractBackgroundTask<T1, T2> {
	protected T1[] params;
	protected T2 result;
	private boolean cancelled = false;

	protected abstract T2 doInBackground(T1... params);

	protected abstract void postExecute(T2 result);

	public abstract void execute(T1... params);
	
	public void cancel(){
		// Stops nothing by itself; work must poll isCancelled to honour it.
		cancelled = true;
	}
	
	protected void onPreExecute() {

	};

	protected void onPostExecute(T2 result) {
		
	};
	
	public boolean isCancelled(){
		return cancelled;
	}

}

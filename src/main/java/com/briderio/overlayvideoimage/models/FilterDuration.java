/*
 * Serializable time range holding start and end times, plus hour, minute and second strings and an
 * error message that nothing here sets. copy duplicates every field one by one; toString shows
 * only the two times.
 */
package com.briderio.overlayvideoimage.models;

import java.io.Serializable;

public class FilterDuration implements Serializable {

	private static final long serialVersionUID = 4247105508533406945L;

	public long StartTime, EndTime;
	private String _StartHours, _StartMinutes, _StartSeconds;
	private String _EndHours, _EndMinutes, _EndSeconds;
	private String Error;

	public FilterDuration copy() {
		FilterDuration fd = new FilterDuration();
		fd.StartTime = this.StartTime;
		fd.EndTime = this.EndTime;
		fd.Error = this.Error;
		fd._StartHours = this._StartHours;
		fd._StartMinutes = this._StartMinutes;
		fd._StartSeconds = this._StartSeconds;
		fd._EndHours = this._EndHours;
		fd._EndMinutes = this._EndMinutes;
		fd._EndSeconds = this._EndSeconds;
		return fd;
	}

	@Override
	public String toString() {
		try {
			return "StartTime=" + this.StartTime + " EndTime=" + this.EndTime + "\n";
		} catch (Exception ex) {
			return super.toString();
		}
	}
}

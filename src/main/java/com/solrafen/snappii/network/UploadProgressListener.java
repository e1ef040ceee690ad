/*
 * Receives upload start, finish and cancel events, plus cumulative byte progress against the
 * total.
 */
package com.solrafen.snappii.network;

public interface UploadProgressListener {

	enum UploadEvent {
		STARTED,
		FINISHED,
		CANCELED
	}

	void uploadEvent(UploadEvent event);

	void uploadProgressChanged(long progress, long total);
}

package com.milalia.eptt.core.internal;

public interface StorageApi {
	public interface StorageCallback {
		void onComplete();

		void onError(int errId, String errMsg);

		void onData(byte[] data);
	}

	/**
	 * openFile, loadFile and deleteFile return nothing, so their results come only through this
	 * callback.
	 */
	void setCallback(StorageCallback cb);

	void openFile(String filename);

	boolean saveFile(String filename, byte[] data);

	void loadFile(String filename);

	void deleteFile(String filename);
}

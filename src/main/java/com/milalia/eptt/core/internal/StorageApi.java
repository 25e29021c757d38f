package com.milalia.eptt.core.internal;

public interface StorageApi {
	public interface StorageCallback {
		void onStoreComplete();

		void onError(int errId, String errMsg);

		void onLoadComplete(byte[] data);
	}

	/**
	 * loadFile and deleteFile return nothing, so their results come only through this
	 * callback.
	 */
	void setCallback(StorageCallback cb);

	boolean storeFile(String filename, byte[] data);

	void loadFile(String filename);

	void deleteFile(String filename);

	void deleteFilesWithPrefix(String prefix);
}

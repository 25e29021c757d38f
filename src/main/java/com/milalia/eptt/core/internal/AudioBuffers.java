package com.milalia.eptt.core.internal;

import com.milalia.eptt.core.common.Packet;

/**
 * Abstracts the audio buffering and pool classes.
 */
public interface AudioBuffers {

	/**
	 * Encode voice data with the selected codec which produces an encoded blob.
	 */
	public EncodedBuffer encodePcmData(short[] pcmData);

	/**
	 * Receive notification of new recorded data.
	 */
	public interface RecordObserver {
		/**
		 * The system just received a voice blob.
		 */
		public void recordedVoiceBlob(EncodedBuffer voiceBlob);

		/**
		 * The system just received a voice data.
		 *
		 * @param voiceData
		 */
		public void recordedVoiceData(short[] voiceData);

		/**
		 * A blob burst is complete.
		 */
		public void voiceBlobBurstComplete();

		/**
		 * Another error.
		 */
		public void error(int errClass, String errMsg);

		/**
		 * The recording is complete.
		 */
		public void recordComplete();
	}

	/**
	 * Register the observer of what is recorded on a channel.
	 */
	public void registerObserver(int channel, RecordObserver observer);

	/**
	 * A new empty blob to fill.
	 */
	public EncodedBuffer createEncodedBuffer();

	/**
	 * Hand a blob back once it is used.
	 */
	public void freeBlob(EncodedBuffer blob);

	/**
	 * Returns the number of frames in the blob, 0 if validate is set and the codec rejects it.
	 */
	public int getBlobFrameCount(EncodedBuffer blob, boolean validate);

	/**
	 * Play a received blob on a channel.
	 */
	public int playBlob(int channel, EncodedBuffer blob);

	/**
	 * A blob that conceals a missing one on a channel.
	 */
	public EncodedBuffer concealmentBlob(int channel, int seq);

	/**
	 * Stop what a channel plays and records and free it.
	 */
	public void releaseChannel(int channel);

	/**
	 * 0 idle, 1 recording, 2 playing.
	 */
	public int getRecorderState(int channel);

	public int startVoicePlayback(int channel);

	public int stopVoicePlayback(int channel);

	public int startVoiceRecord(int channel);

	public int stopVoiceRecord(int channel);

	/**
	 * Frames per packet of the current voice quality, as sent in the voice header.
	 */
	public int getQualityFrames();

	/**
	 * Frames per packet of the codec, as announced to the server.
	 */
	public int getFramesPerPacket();

	/**
	 * An encoded voice buffer is a logical packet of voice data or other
	 * information which is passed to the lower layers.
	 */
	public static class EncodedBuffer {
		/* An instance counter */
		private static int instanceCount = 0;
		/* The total allocated buffer if allocated */
		public byte[] data = null;
		/* The length of the valid data in the allocated buffer */
		public int length = 0;
		/* Current status of the blob */
		public int status = 0;
		/* An arbitrary bitmask for private communication between layers */
		public int flags = 0;
		/* A serial for the blob */
		public int serial = instanceCount++;

		/**
		 * Delegates to copy() instead of Object.clone, so it never throws
		 * CloneNotSupportedException even though the class is not Cloneable.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}

		/**
		 * Read l bytes of data from the packet into this buffer.
		 */
		public void readFrom(Packet packet, int l) {
			// data must already hold at least l bytes, or the loop throws. length is set first
			// because it bounds the loop.
			this.length = l;

			/* Decode the actual data */
			for (int i = 0; i < length; i++) {
				// Only the low 8 bits of each unpacked value are kept.
				data[i] = (byte) packet.unpack8();
			}
		}


		public EncodedBuffer copy() {
			// The new instance takes a serial from the counter, which is then overwritten, so the
			// copy carries the original's serial.
			EncodedBuffer blob = new EncodedBuffer();
			blob.serial = this.serial;
			blob.length = this.length;
			blob.status = this.status;
			blob.flags = this.flags;

			// The whole allocated array is copied, not just the first length bytes. A null or
			// empty array leaves the copy with null data.
			if (this.data != null && this.data.length > 0) {
				blob.data = new byte[this.data.length];
				System.arraycopy(this.data, 0, blob.data, 0, this.data.length);
			}
			else {
				blob.data = null;
			}

			return blob;
		}
	}
}

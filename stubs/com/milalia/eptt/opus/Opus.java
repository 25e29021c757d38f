package com.milalia.eptt.opus;

import com.milalia.eptt.codec.Codec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

/**
 * Stand-in for the native Opus wrapper (libjniopus), which can't be had: it hands the work on to
 * the pure-Java Opus codec concentus, 16 kHz mono, 20 ms frames, with only the members the voice
 * code calls.
 *
 * A blob is one byte of frame count, then each frame as one length byte and its Opus bytes; a
 * frame of length 0 is a lost one, which the decoder conceals.
 */
public class Opus implements Codec {

	private static final int SAMPLE_RATE = 16000;
	private static final int FRAME_SAMPLES = 320;
	private static final int MAX_BLOB = 255;

	private OpusEncoder encoder;
	private OpusDecoder decoder;
	private int numFrames;
	private int bitrate;
	private int gain;

	public void init() {
		setQuality(10);
	}

	public int getFrameCount(byte[] blob, int len) {
		return (blob == null || len < 1) ? 0 : blob[0] & 0xff;
	}

	public int fillHole(byte[] enc, int len) {
		enc[0] = (byte) len;
		Arrays.fill(enc, 1, len + 1, (byte) 0);
		return len + 1;
	}

	public boolean isBlobValid(byte[] blob, int len) {
		if (blob == null || len < 1 || len > blob.length || blob[0] == 0) {
			return false;
		}
		int pos = 1;
		for (int i = 0; i < (blob[0] & 0xff) && pos < len; i++) {
			pos += 1 + (blob[pos] & 0xff);
		}
		return pos == len;
	}

	public void initEncoder() {
		try {
			encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
			encoder.setBitrate(bitrate);
		} catch (OpusException e) {
			throw new IllegalStateException(e);
		}
	}

	public void initDecoder() {
		try {
			decoder = new OpusDecoder(SAMPLE_RATE, 1);
			decoder.setGain(gain);
		} catch (OpusException e) {
			throw new IllegalStateException(e);
		}
	}

	public void cleanupEncoder() {
		encoder = null;
	}

	public void cleanupDecoder() {
		decoder = null;
	}

	/**
	 * The gain is in tenths of a dB; Opus takes 1/256 dB.
	 */
	public void setDecoderGain(int gain) {
		this.gain = gain * 256 / 10;
		if (decoder != null) {
			decoder.setGain(this.gain);
		}
	}

	/**
	 * Lower quality packs more frames in a blob at a lower bitrate: 2 gives 6 frames at 8 kbit/s,
	 * 5 gives 4 at 11 kbit/s, 10 gives 3 at 16 kbit/s.
	 */
	public void setQuality(int quality) {
		numFrames = getNumFramesForQuality(quality);
		bitrate = 6000 + 1000 * quality;
		if (encoder != null) {
			encoder.setBitrate(bitrate);
		}
	}

	public int getPcmInLen() {
		return numFrames * FRAME_SAMPLES;
	}

	public int getNumFrames() {
		return numFrames;
	}

	public byte[] encode(int numFrames, short[] pcm) {
		byte[] blob = new byte[MAX_BLOB];
		int maxFrameBytes = Math.min(255, (MAX_BLOB - 1) / numFrames - 1);
		int pos = 1;
		try {
			for (int i = 0; i < numFrames; i++) {
				int n = encoder.encode(pcm, i * FRAME_SAMPLES, FRAME_SAMPLES, blob, pos + 1, maxFrameBytes);
				blob[pos] = (byte) n;
				pos += 1 + n;
			}
		} catch (OpusException e) {
			throw new IllegalStateException(e);
		}
		blob[0] = (byte) numFrames;
		return Arrays.copyOf(blob, pos);
	}

	public short[] decode(byte[] enc) {
		int frames = enc[0] & 0xff;
		short[] pcm = new short[frames * FRAME_SAMPLES];
		int pos = 1;
		try {
			for (int i = 0; i < frames; i++) {
				int n = enc[pos] & 0xff;
				decoder.decode(n == 0 ? null : enc, pos + 1, n, pcm, i * FRAME_SAMPLES, FRAME_SAMPLES, false);
				pos += 1 + n;
			}
		} catch (OpusException e) {
			return null;
		}
		return pcm;
	}

	public int getNumFramesForQuality(int quality) {
		return quality <= 2 ? 6 : quality <= 5 ? 4 : 3;
	}
}

package com.milalia.eptt.codec;

/**
 * Contract for an audio codec that turns PCM16 samples into encoded bytes and back; the encoder
 * and decoder each have their own init and cleanup calls.
 */
public interface Codec {

	public void init();

	public int getFrameCount(byte[] blob, int len);
	
	public int fillHole(byte[] enc, int len);
	
	public boolean isBlobValid(byte[] blob, int len);

	public void initEncoder();

	public void initDecoder();

	public void cleanupEncoder();
	
	public void cleanupDecoder();

	/**
	 * Sets the decoder gain
	 */
	public void setDecoderGain(int gain);
	
	public void setQuality(int quality);
	
	/**
	 * @return the length of the PCM data that this Codec expects to buffer
	 */
	public int getPcmInLen();
	
	/**
	 * @return the number of frames this Codec expects to buffer when encoding
	 */
	public int getNumFrames();

	/** 
	 * Encodes the given PCM16 buffer.
	 */
	public byte[] encode(int numFrames, short[] pcm);

	/**
	 * Decodes the given encoded buffer to PCM.
	 */
	public short[] decode(byte[] enc);

	public int getNumFramesForQuality(int quality);
}

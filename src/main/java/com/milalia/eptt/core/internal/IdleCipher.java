/*
 * Declares the cipher operations of the core: session key setup, encryption and signing of
 * transactions, ECDH and ECDSA key handling, challenge checks, voice blob encryption per session
 * and burst, idle message and call data encryption, and HMAC signing of signaling, SOD and list
 * management packets. Most methods throw CoreException; the idle message, call data, nonce, hash
 * and certificate methods declare none and answer through boolean, int or byte array results.
 */
package com.milalia.eptt.core.internal;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.error.CoreException;
import com.milalia.eptt.core.internal.AudioBuffers.EncodedBuffer;

/**
 * Cipher operations for transactions, signaling, idle messages and call data.
 */
public interface IdleCipher {
	/**
	 * Set the key in the transmit / receive.
	 */
	void setKey(int alg, byte[] perSessionKey, byte[] perSessionIv)
			throws CoreException;

	void reset();

	/**
	 * Set the global sequence encoder and decoder state.
	 */
	public void setGlobalSequenceStart(int seed1, int seed2);

	/**
	 * Takes only the body and returns an int, while decryptTransaction also takes an application
	 * id and returns a boolean.
	 */
	int encryptTransaction(byte[] escBody)
			throws CoreException;

	/*
	 * Decrypt list management message
	 */
	boolean decryptTransaction(int appId, byte[] escBody)
			throws CoreException;

	/**
	 * Signing and verifying both take a key string with the body; only verifying takes an
	 * application id and gives a boolean result.
	 */
	void signTransaction(String key, byte[] escBody)
			throws CoreException;

	boolean verifyTransaction(int appId, String key, byte[] escBody)
			throws CoreException;

	public byte[] getEcDhPublicKey()
			throws CoreException;

	public byte[] getEcDsaPublicKey()
			throws CoreException;

	public boolean ecdsaSignData(byte[] inputData, byte[] publicKey,
								 byte[] signature) throws CoreException;

	/**
	 * Takes a packet and an offset as well as inputData, unlike ecdsaSignData, which works on byte
	 * arrays alone.
	 */
	public boolean verifyDsaSignature(Packet packet, int offset,
									  byte[] inputData, byte[] publicKey, byte[] signature)
			throws CoreException;

	public boolean verifyChallengeResponse(byte[] challenge, byte[] signature,
										   byte[] publicKey) throws CoreException;

	public boolean keyAgreement(byte[] ecDhPublicKey, byte[] encrCallKey,
								byte[] authCallKey, int sessionId, boolean asRecordServer)
			throws CoreException;

	/* ==================== Record Call PCT methods ==================== */

	public void encryptVoiceBlob(int sessionId, int burstId,
								 EncodedBuffer encodedBuffer) throws CoreException;

	/**
	 * Takes the same session and burst ids as encryptVoiceBlob and returns nothing.
	 */
	public void decryptVoiceBlob(int sessionId, int burstId,
								 EncodedBuffer encodedBuffer) throws CoreException;

	public byte[] reWrapRecordedCallKey(byte[] wrapperKey) throws CoreException;

	public boolean encryptIdleMessage(Packet packet, int sequence,
									  int burstIndex, int burstMicroIndex);

	public boolean encryptCallData(int sessionId, int callId,
								   int burstSequence, byte[] burstChallenge, int microSequence, int blockCount);

	/**
	 * Its last two arguments are a media packet count and fmi, not the burst index pair that
	 * encryptIdleMessage takes.
	 */
	public boolean decryptIdleMessage(Packet packet, int sequence,
									  int mediaPacketCount, int fmi);

	public boolean decryptCallData(int sessionId, int callId,
								   int burstSequence, byte[] burst, int mediaPacketSize, int blockCount);

	public int getVoicePrivacyVersion();

	/**
	 * Set the voice privacy version.
	 */
	public void setVoicePrivacyVersion(int voicePrivacyVersion);

	public byte[] generateChallenge();

	public byte[] getSha384(byte[] dataAToHash);

	public void setIdleNonce(byte[] fmiNonce);

	public byte[] getTransactionNonce();

	/**
	 * Both certificate setters take the certificate as a string and return an int, as
	 * isServerPublicKeyValid does.
	 */
	public int setServerPublicKeyCertificate(String serverPublicKeyCertificate);

	public int setIntermediatePublicKeyCertificate(
			String intermediatePublicKeyCertificate);

	public void signSignalingPacketHmac(int packetLength, Packet packet)
			throws CoreException;

	/**
	 * Takes an offset and a contents length into the packet plus the signature to check, where
	 * signing takes only the packet length.
	 */
	public boolean verifySignalingHmacSignature(int packetLength,
												Packet packet, int packetOffset, int packetContentsLength,
												byte[] signature) throws CoreException;

	/**
	 * Same shape as the signaling pair above, applied to SOD packets.
	 */
	public void signSodPacketHmac(int packetLength, Packet packet)
			throws CoreException;

	public boolean verifySodHmacSignature(int packetLength, Packet packet,
										  int packetOffset, int packetContentsLength, byte[] signature)
			throws CoreException;

	public void signListManagementTransaction(String signature, byte[] b,
											  byte[] hmac) throws CoreException;

	public int isServerPublicKeyValid(String serverCert);
}

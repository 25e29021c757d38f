/*
 * Connects the IdleCipher interface to a native voice privacy library through one JniVoicePrivacy
 * instance, which the constructor creates and initialises. Most methods hand a buffer to the
 * native side and, when the result is not null, copy it back over the caller's array in place; a
 * null result gives false or a CoreException. The class also keeps Java-side MAC sequence counters
 * for signalling sockets, for SOD calls and for web transactions. SOD calls use one shared pair
 * below version 3 and eight per-call pairs from version 3 on. keyAgreement, setIdleNonce and
 * setKey reset these counters, the sign methods stamp and advance the transmit counters, and the
 * verify methods reject received numbers that are not above the last accepted one. loadKey and
 * generateKey move a 145-byte ECDSA key pair between a file stream and the native library.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.error.CoreException;
import com.milalia.eptt.core.internal.AudioBuffers.EncodedBuffer;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.vplib.JniVoicePrivacy;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Wrapper around the native voice privacy library
 */
public class RealVoicePrivacy implements IdleCipher {
	/**
	 * socketId indexes the two sig counter arrays directly, so an id outside 0..1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int SIG_SOCKETS_MAX = 2;

	private JniVoicePrivacy jniVp;
	/**
	 * Cached copy of the version given to setVoicePrivacyVersion; below 3 the SOD methods use the
	 * V2 counters, otherwise the per-call V3 arrays.
	 */
	private int version = 2;

	/**
	 * Transmit counters hold the next number to send. Receive counters hold the last number
	 * accepted and are set to -1 on reset so that 0 passes first. Until a reset runs they keep
	 * Java's default 0, so an incoming 0 is rejected.
	 */
	private int[] sigMacSequenceNumberTx = new int[SIG_SOCKETS_MAX];
	private int[] sigMacSequenceNumberRx = new int[SIG_SOCKETS_MAX];

	private int sodMacSequenceNumberTxV2;
	private int sodMacSequenceNumberRxV2;
	/**
	 * Eight slots indexed by callId 0..7; under version 3 any callId outside that range falls back
	 * to the V2 counters.
	 */
	private int[] sodMacSequenceNumberTxV3 = new int[8];
	private int[] sodMacSequenceNumberRxV3 = new int[8];

	/**
	 * Used by encryptTransaction, verifyTransaction and decryptTransaction.
	 */
	private int webMacSequenceNumberTx;
	private int webMacSequenceNumberRx;

	private static final String TAG = "RVP";

	public RealVoicePrivacy() {
		Debugger.i(TAG, "NEW!");
		jniVp = new JniVoicePrivacy();
		// Runs before any other native call can be made, so every method can rely on an
		// initialised library.
		jniVp.init();
	}
	
	/**
	 * @return null if failed
	 * 
	 */
	private byte[] generateEcDsaKey() {
		Debugger.i(TAG,"generateEcDsaKey");
		return jniVp.generateEcDsaKey();
	}
	
	/**
	 * sets an ecdsa private key from file, returns success boolean
	 * 
	 */
	private boolean setEcDsaKey(byte[] priv, byte[] pub) {
		// Only the public key is logged, as hex.
		Debugger.s(TAG,"setEcDsaKey, publicKey="+Helpers.toHexString(pub));
		return jniVp.setEcDsaKey(priv, pub);
	}

	@Override
	public void reset() {}

	@Override
	public void setVoicePrivacyVersion(int vpVersion) {
		version = vpVersion;
		// Stored both here and on the native side; the local copy decides which SOD counter set is
		// used.
		jniVp.setVoicePrivacyVersion(vpVersion);
	}
	
	@Override
	public int getVoicePrivacyVersion() {
		return version;
	}

	@Override
	public int setIntermediatePublicKeyCertificate(String certificate) {
		return jniVp.setIntermediatePublicKeyCertificate(certificate);
	}

	@Override
	public int setServerPublicKeyCertificate(String certificate) {
		return jniVp.setServerPublicKeyCertificate(certificate);
	}

	@Override
	public int isServerPublicKeyValid(String certificate) {
		return jniVp.isServerPublicKeyValid(certificate);
	}

	/**
	 * Verifies idle messages, if true, data will be replaced with decrypted
	 * data
	 * 
	 * @param pack
	 * @param offset
	 * @param len
	 * @param replayCounter
	 * @return true if verified and decrypted
	 */
	@Override
	public boolean decryptIdleMessage(Packet pack, int offset, int len,
			int replayCounter) {
		// Only the first len bytes of the native result are copied back at offset, so on success
		// the plaintext replaces the input in pack.data; on null the packet is left unchanged.
		byte[] out = jniVp.decryptIdleMessage(pack.data, offset, len,
				replayCounter);
		if (out != null) {
			for (int i = 0; i < len; i++) {
				pack.data[offset + i] = out[i];
			}
			return true;
		}

		return false;
	}

	/**
	 * takes an encoded buffer to decode
	 * @throws CoreException 
	 */
	@Override
	public void decryptVoiceBlob(int stubbed, int ssrc,
			EncodedBuffer localEncodedBuffer) throws CoreException {
		// The byte count is length plus flags, starting at data[0]; for example, length 20 and
		// flags 1 process and copy back 21 bytes.
		byte[] out = jniVp
				.decryptVoiceBlob(stubbed, ssrc, localEncodedBuffer.data,
						localEncodedBuffer.length + localEncodedBuffer.flags);
		if (out != null) {
			for (int i = 0; i < localEncodedBuffer.length
					+ localEncodedBuffer.flags; i++) {
				localEncodedBuffer.data[i] = out[i];
			}
		} else {
			throw new CoreException("JNI Failure");
		}
	}

	/**
	 * uses ecdsa signing key to generate a signature for given data.
	 * 
	 * @param inData
	 *            input data to be signed
	 * @param r
	 *            OUTPUT array, r component of DSA signature
	 * @param s
	 *            OUTPUT array, s component of DSA signature
	 */
	@Override
	public boolean ecdsaSignData(byte[] inData, byte[] r, byte[] s) throws CoreException {
		// The native output carries r in bytes 0..47 and s in bytes 48..95, so r and s must each
		// hold at least 48 bytes.
		byte[] output = jniVp.ecdsaSignData(inData, inData.length);
		if (output != null) {
			for (int i = 0; i < 48; i++) {
				r[i] = output[i];
			}
			for (int i = 0; i < 48; i++) {
				s[i] = output[i + 48];
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * takes an decoded buffer to encode
	 * @throws CoreException 
	 */
	@Override
	public void encryptVoiceBlob(int stubbed, int ssrc,
			EncodedBuffer localEncodedBuffer) throws CoreException {
		byte[] out = jniVp
				.encryptVoiceBlob(stubbed, ssrc, localEncodedBuffer.data,
						localEncodedBuffer.length + localEncodedBuffer.flags);
		if (out != null) {
			for (int i = 0; i < localEncodedBuffer.length
					+ localEncodedBuffer.flags; i++) {
				localEncodedBuffer.data[i] = out[i];
			}
		} else {
			throw new CoreException("JNI Failure");
		}
	}

	@Override
	public byte[] generateChallenge() {
		return jniVp.generateChallenge();
	}

	@Override
	public byte[] getEcDhPublicKey() throws CoreException {
		return jniVp.getEcDhPublicKey();
	}
	
	@Override
	public byte[] getEcDsaPublicKey() throws CoreException {
		Debugger.i(TAG,"getEcDsaPublicKey");
		return jniVp.getEcDsaPublicKey();
	}

	@Override
	public boolean keyAgreement(byte[] peerPublicKey, byte[] idleNonce,
			byte[] signature, int isBinary, boolean isInitial) throws CoreException
	{
		Debugger.i(TAG,"keyAgreement");
		// On success every counter is reset, all eight V3 SOD slots included: each transmit
		// counter to 0 and each receive counter to -1. On failure they keep their values.
		boolean res = jniVp.keyAgreement(peerPublicKey, idleNonce, signature, isBinary, 0, isInitial);
		if (res == true) {
			for (int i = 0; i < SIG_SOCKETS_MAX; i++) {
				sigMacSequenceNumberTx[i] = 0;
				sigMacSequenceNumberRx[i] = -1;
			}
			
			for (int i = 0; i < 8; i++) {
				sodMacSequenceNumberTxV3[i] = 0;
				sodMacSequenceNumberRxV3[i] = -1;
			}
			sodMacSequenceNumberTxV2 = 0;
			sodMacSequenceNumberRxV2 = -1;
			
			webMacSequenceNumberTx = 0;
			webMacSequenceNumberRx = -1;
			
		}
		return res;
	}

	@Override
	public void setGlobalSequenceStart(int sequenceNumber, int initialValue) {
		jniVp.setGlobalSequenceStart(sequenceNumber, initialValue);
	}

	@Override
	public void setIdleNonce(byte[] nonce) {
		// Unlike keyAgreement, this leaves the per-call V3 SOD counters untouched; setKey resets
		// those one call at a time.
		jniVp.setIdleNonce(nonce);
		for (int i = 0; i < SIG_SOCKETS_MAX; i++) {
			sigMacSequenceNumberTx[i] = 0;
			sigMacSequenceNumberRx[i] = -1;
		}
		sodMacSequenceNumberTxV2 = 0;
		sodMacSequenceNumberRxV2 = -1;
		
		webMacSequenceNumberTx = 0;
		webMacSequenceNumberRx = -1;
	}

	@Override
	public void setKey(int k, byte[] k0, byte[] k1) throws CoreException {
		// A k outside 0..7 does nothing at all: no counter reset and no native call. The counters
		// are reset before the native call, so they are already reset even if it fails and throws.
		if (k >= 0 && k < 8) {
			sodMacSequenceNumberTxV3[k] = 0;
			sodMacSequenceNumberRxV3[k] = -1;
			if (!jniVp.setKey(k, k0, k1)) {
				throw new CoreException("JNI Failure");
			}
		}
	}

	@Override
	public void signListManagementTransaction(String transaction, byte[] nonce, byte[] signature)
			throws CoreException
	{
		// The transaction is encoded with iso-latin-1, whereas signTransaction uses
		// String.getBytes() and so the platform default charset.
		byte[] bytes = Helpers.stringToByteArray(transaction, "iso-latin-1");
		
		boolean res = jniVp.signListManagementTransaction(bytes, bytes.length, nonce, nonce.length, signature, signature.length);

		if (!res) {
			throw new CoreException("JNI Failure");
		}
	}

	@Override
	public void signSignalingPacketHmac(int socketId, Packet pack)
			throws CoreException
	{
		// The MAC covers pack.data up to pack.len before the trailer is appended and uses the
		// current transmit number. The trailer is two single bytes, a 32-bit number and the first
		// 24 digest bytes, 30 bytes in all. The post-increment writes the old value: counter 5
		// sends 5 and leaves 6. A null digest throws before the counter moves.
		byte[] md = jniVp.signSignalingPacketHmac(socketId, pack.data,
				pack.len, sigMacSequenceNumberTx[socketId]);
		if (md != null) {
			// HMAC trailer: type, tag, sequence number, digest
			pack.pack8(29);
			pack.pack8(12);
			pack.pack32(sigMacSequenceNumberTx[socketId]++);
			pack.packData(md, 0, 24);
		} else {
			throw new CoreException("MAC key invalid");
		}
	}

	@Override
	public void signSodPacketHmac(int callId, Packet pack) throws CoreException {
		int currentMacSequenceNumber;
		// Counter choice, for example: version 2 uses the V2 counter; version 3 with callId 3 uses
		// V3 slot 3; version 3 with callId 9 uses the V2 counter.
		if (version < 3) {
			currentMacSequenceNumber = sodMacSequenceNumberTxV2;
		} else if (callId >= 0 && callId < 8) {
			currentMacSequenceNumber = sodMacSequenceNumberTxV3[callId];
		} else {
			currentMacSequenceNumber = sodMacSequenceNumberTxV2;
		}
		
		byte[] md = jniVp.signSodPacketHmac(callId, pack.data,
				pack.len, currentMacSequenceNumber);
		if (md != null) {
			// HMAC trailer: type, tag, sequence number, digest
			pack.pack8(29);
			pack.pack8(11);
			pack.pack32(currentMacSequenceNumber);
			pack.packData(md, 0, 24);
		} else {
			throw new CoreException("MAC key invalid");
		}
		
		// The same choice is repeated so that the counter just used advances. This happens only
		// after the trailer is written; the exception above skips it.
		if (version < 3) {
			sodMacSequenceNumberTxV2++;
		} else if (callId >= 0 && callId < 8) {
			sodMacSequenceNumberTxV3[callId]++;
		} else {
			sodMacSequenceNumberTxV2++;
		}
	}

	@Override
	public boolean verifyChallengeResponse(byte[] data, byte[] publicKey, byte[] signature)
			throws CoreException
	{
		return jniVp.verifyDsaSignatureInternal(data, data.length, publicKey, signature);
	}
	
	@Override
	public boolean verifyDsaSignature(Packet pack, int packData, byte[] data, byte[] publicKey, byte[] signature)
			throws CoreException
	{
		// packData is a byte count taken from the start of pack.data; for example, packData 10 and
		// a 5-byte data give a 15-byte buffer with pack bytes first.
		byte[] dataToVerify = new byte[packData + data.length];
		
		for (int i = 0; i < packData; i++) {
			dataToVerify[i] = pack.data[i];
		}
		for (int i = packData; i < packData + data.length; i++) {
			dataToVerify[i] = data[i - packData];
		}
		
		return jniVp.verifyDsaSignatureInternal(dataToVerify, packData + data.length, publicKey, signature);
	}

	@Override
	public boolean verifySignalingHmacSignature(int socketId, Packet pack,
			int packLen, int sequenceNumber, byte[] bytes) throws CoreException
	{
		// Replay check done before any native call. For example, if the last accepted number is 7,
		// then 7 is rejected and 8 goes to the native verifier. Gaps are allowed, so 12 may follow
		// 8. The counter only moves on a successful verification, so a packet that fails does not
		// consume a number.
		if (sequenceNumber <= sigMacSequenceNumberRx[socketId]) {
			Debugger.i("EIC", "Sequence number replication " + Integer.toString(sequenceNumber) + " <= " + Integer.toString(sigMacSequenceNumberRx[socketId]));
			return false;
		} else {
			boolean res = jniVp.verifySignalingHmacSignature(socketId, pack.data,
										packLen, sequenceNumber, bytes);
			if (res) {
				sigMacSequenceNumberRx[socketId] = sequenceNumber;
			}
			return res;
		}
	}

	@Override
	public boolean verifySodHmacSignature(int callId, Packet pack,
			int packLen, int sequenceNumber, byte[] bytes) throws CoreException {
		int currentSequenceNumber;
		// Counter selection matches signSodPacketHmac; the update after verification repeats the
		// same choice.
		if (version < 3) {
			currentSequenceNumber = sodMacSequenceNumberRxV2;
		} else if (callId >= 0 && callId < 8) {
			currentSequenceNumber = sodMacSequenceNumberRxV3[callId];
		} else {
			currentSequenceNumber = sodMacSequenceNumberRxV2;
		}
		
		if (sequenceNumber <= currentSequenceNumber) {
			Debugger.i("EIC", "Sequence number replication on call " + callId + ", " + Integer.toString(sequenceNumber) + " <= " + Integer.toString(currentSequenceNumber));
			return false;
		} else {
			boolean res = jniVp.verifySodHmacSignature(callId, pack.data,
										packLen, sequenceNumber, bytes);
			if (res) {
				if (version < 3) {
					sodMacSequenceNumberRxV2 = sequenceNumber;
				} else if (callId >= 0 && callId < 8) {
					sodMacSequenceNumberRxV3[callId] = sequenceNumber;
				} else {
					sodMacSequenceNumberRxV2 = sequenceNumber;
				}
			}
			return res;
		}
	}

	/**
	 * loads the ecdsa key pair from the given stream.
	 */
	public boolean loadKey(FileInputStream fis) {
		// Expected file layout is 48 private-key bytes followed by 97 public-key bytes, the same
		// order generateKey writes.
		byte[] ecDsaPriv = new byte[48];
		byte[] ecDsaPub = new byte[97];

		boolean success = false;
		int bytesRead = 0;

		try {
			bytesRead += fis.read(ecDsaPriv, 0, 48);
			bytesRead += fis.read(ecDsaPub, 0, 97);
			fis.close();

			// Each array is read by a single read call, so a short file, a partial read or an
			// end-of-stream -1 makes the sum differ from 145 and the key is not set; for example,
			// 48 plus -1 gives 47.
			if (bytesRead == 145) {
				if (setEcDsaKey(ecDsaPriv, ecDsaPub)) {
					success = true;
				} else {
					Debugger.e(TAG, "Failed to set ec dsa key");
					success = false;
				}
			} else {
				success = false;
			}
		} catch (FileNotFoundException e) {
			Debugger.e(TAG, "failure reading keyfile", e);
		} catch (IOException e) {
			Debugger.e(TAG, "failure reading keyfile", e);
		} finally {
			try {
				// The stream is closed on every path, including after the close in the try block
				// and after exceptions; close errors are ignored.
				fis.close();
			} catch (IOException e) {}
		}
		return success;
	}

	public boolean generateKey(FileOutputStream fos) {
		byte[] ecDsaKey = generateEcDsaKey();
		
		boolean ok = false;

		// The native result is split as 48 private bytes and then 97 public bytes (48 + 97 = 145).
		if (ecDsaKey != null && ecDsaKey.length == 145){
			byte[] ecDsaPriv = new byte[48];
			byte[] ecDsaPub = new byte[97];
			
			for (int i=0; i<48; i++){
				ecDsaPriv[i] = ecDsaKey[i];
			}
			
			for (int i=0; i<97; i++){
				ecDsaPub[i] = ecDsaKey[48+i];
			}
			// sets the key, then stores it
			ok = setEcDsaKey(ecDsaPriv, ecDsaPub);
			// The key is installed in the native library before anything is written, so a failed
			// install leaves the file empty and only closes the stream.
			if(!ok){
				Debugger.e(TAG, "failed to generate ec dsa key");
				try {
					fos.close();
				} catch (IOException e) {}
				return false;
			}
			ok = false;

			try {
				// Writes all 145 bytes one at a time in the private-then-public order that loadKey
				// reads back.
				for (int i = 0; i < ecDsaKey.length; i++) {
					fos.write((int) ecDsaKey[i]);
					ok=true;
				}

				fos.close();
			} catch (FileNotFoundException e) {
				Debugger.e(TAG, "failure writing keyfile", e);
				ok = false;
			} catch (IOException e) {
				Debugger.e(TAG, "failure writing keyfile", e);
				ok = false;
			} finally {
				try {
					fos.close();
				} catch (IOException e) {}
			}
		}else{
			Debugger.e(TAG, "Unable to generate EcDsaKey");
			try {
				fos.close();
			} catch (IOException e) {}
		}

		return ok;
	}

	public byte[] getPublicKeyHash() {
		return null;
	}

	@Override
	public boolean encryptIdleMessage(Packet pack, int offset, int len,
			int sequenceNumber) {
		byte[] out = jniVp.encryptIdleMessage(pack.data, offset, len,
				sequenceNumber);
		if (out != null) {
			for (int i = 0; i < len; i++) {
				pack.data[offset + i] = out[i];
			}
			return true;
		}

		return false;
	}

	@Override
	public boolean encryptCallData(int chan, int callMac0, int callMac1,
			byte[] out, int offset, int len) {
		// len bytes at offset in out are replaced in place by the native result; callMac0 and
		// callMac1 are passed after len in the native argument order.
		byte[] encrypted = jniVp
				.encryptCallData(chan, out, offset, len, callMac0, callMac1);
		if (encrypted != null) {
			for (int i = 0; i < len; i++) {
				out[offset + i] = encrypted[i];
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean decryptCallData(int chan, int callMac0, int callMac1,
			byte[] out, int offset, int len) {
		byte[] decrypted = jniVp
				.decryptCallData(chan, out, offset, len, callMac0, callMac1);
		if (decrypted != null) {
			for (int i = 0; i < len; i++) {
				out[offset + i] = decrypted[i];
			}
			return true;
		}
		return false;
	}

	@Override
	public byte[] getTransactionNonce() {
		return jniVp.getTransactionNonce();
	}

	@Override
	public void signTransaction(String transactionJson,
			byte[] txSignature) throws CoreException {
		
		// String.getBytes() here uses the platform default charset.
		byte[] json = transactionJson.getBytes();
		
		boolean res = jniVp.signTransaction(json, json.length, 
				txSignature);

		if (!res) {
			throw new CoreException("JNI Failure");
		}
	}

	@Override
	public boolean verifyTransaction(int data,
			String transactionJson, byte[] txSignature) throws CoreException {
		byte[] json = transactionJson.getBytes();
		
		boolean res = jniVp.verifyTransaction(json, json.length, txSignature);
		if (res) {
			// No replay check happens here; on success the data argument becomes the last received
			// web sequence number, which decryptTransaction compares against.
			webMacSequenceNumberRx = data;
		}
		return res;
	}

	@Override
	public int encryptTransaction(byte[] data) throws CoreException {
		// The counter is incremented before use, so the first transaction after a reset uses 1. It
		// stays advanced even when encryption fails and -1 is returned. Encryption reuses the
		// idle-message native call over the whole array and copies every output byte back from
		// index 0.
		webMacSequenceNumberTx++;
		byte[] out = jniVp.encryptIdleMessage(data, 0, data.length, webMacSequenceNumberTx);
        if (out != null) {
            int j = 0;
            for (byte b: out) {
                data[j] = b;
                j++;
            }
            return webMacSequenceNumberTx;
        }
		return -1;
	}

	@Override
	public boolean decryptTransaction(int sequenceNumber, byte[] data)
			throws CoreException
	{
		// Numbers at or below webMacSequenceNumberRx are rejected without a native call. A
		// successful decrypt here does not change that counter; only verifyTransaction sets it.
		if (sequenceNumber <= webMacSequenceNumberRx) {
			Debugger.i("EIC", "Sequence number replication " + Integer.toString(sequenceNumber) + " <= " + Integer.toString(webMacSequenceNumberRx));
			return false;
		} else {
			byte[] out = jniVp.decryptIdleMessage(data, 0, data.length, sequenceNumber);
			if (out != null) {
				int j = 0;
				for (byte b: out) {
					data[j] = b;
					j++;
				}
				return true;
			}
			
			return false;
		}
	}

	@Override
	public byte[] getSha384(byte[] input) {

		MessageDigest hash = null;

		try {
			// Uses the JDK MessageDigest, giving a 48-byte digest; null is returned only if
			// SHA-384 is unavailable.
			hash = MessageDigest.getInstance("SHA-384");
			hash.update(input);
			return hash.digest();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;

	}

	@Override
	public byte[] reWrapRecordedCallKey(byte[] privKey) throws CoreException {
		Debugger.i(TAG, "reWrapRecordedCallKey");
		// A null native result becomes a CoreException, so callers never receive null from this
		// method.
		byte[] wrappedKey = jniVp.reWrapRecordedCallKey(privKey);

		if (wrappedKey != null) {
			return wrappedKey;
		} else {
			throw new CoreException("JNI Failure");
		}

	}

	public void setRecordedCallKey(byte[] wrappedKey, byte[] iv, int keyCtr) throws CoreException {
		boolean res = jniVp.setRecordedCallKey(wrappedKey, iv, keyCtr);

		if (!res) {
			throw new CoreException("JNI Failure");
		}
	}

	public void decryptRecordedVoiceBlob(int keyCtr,
			EncodedBuffer encodedBuffer) throws CoreException {
		// Uses the same length-plus-flags byte count and in-place copy as decryptVoiceBlob, with
		// keyCtr passed to the native call unchanged.
		final byte[] out = this.jniVp.decryptRecordedVoiceBlob(keyCtr,
				encodedBuffer.data, encodedBuffer.length + encodedBuffer.flags);

		if (out != null) {
			for (int i = 0; i < encodedBuffer.length + encodedBuffer.flags; i++) {
				encodedBuffer.data[i] = out[i];
			}
		} else {
			throw new CoreException("JNI Failure");
		}
	}
}

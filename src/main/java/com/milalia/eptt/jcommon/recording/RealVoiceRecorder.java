/*
 * Records call audio into one file per talk burst in a single directory, and keeps that directory
 * within a size budget. startNewCall checks storage and returns a call UUID, or null when storage
 * is bad. startNewVoiceBurst opens a file keyed by that UUID, recordVoiceBlob appends framed blobs
 * to it, and stopVoiceBurst closes it and renames it to carry the frame count and an ".opus"
 * suffix. The shared storageGood flag gates all three burst methods, and any I/O failure clears it
 * until the next startNewCall. checkStorage compares usage with an hour-scaled quota and with free
 * disk space, and can delete the oldest files to recover space.
 */
package com.milalia.eptt.jcommon.recording;

import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.CallController;
import com.milalia.eptt.core.internal.DebugLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

public class RealVoiceRecorder implements CallController {
	/**
	 * Quota for a full 24 hours; checkStorage scales it by storageHours / 24.
	 */
	private static final long MAX_STORAGE_SIZE_PER_DAY = 10 * 1024 * 1024;
	private static final long MIN_STORAGE_SIZE = 1 * 1024 * 1024;
	
	private File directory;
	private int storageHours;
	/**
	 * Result of the last storage check, also cleared by any write failure; while it is false the
	 * burst methods return at once.
	 */
	private boolean storageGood;
	/**
	 * The open burst of each call, keyed by the call UUID string; a call has at most one open file
	 * at a time.
	 */
	private HashMap<String, Recording> burstMap = new HashMap<String, Recording>(8);
	
	private final class Recording {
		BufferedOutputStream fos;
		String filename;
		int frameCount = 0;
	}
	
	public RealVoiceRecorder(File dir) {
		directory = dir;
		if (!dir.isDirectory()) {
			dir.mkdir();
		}
	}
	
	public void setStorageHours(int hours) {
		storageHours = hours;
		// Trims right away, so a smaller quota takes effect now rather than at the next call.
		checkStorage(true);
	}
	
	@Override
	public UUID startNewCall() {
		UUID o = null;
		// Checks without deleting; a call started while storage is over quota or low on space gets
		// a null UUID, which every burst method ignores.
		storageGood = checkStorage(false);
		if (storageGood) {
			o = UUID.randomUUID();
		}
		DebugLog.debug3(8, "RVRE: new call uuid=", o, ", s=", storageGood);
		return o;
	}

	@Override
	public void startNewVoiceBurst(UUID callUuid, long timestamp,
			int ssrc, int globalSequenceStart) {
		if (callUuid == null || storageGood == false) {
			return;
		}
		String uuid = callUuid.toString();
		// E.g. "<uuid>-1234-42-100": the player later splits this name on hyphens to read these
		// fields back.
		String f = String.format("%s-%d-%d-%d", uuid, timestamp, ssrc, globalSequenceStart);
		DebugLog.debug1(8, "RVRE: startNewVoiceBurst f=", f);
		Recording r = burstMap.get(uuid);
		// A burst that is still open is closed but not renamed, so its file name has no frame
		// count.
		if (r != null) {
			DebugLog.debug1(2, "RVRE: startNewVoiceBurst: close existing: uuid=", uuid);
			try {
				r.fos.close();
			} catch (Exception e) {
				// ignore
			}
			burstMap.remove(uuid);
		}
		try {
			Recording nr = new Recording();
			nr.filename = f;
			nr.fos = new BufferedOutputStream(new FileOutputStream(new File(directory, f)));
			burstMap.put(callUuid.toString(), nr);
		} catch (Exception e) {
			storageGood = false;
			DebugLog.debug1(2, "RVRE: startNewVoiceBurst: Fail ", e);
			DebugLog.exception(e);
		}
	}

	@Override
	public void recordVoiceBlob(UUID callUuid, int header, AudioBuffers.EncodedBuffer blob) {
		if (callUuid == null || storageGood == false) {
			return;
		}
		String uuid = callUuid.toString();
		Recording r = burstMap.get(uuid);
		if (r != null) {
			// Adds the blob's status field to the running count that stopVoiceBurst writes into
			// the file name.
			r.frameCount += blob.status;
			try {
				// Each record is three single bytes, the low 8 bits of header, length and flags,
				// followed by length + flags data bytes.
				r.fos.write(header);
				r.fos.write(blob.length);
				r.fos.write(blob.flags);
				r.fos.write(blob.data, 0, blob.length + blob.flags);
			} catch (Exception e) {
				storageGood = false;
				DebugLog.debug1(1, "RVRE: recordVoiceBlob: Fail write blob uuid: ", uuid);
				e.printStackTrace();
			}
			
		} else {
			DebugLog.debug1(2, "RVRE: recordVoiceBlob: Skip no file uuid: ", uuid);
		}
	}

	@Override
	public void stopVoiceBurst(UUID callUuid) {
		if (callUuid == null || storageGood == false) {
			return;
		}
		String uuid = callUuid.toString();
		Recording r = burstMap.get(uuid);
		if (r != null) {
			// E.g. a burst "<uuid>-1234-42-100" that counted 37 frames becomes
			// "<uuid>-1234-42-100-37.opus".
			String f = String.format("%s-%d.opus", r.filename, r.frameCount);
			burstMap.remove(uuid);
	
			try {
				r.fos.close();
				File nf = new File(directory, r.filename);
				nf.renameTo(new File(directory, f));
				DebugLog.debug1(8, "RVRE: stopVoiceBurst: f=", f);
			} catch (Exception e) {
				storageGood = false;
				DebugLog.debug1(1, "RVRE: stopVoiceBurst: Fail write uuid: ", uuid);
				e.printStackTrace();
			}
		} else {
			DebugLog.debug1(2, "RVRE: stopVoiceBurst: Skip no file uuid: ", uuid);
		}
	}

	@Override
	public void endCall(UUID callUuid) {
		// Unlike the burst methods, this does not check storageGood, so an open file is still
		// closed after a write failure; it is closed without renaming.
		if (callUuid == null) {
			return;
		}
		String uuid = callUuid.toString();
		Recording r = burstMap.get(uuid);
		if (r != null) {
			DebugLog.debug1(2, "RVRE: endCall: close file uuid=", uuid);
			burstMap.remove(uuid);
			try {
				r.fos.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}


	/* Storage Management */

	public boolean checkStorage(boolean trim) {
		/* Get current storage usage and conditions */
		long ms = (long) (MAX_STORAGE_SIZE_PER_DAY * storageHours / 24.0);
		// ms above is 10 MiB times storageHours / 24, e.g. 12 hours gives 5,242,880 bytes; 0 hours
		// gives 0, so any stored byte makes storage bad. Usage includes subdirectories.
		long s = getUsageSize(directory);
		long a = directory.getUsableSpace();
		boolean bad = (s > ms || a < MIN_STORAGE_SIZE);
		DebugLog.debug7(2, "RVRE: checkStorage: max=", ms, ", used=", s, ", avail=", a, ", h=", storageHours);

		/* If we are not trimming return good status */
		if (!trim) {
			return !bad;
		}
		
		/* If we are trimming and status is bad trim storage */
		if (trim && bad) {
			// With trim, the result is false when storage was within limits, and otherwise is
			// trimStorage's result, which is true once enough bytes were deleted.
			bad = trimStorage(s, a, ms);
		}

		return bad;
	}
	
	private long getUsageSize(File path) {
		long size = 0;
		if (path != null && path.isDirectory()) {
			for (File f : path.listFiles()) {
				if (f.isFile()) {
					size += f.length();
				} else {
					size += getUsageSize(f);
				}
			}
		} else if (path != null && !path.isDirectory()) {
			size += path.length();
		}
		return size;
	}
	
	private boolean trimStorage(long used, long available, long max) {
		boolean status = false;
		long deleted = 0;
		long goal = 0;
		// forAvailable is the bytes needed to bring free space back up to MIN_STORAGE_SIZE; forMax
		// is the bytes over quota.
		long forAvailable = used <= max && available >= MIN_STORAGE_SIZE ? 
				0 : 
				MIN_STORAGE_SIZE > available ? MIN_STORAGE_SIZE - available : 0;
		long forMax = used <= max ? 
				0 :
				used - max;
		
		// goal is the larger shortfall, e.g. 6 MiB used, a 5 MiB quota and 0.5 MiB free give
		// forMax 1 MiB, forAvailable 0.5 MiB and a goal of 1 MiB.
		if (forMax > forAvailable) {
			goal = forMax;	
		} else {
			goal = forAvailable;
		}
		
		DebugLog.debug7(8, "RVRE: trimStorage: max=", max, ", used=", used, ", avail=", available, ", goal=", goal);
		
		if (goal <= 0) {
			status = true;
		}
		else if (directory != null && directory.isDirectory()){
			File[] files = directory.listFiles();
			if (files != null) {
				/* Oldest files first */
				Arrays.sort(files, new Comparator<File>() {
						@Override
						public int compare(File o1, File o2) {
							return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
						}
				});
				
				for (File f : files) {
					// Only top-level files are deleted; subdirectories are skipped, even though
					// getUsageSize counts them.
					if (f.isFile()) {
						// The length is added before the delete, so a file that fails to delete
						// still counts toward the goal.
						deleted += f.length();
						DebugLog.debug3(8, "RVRE: trimStorage: delete file: ", f.getName(), ", size=", f.length());
						boolean r = f.delete();
						if (r == false) {
							DebugLog.debug3(2, "RVRE: trimStorage: Fail delete file: ", f.getName(), ", size=", f.length());
						}
					} else {
						DebugLog.debug1(2, "RVRE: trimStorage: skip dir: ", f.getName());
					}
					// Stops once the deleted total reaches the goal; if the files run out first,
					// the result stays false.
					if (deleted >= goal) {
						status = true;
						break;
					}
				}
			}
		}

		return status;
	}


}

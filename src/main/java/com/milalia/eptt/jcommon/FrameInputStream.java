/*
 * Plays back a file of encrypted voice packets as a stream of blobs, with a position that can be
 * moved and is counted in frames. fill reads the file in chunks and splits them into packets. It
 * has the Helper decrypt each packet and count its frames, then queues the results in futureBlobs.
 * getNextBlob moves blobs from that queue to pastBlobs and advances frameCount. The pastBlobs
 * history, capped near 1000 frames, lets skipReverse rewind by moving blobs back to the queue;
 * longer rewinds reopen the file through reset and read forward again. Every public method is
 * synchronized on the instance, so the lists and counters change together.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.AudioBuffers.EncodedBuffer;
import com.milalia.eptt.core.internal.DebugLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class FrameInputStream
{
    private static final String TAG = "FIS";
    
    /**
     * Frames kept in pastBlobs; rewinds inside this window avoid rereading the file.
     */
    private static final int PAST_BUFFER_SIZE_IN_FRAMES = 1000;
    private static final int FUTURE_BUFFER_SIZE_IN_FRAMES = 1000;
    /**
     * fill reads only while fewer than 1000 - 50 = 950 frames are queued.
     */
    private static final int FILL_IF_MORE_THAN_FRAMES = 50;
    
    /**
     * Each read asks for this many packets at the estimated packet size.
     */
    private static final int PACKETS_PER_READ = 100;
    
    private File file;
    private BufferedInputStream fis;
    private Helper helper;
    private ArrayList<AudioBuffers.EncodedBuffer> futureBlobs;
    private ArrayList<AudioBuffers.EncodedBuffer> pastBlobs;
    /**
     * frameCount is the playback position; pastFrameCount and futureFrameCount are the frame
     * totals of the two lists, where each blob contributes its status value.
     */
    private int frameCount = 0;
    private int pastFrameCount = 0;
    private int futureFrameCount = 0;
    /**
     * Header plus payload plus padding of the most recently parsed packet; it sets the next read
     * size, e.g. 179 * 100 = 17900 bytes.
     */
    private int estimatedPacketSize = 179;
    /**
     * Bytes of a packet cut off at the end of the last read, prepended to the next read.
     */
    private byte saved[] = null;
    
    public interface Helper
    {
        /**
         * When decryptBlob returns false, fill drops that packet; getFrameCount's result is stored
         * in the blob's status field and drives all frame counting.
         */
        boolean decryptBlob(int startValue, EncodedBuffer blob);
        AudioBuffers.EncodedBuffer allocateVoiceBlob();
        int getFrameCount(final AudioBuffers.EncodedBuffer audio);
    }
    
    public FrameInputStream(File f, Helper h)
    {
        DebugLog.debug0(8,TAG+": start");
        file = f;
        helper = h;
        futureBlobs = new ArrayList<>();
        pastBlobs = new ArrayList<>();
        try
        {
            DebugLog.debug0(32,TAG+": start: file="+file.getName()+", len="+file.length());
            fis = new BufferedInputStream(new FileInputStream(file));
        }
        catch (Exception e)
        {
            // On failure fis stays null, so available reports false and fill reads nothing.
            DebugLog.debug0(1,TAG+": Fail FileInputStream: "+e);
        }
    }
    
    public synchronized boolean available()
    {
        // Queued blobs count as available even when the file itself is exhausted.
        if (futureBlobs.size() > 0)
            return true;

        int avail = -1;
        try
        {
            if (fis != null)
            {
                avail = fis.available();
            }
            else
            {
                avail = 0;
            }
        }
        catch (Exception e)
        {
            // avail stays -1 here, so the method reports false.
            DebugLog.debug0(8,TAG+": Fail available: "+e);
        }
        return (avail > 0);
    }
    
    public synchronized int getPosition()
    {
        DebugLog.debug0(8,TAG+": getPosition: "+frameCount);
        return frameCount;
    }
    
    public synchronized EncodedBuffer getNextBlob() throws Exception
    {
        DebugLog.debug0(8,TAG+":  getNextBlob frameCount="+frameCount);
        fill();
    
        if (futureBlobs.size() > 0)
        {
            final EncodedBuffer blob = futureBlobs.get(0);
            // status holds the frame count set by fill.
            final int size = blob.status;
            futureBlobs.remove(0);
            pastBlobs.add(blob);
    
            futureFrameCount -= size;
            pastFrameCount += size;
            frameCount += size;
    
            // Drops the oldest history until it fits. For example, a blob that brings past frames
            // to 1003 causes blobs to be removed from the front until 1000 or fewer remain.
            while (pastFrameCount > PAST_BUFFER_SIZE_IN_FRAMES && pastBlobs.size() > 0)
            {
                final EncodedBuffer oldblob = pastBlobs.get(0);
                pastBlobs.remove(0);
                pastFrameCount -= oldblob.status;
            }
    
            return blob;
        }
        // Null means the queue is empty even after fill, because the file is used up or closed.
        return null;
    }
    
    public synchronized boolean skipForward(int frames) throws Exception
    {
        DebugLog.debug0(8,TAG+": skipForward by "+frames);
        int desired = frameCount + frames;
        EncodedBuffer blob;
        // The do-while reads at least one blob even when frames is 0. Because a blob can hold
        // several frames, the position may end beyond desired. The result is false when the last
        // getNextBlob returned null.
        do
        {
            blob = getNextBlob();
        } while (frameCount < desired && null != blob);
    
        return (null != blob);
    }
    
    public synchronized boolean skipReverse(int frames) throws Exception
    {
        int desired = frameCount - frames;
        boolean rv;
    
        DebugLog.debug0(8,TAG+": skipReverse by "+frames);

        // A target before the start lands on frame 0 after reopening the file.
        if (desired < 0)
        {
            rv = reset();
            if (!rv)
            {
                DebugLog.debug0(2,TAG+": skipReverse Fail reset by "+frames);
            }
        }
        else if (desired < (frameCount - pastFrameCount))
        {
            // The target is older than the retained history, since frameCount - pastFrameCount is
            // the position of the oldest past blob, so the file is reopened and read forward. At
            // frame 1500 with 1000 past frames, a target of 400 takes this path and a target of
            // 700 does not. After reset frameCount is 0, so skipping desired frames reaches the
            // target.
            rv = reset();
            if (rv)
            {
                rv = skipForward(desired);
            }
            else
            {
                DebugLog.debug0(2,TAG+": skipReverse Fail skipForward reset by "+frames);
            }
        }
        else
        {
            rv = true;
            // Moves the newest past blobs back to the front of the queue, one at a time, until the
            // position is at or before desired; since whole blobs move, it may land before
            // desired.
            int which = pastBlobs.size() - 1;
            while (frameCount > desired && which >= 0)
            {
                final EncodedBuffer blob = pastBlobs.get(which);
                final int size = blob.status;
                pastBlobs.remove(which);
                futureBlobs.add(0, blob);
                which--;
        
                futureFrameCount += size;
                pastFrameCount -= size;
                frameCount -= size;
            }
        }
    
        return rv;
    }

    public synchronized boolean reset()
    {
        DebugLog.debug0(8,TAG+": reset");
        boolean rv = true;

        // close clears both lists, the counters and the saved bytes, so after reset the position
        // is 0 and reading starts again at the file's first packet.
        close();
        try
        {
            DebugLog.debug0(32,TAG+": reset: file="+file.getName()+", len="+file.length());
            fis = new BufferedInputStream(new FileInputStream(file));
        }
        catch (Exception e)
        {
            DebugLog.debug0(1,TAG+": reset Fail new: "+e);
            rv = false;
        }
        return rv;
    }

    public synchronized void close()
    {
        DebugLog.debug0(8,TAG+": close");
        pastBlobs.clear();
        futureBlobs.clear();

        frameCount = 0;
        pastFrameCount = 0;
        futureFrameCount = 0;
        saved = null;
        try
        {
            fis.close();
        }
        catch (Exception e)
        {
            DebugLog.debug0(1,TAG+": close Fail: "+e);
        }
        finally
        {
            // With fis null, fill does nothing until reset reopens the file.
            fis = null;
        }
    }
    
    private void fill() throws Exception
    {
        DebugLog.debug0(8,TAG+": fill, eps="+estimatedPacketSize+", ffc="+futureFrameCount+", fis="+fis);
        // No read happens when enough frames are already queued or the file is closed.
        if ((futureFrameCount < (FUTURE_BUFFER_SIZE_IN_FRAMES - FILL_IF_MORE_THAN_FRAMES)) && null != fis)
        {
            // The buffer size follows the last packet's size; a carried-over partial packet fills
            // its leading bytes.
            final byte[] blob = new byte[estimatedPacketSize * PACKETS_PER_READ];
            int num_read;
    
            int offset = 0;
            if (saved != null)
            {
                System.arraycopy(saved, 0, blob, offset, saved.length);
                offset = saved.length;
                saved = null;
            }

            final int bytes_read = fis.read(blob, offset, blob.length - offset);
            // read returns -1 at end of file, and a result of 0 is treated the same way.
            boolean bEOF = (bytes_read <= 0);
            if (bytes_read > 0)
            {
                num_read = offset + bytes_read;
            }
            else
            {
                // nothing is parsed once the end of the file is reached
                num_read = bytes_read;
            }
            final int end_read = num_read;

            int current = 0;
            boolean wouldOverrunRead = false;
            // each packet: start value, payload length, pad length, then payload and padding
            while (current + 3 <= end_read && !wouldOverrunRead)
            {
                // Header bytes are read as unsigned values 0 to 255.
                final int startValue = blob[current++] & 0xff;
                final int len = blob[current++] & 0xff;
                final int enc = blob[current++] & 0xff;
                final int totlen = len + enc;

                // A packet's payload and padding must fit in 255 bytes; a larger total aborts the
                // fill with an exception that reaches the caller of getNextBlob.
                if (totlen > 255)
                {
                    throw new Exception("FrameInputStream.fill: failed len="+len+", padLen="+enc);
                }

                if ((current + len + enc) > end_read)
                {
                    // keep the header with the incomplete packet
                    current -= 3;
                    // Stops parsing; the bytes from current onward become saved below.
                    wouldOverrunRead = true;
                }
                else
                {
                    if (len == 0)
                    {
                        DebugLog.debug0(2,TAG+": got a 0 length blob. Drop it");
                        // Skips the padding of an empty packet so parsing continues at the next
                        // header.
                        current += enc;
                    }
                    else
                    {
                        final EncodedBuffer b = helper.allocateVoiceBlob();
                        b.length = len;
                        b.flags = enc;
                        b.data = new byte[totlen];
                        // Payload and padding are copied together; length and flags record how
                        // they split.
                        System.arraycopy(blob, current, b.data, 0, totlen);
                        current += len + enc;
                        if (!helper.decryptBlob(startValue, b))
                        {
                            DebugLog.debug0(2,TAG+": could not decrypt blob. Drop it");
                            // current has already moved past this packet, so continuing resumes at
                            // the next header.
                            continue;
                        }
                        b.status = helper.getFrameCount(b);

                        futureBlobs.add(b);
                        futureFrameCount += b.status;
            
                        // For example, a length of 170 and padding of 6 give 179.
                        estimatedPacketSize = 3 + b.length + b.flags;
                    }
                }
            }
            // Leftover bytes are either the incomplete packet kept above or fewer than 3 header
            // bytes at the end of the buffer.
            if (current < end_read)
            {
                if (! bEOF)
                {
                    num_read = end_read - current;
                    DebugLog.debug0(8,TAG+": did not get whole packet. save for later, len="+num_read);
                    saved = new byte[num_read];
                    System.arraycopy(blob, current, saved, 0, num_read);
                }
                else
                {
                    DebugLog.debug3(2,TAG+": Yikes hit EOF and have data left over! ",current," < ",end_read);
                }
            }
        }
    }
}

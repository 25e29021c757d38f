package com.milalia.eptt.android.ui;

import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

/**
 * Where the playback of a call's recording stands: the talk burst playing, its state (0 stopped,
 * 1 playing, 2 paused), the frame offsets and the player's flags.
 */
public class TalkBurstRecord {
    public RecordedTalkBurst talkBurst;
    public int state;
    public int priority;
    public int flags;
    public int startTime;
    public int endTime;
}

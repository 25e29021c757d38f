/*
 * Holds the package-private state of one call: flags, identifiers, destination, participants,
 * history entry and member list. With no methods, its fields are read and written directly, and
 * only from within the package.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Participant;

/**
 *
 * State of a single call session and its participants.
 *
 */
class CallSession {
    boolean active = false;
    boolean groupCall = false;
    int callId = -1;
    boolean held = false;
    boolean recording = false;
    boolean hasVideo = false;
    boolean conference = false;
    boolean ringing = false;
    boolean listenOnly = false;
    String destination = null;
    int participantCount = 0;
    boolean modified = false;
    int groupId = -1;
    String label = null;
    int priority = -1;
    int dispatchCaller = -1;
    /**
     * participants and participantCount are separate fields, and nothing here keeps the count
     * equal to the array length.
     */
    Participant[] participants = null;
    CallHistEntry historyEntry = null;
    int timeoutSeconds = -1;
    int endReason = -1;
    GroupMemberList memberList = null;
}

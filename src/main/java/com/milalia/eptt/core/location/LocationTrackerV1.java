/*
 * Implements the first location protocol. Requests for contacts, a group or participants are
 * posted to the event queue; when run, each checks osDriven, then sampling, then the lower-layer
 * connection, reports the first failing check through reporter.onNameChanged, and otherwise
 * submits a "getLocation" page with a comma-separated name list or a group name. upload sends a
 * "bulkLocationUpload" page whose body holds a count and one CSV record per pending location.
 * Every transaction shares one ResponseListener, which reads a leading numeric result code and,
 * for code 36, parses a line-based location list into NamedLocationInfo objects with validity bits
 * for reporter.onLocations.
 */
package com.milalia.eptt.core.location;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Version 1 location tracker.
 * Requests and uploads locations through the transaction processor.
 */
public final class LocationTrackerV1 extends LocationTracker {

    /**
     * One listener instance serves every transaction this tracker submits, requests and uploads
     * alike, so every server reply goes through parseResponse whichever call produced it.
     */
    private ResponseListener responseListener;

    /**
     * Constructor.
     */
    public LocationTrackerV1(EventQueue eventQueue, ConnectionManager connectionManager,
                             TransactionProcessor transactionProcessor) {

        super(eventQueue, connectionManager, transactionProcessor);

        this.responseListener = new ResponseListener();
    }

    /* ContactListener methods
    ------------------------------------------------------------------------ */

    /**
     * Request locations for a set of contacts
     *
     * @param contacts contacts for which to request locations
     */
    @Override
    public void onContacts(final ContactList.Entry[] contacts) {

        // The work is deferred to the event queue, so the flags and the connection are checked
        // when the event runs, not when onContacts is called; the contacts array is captured by
        // reference, so changes to its entries before the event runs are what gets sent.
        eventQueue.post(new EventQueue.Event() {
            @Override
            public void execute() {
                // Only the first failing check is reported. For example, with osDriven false and
                // no connection, the listener gets code 49, not 19.
                if (osDriven) {
                    if (sampling) {
                        if (connectionManager.isLowerLayerUp(false)) {
                            Hashtable<String, String> headers = new Hashtable<>(2);
                            headers.put("page", "getLocation");
                            // With null or empty contacts, no "contacts" header is added and the
                            // request still goes out with only the page header.
                            if ((contacts != null) && (contacts.length > 0)) {
                                // Joins usernames with commas, skipping null entries and contacts
                                // without hasLocation. For example, alice (has), null, bob (no),
                                // carol (has) gives "alice,carol". A comma is added only before
                                // the second and later names, so there is never a leading or
                                // trailing comma.
                                String names = "";
                                for (int i = 0; i < contacts.length; ++i) {
                                    if ((contacts[i] != null) && contacts[i].hasLocation) {
                                        if (names.length() > 0) {
                                            names += ",";
                                        }
                                        names += contacts[i].username;
                                    }
                                }
                                // If every entry was skipped, the header is still sent, with an
                                // empty string as its value.
                                headers.put("contacts", names);
                            }
                            transactionProcessor.submit(username, headers, responseListener);
                        } else {
                            // No request is submitted here; the listener gets code 19 with no
                            // text.
                            reporter.onNameChanged(19, null);
                        }
                    } else {
                        reporter.onNameChanged(33, "getLocationInformation");
                    }
                } else {
                    reporter.onNameChanged(49, "Location");
                }
            }
        });
    }

    /**
     * Request locations for a group
     *
     * @param group group for which to request locations
     */
    @Override
    public void onGroup(final GroupList.Entry group) {

        // Same check order and reported codes as onContacts, but the group name is sent in place
        // of a contact list.
        eventQueue.post(new EventQueue.Event() {
            @Override
            public void execute() {
                if (osDriven) {
                    if (sampling) {
                        if (connectionManager.isLowerLayerUp(false)) {
                            Hashtable<String, String> headers = new Hashtable<>(2);
                            headers.put("page", "getLocation");
                            // A null group throws inside the event when group.name is read. A null
                            // name also throws, because Hashtable rejects null values.
                            headers.put("group", group.name);
                            transactionProcessor.submit(username, headers, responseListener);
                        } else {
                            reporter.onNameChanged(19, null);
                        }
                    } else {
                        reporter.onNameChanged(33, "getLocationInformation");
                    }
                } else {
                    reporter.onNameChanged(49, "Location");
                }
            }
        });
    }

    /**
     * Request locations for a set of participants
     *
     * @param participants participants for which to request locations
     */
    @Override
    public void onParticipants(final Participant[] participants) {
        eventQueue.post(new EventQueue.Event() {
            @Override
            public void execute() {
                if (osDriven) {
                    if (sampling) {
                        if (connectionManager.isLowerLayerUp(false)) {
                            Hashtable<String, String> headers = new Hashtable<>(2);
                            headers.put("page", "getLocation");
                            // Participant names are joined like contact names, but with no
                            // hasLocation filter; only null entries are skipped.
                            if ((participants != null) && (participants.length > 0)) {
                                String names = "";
                                for (int i = 0; i < participants.length; ++i) {
                                    if (participants[i] != null) {
                                        if (names.length() > 0) {
                                            names += ",";
                                        }
                                        names += participants[i].name;
                                    }
                                }
                                headers.put("contacts", names);
                            }
                            transactionProcessor.submit(username, headers, responseListener);
                        } else {
                            reporter.onNameChanged(19, null);
                        }
                    } else {
                        reporter.onNameChanged(33, "getLocationInformation");
                    }
                } else {
                    reporter.onNameChanged(49, "Location");
                }
            }
        });
    }

    @Override
    public void upload(Vector<LocationInfo> pendingLocations) {

        // upload runs on the caller's thread rather than through the event queue, and it checks
        // neither osDriven, sampling nor the connection.
        Hashtable<String, String> headers = new Hashtable<>(2);
        headers.put("page", "bulkLocationUpload");

        // The "COUNT" key holds the record count, and keys "0" to "size-1" hold one CSV record
        // each. For example, two pending locations give COUNT=2 plus keys 0 and 1.
        Hashtable<String, String> body = new Hashtable<>();
        int size = pendingLocations.size();
        body.put("COUNT", Integer.toString(size));
        for (int i = 0; i < size; ++i) {
            body.put(Integer.toString(i), toCsvRecord(pendingLocations.get(i)));
        }

        // This submit form sends the body along with the headers. The reply reaches the same
        // responseListener, so parseResponse also handles upload replies.
        transactionProcessor.submit(username, headers, body, responseListener);
    }

    private String toCsvRecord(LocationInfo loc) {
        // Signal strength and network type are read while formatting, so every record in one
        // upload carries the current values, not those from when the location was taken.
        String signal = Integer.toString(connectionManager.getSignalStrength());
        String network = Integer.toString(connectionManager.getNetworkType());
        String lac = Integer.toString(0x00ff);
        // Field order is: timestamp, the location's own CSV string, "false", network type, signal
        // strength, 0, 255 (from 0x00ff), 0, 0. The 0x00 literals concatenate as "0".
        return loc.timestamp
                + "," + loc.getCsvString()
                + "," + Boolean.toString(false)
                + "," + network // network type
                + "," + signal // signal strength
                + "," + 0x00
                + "," + lac
                + "," + 0x00
                + "," + 0x00
                ;
    }

    /**
     * Parse the response from the server.
     */
    private void parseResponse(TransactionProcessor.Transaction transaction, byte[] result) {

        String str = Helpers.byteArrayToString(result);

        // Assume that the start of the string will be a bunch of digits ...
        DebugLog.debug1(8, "LOCMv1: Result len: ", String.valueOf(str.length()));
        DebugLog.debug1(32, "LOCMv1: Result data: ", str);

        int dataIndex = str.indexOf(':');

        // The numeric result code ends at the earliest of ':', ' ', '\r' or '\n'
        {
            int i = str.indexOf(' ');
            // A separator at index 0 is ignored (i > 0), and a later separator never replaces an
            // earlier one. For example, "36\n1\n..." has no ':', so dataIndex becomes 2 at the
            // newline, and the code read is "36".
            if ((i > 0) && ((i < dataIndex) || (dataIndex < 0))) {
                dataIndex = i;
            }
            i = str.indexOf('\r');
            if ((i > 0) && ((i < dataIndex) || (dataIndex < 0))) {
                dataIndex = i;
            }
            i = str.indexOf('\n');
            if ((i > 0) && ((i < dataIndex) || (dataIndex < 0))) {
                dataIndex = i;
            }
        }

        // The value -1 stays when no separator is found or the prefix is not an integer, and it
        // lands in the default branch.
        int resultCode = -1;
        if (dataIndex >= 0) {
            DebugLog.debug3(32, "LOCMv1: Index: ", Integer.toString(dataIndex),
                    ", substring: ", str.substring(0, dataIndex));
            try {
                resultCode = Integer.parseInt(str.substring(0, dataIndex));
            } catch (NumberFormatException e) {
                DebugLog.debug1(2, "LOCMv1: ", e.toString());
            }
        }

        DebugLog.debug1(8, "LOCMv1: Result Code: ", Integer.toString(resultCode));

        switch (resultCode) {
            case 36:
                dataIndex++; // skip the separator after the result code
                // For "36:2\nalice,..." this passes "2\nalice,..." to parseLocations, starting at
                // the count line.
                parseLocations(str.substring(dataIndex));
                break;

            // Code 40 ends processing silently: neither onLocations nor onNameChanged is called.
            case 40:
                break;

            // There is no break, so code 26 logs and then falls through to the default, where it
            // is also reported as code 34.
            case 26:
                DebugLog.debug0(2, "LOCMv1: Authentication Problem");
            default:
                // Any other code, including -1, is reported as code 34 with no text.
                reporter.onNameChanged(34, null);
                break;
        }
    }

    /**
     * Parse the location data from the server: a line with the number of
     * records, followed by one line per record with username, longitude,
     * latitude, altitude, heading, speed and accuracy.
     *
     * @param locations location lines received from the server
     */
    private void parseLocations(String locations) {

        // Each failure path in this method reports onLocations(null) rather than an onNameChanged
        // code.
        if (locations == null) {
            reporter.onLocations(null);
            return;
        }

        // String.split drops trailing empty strings, so a trailing newline does not add an extra
        // field.
        String[] fields = locations.split("\n");
        if ((fields == null) || (fields.length == 0) || (fields[0] == null)) {
            reporter.onLocations(null);
            return;
        }

        int results = Integer.parseInt(fields[0]);
        DebugLog.debug1(8, "LOCMv1: Result count: ", Integer.toString(results));
        // The number of lines must match the count exactly: a count of 2 needs exactly 3 fields. A
        // count of zero or below is also treated as an error.
        if ((results <= 0) || (fields.length != results + 1)) {
            DebugLog.debug3(2, "LOCMv1: Results size error: ", Integer.toString(results), ":", Integer.toString(fields.length));
            reporter.onLocations(null);
            return;
        }

        NamedLocationInfo loc[] = new NamedLocationInfo[results];
        for (int i = 1; i <= results; ++i) {

            String[] data = fields[i].split(",");
            // Each record needs exactly seven comma-separated fields. One malformed line discards
            // the whole result set, even records already built.
            if ((data == null) || (data.length != 7)) {
                DebugLog.debug3(2, "LOCMv1: Location results error: Line=", Integer.toString(i), ":", fields[i]);
                reporter.onLocations(null);
                return;
            }

            // Records are stored from index 0 while data lines start at index 1, hence i-1.
            loc[i-1] = new NamedLocationInfo();
            loc[i-1].valid = 0;
            loc[i-1].userId = 0;
            loc[i-1].username = data[0];
            // Each numeric field is parsed on its own. A field that fails to parse keeps its
            // default value and leaves its valid bit unset, without rejecting the record.
            try {
                loc[i-1].longitude  = Integer.parseInt(data[1]);
                // Longitude and latitude count as valid for any value except Integer.MAX_VALUE.
                // Altitude must be below 12, and heading, speed and accuracy below 17, to get
                // their bits.
                if (loc[i-1].longitude < Integer.MAX_VALUE) {
                    loc[i-1].valid |= LocationInfo.IS_VALID_LONGITUDE;
                }
            } catch (NumberFormatException e) {}
            try {
                loc[i-1].latitude = Integer.parseInt(data[2]);
                if (loc[i-1].latitude < Integer.MAX_VALUE) {
                    loc[i-1].valid |= LocationInfo.IS_VALID_LATITUDE;
                }
            } catch (NumberFormatException e) {}
            try {
                loc[i-1].altitude = Integer.parseInt(data[3]);
                if (loc[i-1].altitude < 12) {
                    loc[i-1].valid |= LocationInfo.IS_VALID_ALTITUDE;
                }
            } catch (NumberFormatException e) {}
            try {
                loc[i-1].heading = Integer.parseInt(data[4]);
                if (loc[i - 1].heading < 17) {
                    loc[i - 1].valid |= LocationInfo.IS_VALID_HEADING;
                }
            } catch (NumberFormatException e) {}
            try {
                loc[i-1].speed = Integer.parseInt(data[5]);
                if (loc[i - 1].speed < 17) {
                    loc[i - 1].valid |= LocationInfo.IS_VALID_SPEED;
                }
            } catch (NumberFormatException e) {}
            try {
                loc[i-1].accuracy = Integer.parseInt(data[6]);
                if (loc[i - 1].accuracy < 17) {
                    loc[i - 1].valid |= LocationInfo.IS_VALID_ACCURACY;
                }
            } catch (NumberFormatException e) {}
        }
        // The full array is delivered once, only after every line has parsed.
        reporter.onLocations(loc);
    }

    /* ResponseListener stub implementation
    ============================================================================ */

    private final class ResponseListener implements TransactionProcessor.Listener {

        @Override
        public void onSucceeded(TransactionProcessor.Transaction transaction, byte[] result) {
            parseResponse(transaction, result);
        }

        @Override
        public void onFailed(TransactionProcessor.Transaction transaction, int error, String extra) {
            DebugLog.debug3(1, "LOCMv1: error=", error, ", extra=", extra);
            // A transport failure is reported with the same code 34 as a bad result code, but it
            // carries the failure's extra text.
            reporter.onNameChanged(34, extra);
        }
    }
}

/*
 * Implements location requests and uploads as serialized web-service requests sent as encrypted
 * transactions. Each request is posted to the event queue and passes the same osDriven, sampling
 * and connection checks and codes as the first protocol. It then builds a request object and wraps
 * it with a fresh hex-encoded nonce from idleCipher. It serializes the request and enqueues an
 * EncryptedTransaction tagged with a type. All replies reach one ResponseListener: parseResponse
 * deserializes them, reports failures as code 34, and for location-request transactions sets
 * validity bits and passes the results to reporter.onLocations.
 */
package com.milalia.eptt.core.location;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.WebserviceSerializer;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.BulkUploadRequest;
import com.milalia.eptt.core.webservice.ContactsLocationRequest;
import com.milalia.eptt.core.webservice.GroupLocationRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

import java.util.Vector;

public class LocationTrackerV2 extends LocationTracker {

    private static int typeNone = 0;
    private static int typeOne = 1;
    private static int typeTwo = 2;
    /**
     * Used as the logged error code when parsing fails and the serializer has no last error to
     * supply.
     */
    private static int defaultErrorCode = 3;

    /**
     * Type tags set on each transaction; parseResponse checks them so that only location-request
     * replies are reported as locations.
     */
    private static int typeLocationRequest = 8192;
    private static int typeBulkUpload = 8193;

    /**
     * Shared by every transaction from this tracker, requests and uploads alike.
     */
    private ResponseListener responseListener;
    private WebserviceSerializer webserviceSerializer;
    /**
     * Supplies a nonce for each request, which is hex-encoded into the WebserviceRequest.
     */
    private IdleCipher idleCipher;

    /**
     * Constructor.
     */
    public LocationTrackerV2(EventQueue eventQueue, ConnectionManager connectionManager,
                             WebserviceSerializer webserviceSerializer, IdleCipher idleCipher, TransactionProcessor transactionProcessor) {

        super(eventQueue, connectionManager, transactionProcessor);

        this.responseListener = new ResponseListener();
        this.webserviceSerializer = webserviceSerializer;
        this.idleCipher = idleCipher;
    }

    /* ContactListener methods
    ------------------------------------------------------------------------ */

    @Override
    public void onContacts(final ContactList.Entry[] contacts) {

        eventQueue.post(new EventQueue.Event() {
            @Override
            public void execute() {
                if (osDriven) {
                    if (sampling) {
                        if (connectionManager.isLowerLayerUp(false)) {

                            // ids stays null when contacts is null or no entry has hasLocation,
                            // and the request is then built with null ids.
                            int[] ids = null;
                            if (contacts != null) {
                                // The first pass counts entries with hasLocation to size the array
                                // exactly; the second fills it with their ids in original order.
                                // For example, ids 4 (has), 7 (no), 9 (has) give [4, 9]. Unlike
                                // the first protocol, this sends ids, not usernames.
                                int count = 0;
                                for (int i = 0; i < contacts.length; ++i) {
                                    if (contacts[i].hasLocation) {
                                        ++count;
                                    }
                                }
                                if (count > 0) {
                                    ids = new int[count];

                                    count = 0;
                                    for (int i = 0; i < contacts.length; ++i) {
                                        if (contacts[i].hasLocation) {
                                            ids[count] = contacts[i].id;
                                            ++count;
                                        }
                                    }
                                }
                            }

                            // A new nonce is taken for every request, so no two transactions share
                            // one.
                            WebserviceRequest request = new WebserviceRequest(new ContactsLocationRequest(ids), Helpers.toHexString(idleCipher.getTransactionNonce()));
                            String packet = webserviceSerializer.packWebserviceRequest(request);
                            TransactionProcessor.EncryptedTransaction transaction = new TransactionProcessor.EncryptedTransaction(username, packet, true, responseListener);
                            // The type is set after construction; parseResponse later compares it
                            // with typeLocationRequest to decide whether to report locations.
                            transaction.type = typeLocationRequest;
                            transaction.setHeaders(WebserviceRequest.getHeaders(true));
                            transactionProcessor.enqueue(transaction);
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
    public void onGroup(final GroupList.Entry group) {

        eventQueue.post(new EventQueue.Event() {
            @Override
            public void execute() {
                if (osDriven) {
                    if (sampling) {
                        if (connectionManager.isLowerLayerUp(false)) {

                            // Only the group's id is sent, not its name.
                            WebserviceRequest request = new WebserviceRequest(new GroupLocationRequest(group.id), Helpers.toHexString(idleCipher.getTransactionNonce()));
                            String packet = webserviceSerializer.packWebserviceRequest(request);
                            TransactionProcessor.EncryptedTransaction transaction = new TransactionProcessor.EncryptedTransaction(username, packet, true, responseListener);
                            transaction.type = typeLocationRequest;
                            transaction.setHeaders(WebserviceRequest.getHeaders(true));
                            transactionProcessor.enqueue(transaction);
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
    public void onParticipants(final Participant[] participants) {

        eventQueue.post(new EventQueue.Event() {
            @Override
            public void execute() {
                if (osDriven) {
                    if (sampling) {
                        if (connectionManager.isLowerLayerUp(false)) {

                            // Every participant's userId is sent, with no filter; the array has
                            // the same length as participants.
                            int[] ids = new int[participants.length];
                            for (int i = 0; i < participants.length; ++i) {
                                ids[i] = participants[i].userId;
                            }

                            WebserviceRequest request = new WebserviceRequest(new ContactsLocationRequest(ids), Helpers.toHexString(idleCipher.getTransactionNonce()));
                            String packet = webserviceSerializer.packWebserviceRequest(request);
                            TransactionProcessor.EncryptedTransaction transaction = new TransactionProcessor.EncryptedTransaction(username, packet, true, responseListener);
                            transaction.type = typeLocationRequest;
                            transaction.setHeaders(WebserviceRequest.getHeaders(true));
                            transactionProcessor.enqueue(transaction);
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

        // Not posted to the event queue and not checked against the flags or the connection. The
        // vector is copied into a new array here, so later additions to or removals from it do not
        // change this request.
        BulkUploadRequest bulk = new BulkUploadRequest(pendingLocations.toArray(new LocationInfo[0]));
        WebserviceRequest request = new WebserviceRequest(bulk, Helpers.toHexString(idleCipher.getTransactionNonce()));
        String packet = webserviceSerializer.packWebserviceRequest(request);
        TransactionProcessor.EncryptedTransaction transaction = new TransactionProcessor.EncryptedTransaction(username, packet, true, responseListener);
        // Tagged as an upload, so a successful reply is parsed but never passed to handleResults.
        transaction.type = typeBulkUpload;
        transaction.setHeaders(WebserviceRequest.getHeaders(true));
        transactionProcessor.enqueue(transaction);
    }

    /**
     * Parse the response from the server.
     */
    private void parseResponse(TransactionProcessor.Transaction transaction, byte[] result) {

        // The reply bytes are decoded with the platform's default charset.
        String str = new String(result);
        DebugLog.debug1(32, "LOCMv2: parseResults: ", str);

        String errorText = null;
        LocationManagerResponse response = null;

        // Any exception from parsing is caught, and its text is kept as errorText; response then
        // stays null.
        try {
            response = webserviceSerializer.parseLocationManagerResponse(str);
        } catch (Exception e) {
            DebugLog.exception(e);
            errorText = e.toString();
        }

        if (response == null) {
            WebserviceFailureResponse.Failure failure = webserviceSerializer.getLastError();
            // The serializer's last failure code is used if it has one; otherwise defaultErrorCode
            // (3) is used.
            int errorCode = (failure != null) ? failure.code : defaultErrorCode;
            onError(errorCode, errorText);
        } else if (transaction.type == typeLocationRequest) {
            handleResults(response.results);
        }
    }

    private void handleResults(NamedLocationInfo[] results) {

        DebugLog.debug2(8, "LOCMv2: Got ", results.length, " results.");
        for (int i = 0 ; i < results.length; ++i) {
            // valid is reset before recomputing, so any bits the serializer set are replaced using
            // the same thresholds as the first protocol: not Integer.MAX_VALUE for position, below
            // 12 for altitude, and below 17 for the rest.
            results[i].valid = 0;
            if (results[i].longitude < Integer.MAX_VALUE) {
                results[i].valid |= LocationInfo.IS_VALID_LONGITUDE;
            }
            if (results[i].latitude < Integer.MAX_VALUE) {
                results[i].valid |= LocationInfo.IS_VALID_LATITUDE;
            }
            if (results[i].altitude < 12) {
                results[i].valid |= LocationInfo.IS_VALID_ALTITUDE;
            }
            if (results[i].heading < 17) {
                results[i].valid |= LocationInfo.IS_VALID_HEADING;
            }
            if (results[i].speed < 17) {
                results[i].valid |= LocationInfo.IS_VALID_SPEED;
            }
            if (results[i].accuracy < 17) {
                results[i].valid |= LocationInfo.IS_VALID_ACCURACY;
            }
        }
        // The response's own array is changed in place and then handed to the listener.
        reporter.onLocations(results);
    }

    private void onError(int error, String extra) {
        // Only the log gets the error code and text; the listener always receives code 34 with no
        // text, whatever the failure.
        DebugLog.debug3(1, "LOCMv2: code: ", error, ": ", extra);
        reporter.onNameChanged(34, null);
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
            DebugLog.debug3(1, "LOCMv2: error=", error, ", extra=", extra);
            // Transport failures, unlike parse failures, pass their extra text on to the listener.
            reporter.onNameChanged(34, extra);
        }
    }

}

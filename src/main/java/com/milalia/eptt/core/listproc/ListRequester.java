/*
 * Builds webservice list requests, queues them as encrypted transactions on the HTTP transaction
 * processor, and turns each reply into a List passed to the callback. requestList tags each
 * transaction with its list id, so that onResponse, reached through ResponseHandler, knows which
 * list the body holds. The callback and base URL need to be set before a request is made. A list
 * version of 5 or more sets the boolean passed to both the transaction and its headers.
 */
package com.milalia.eptt.core.listproc;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.WebserviceSerializer;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.webservice.ListRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;

/*
 * ListRequester retrieves list data from the server through webservice requests. It builds the
 * list requests and parses the reply payloads from the server.
 */
public class ListRequester {
    private ListCallback callback = null;
    private WebserviceSerializer codec;
    private IdleCipher session;
    private String baseUrl = null;
    private TransactionProcessor httpClient;
    private ResponseHandler responseHandler = new ResponseHandler();
    /**
     * Offset added to the list id to form the transaction type. For example, list 1 becomes
     * 0x3001, and onResponse subtracts the offset to get 1 back.
     */
    private static int LIST_BASE_ID = 0x3000;
    /**
     * With the default of 3, the version flag stays false until setListVersion gives 5 or more.
     */
    private int listVersion = 3;

    public interface ListCallback {
        void onListReceived(List list);
        void onListError(int httpStatus, String message);
    }

    private final class ResponseHandler implements TransactionProcessor.Listener {
        @Override
        public void onSucceeded(TransactionProcessor.Transaction transaction, byte[] body) {
            onResponse(transaction, body);
        }

        @Override
        public void onFailed(TransactionProcessor.Transaction transaction, int httpStatusCode, String reason) {
            // Failures go to the callback with the HTTP status and reason as received.
            callback.onListError(httpStatusCode, reason);
        }
    }

    public ListRequester (WebserviceSerializer codec, IdleCipher session, TransactionProcessor http) {
        this.codec = codec;
        this.session = session;
        this.httpClient = http;
    }

    public void setCallback(ListCallback l) {
        callback = l;
    }
    public void setBaseUrl(String u) {
        baseUrl = u;
    }
    public void setListVersion(int v) {
        listVersion = v;
    }

    public boolean requestList(int listId, int attr) {
        DebugLog.debug5(8, "LS3: getList: ", listId, ":", attr, ", lsv=", listVersion);
        String uri = "members";
        int num = 0;
        // List 0 maps to "contacts" and list 1 to "groups", both with num 0 and attr ignored. Any
        // other id requests "members" with num set to attr.
        if (listId == 0) {
            uri = "contacts";
        } else if (listId == 1) {
            uri = "groups";
        } else {
            num = attr;
        }

        // The request carries a fresh nonce from the session, rendered as a hex string.
        WebserviceRequest req = new WebserviceRequest(new ListRequest(uri, num), Helpers.toHexString(session.getTransactionNonce()));
        String reqString = codec.packWebserviceRequest(req);
        TransactionProcessor.EncryptedTransaction transaction = new TransactionProcessor.EncryptedTransaction(baseUrl, reqString, listVersion >= 5, responseHandler);
        transaction.setHeaders(WebserviceRequest.getHeaders(listVersion >= 5));
        transaction.type = LIST_BASE_ID + listId;
        httpClient.enqueue(transaction);
        // Always returns true once the transaction is queued. Errors arrive later through the
        // callback.
        return true;
    }

    private void onResponse(TransactionProcessor.Transaction transaction, byte[] responseBody) {
        List resultList = null;
        try {
            int listId = transaction.type - LIST_BASE_ID;
            // The body is decoded as UTF-8 before parsing, and the list id recovered from the
            // transaction type selects how it is parsed.
            resultList = codec.parseListResponse(new String(responseBody, "UTF-8"), listId);
            if (resultList != null)
                callback.onListReceived(resultList);
            else
                callback.onListError(5, null);
        } catch (Exception e) {
            DebugLog.exception(e);
            callback.onListError(5, e.toString());
        }
    }
}

/*
 * Turns list-management calls into encrypted webservice transactions and maps their replies and
 * failures back onto the inherited listener. Each public callback posts an event to the task
 * queue. When that event runs, it checks a contact or group permission flag and then whether the
 * lower layer is up. It then builds a WebserviceRequest carrying a fresh hex-encoded nonce,
 * serializes it, and enqueues an EncryptedTransaction on the session. Every transaction shares one
 * ResponseListener, which sends successes to parseResults and transport failures to a fixed error
 * mapping. The transaction type set before enqueueing is what parseResults later reads to tell a
 * search reply, delivered as a page, from a list change, reported as onListError(0).
 */
package com.milalia.eptt.core.listmanagement;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.WebserviceSerializer;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.ContactsRequest;
import com.milalia.eptt.core.webservice.CreateGroupRequest;
import com.milalia.eptt.core.webservice.GroupMembersRequest;
import com.milalia.eptt.core.webservice.GroupRequest;
import com.milalia.eptt.core.webservice.SearchRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

/**
 * Extends BaseListManager, whose listener, session, target, lowerLayer, taskQueue and permission
 * flags every method here relies on.
 */
public final class ListManagementV2Client extends BaseListManager {
	static private int requestSequence;

	/**
	 * Packs outgoing requests and parses replies; parseResults also asks it for the last failure
	 * when parsing yields null.
	 */
	private WebserviceSerializer webserviceSerializer;
	/**
	 * Supplies a new nonce for each request, which is hex-encoded and stored in the
	 * WebserviceRequest.
	 */
	private IdleCipher transactionSource;
	/**
	 * Failure codes compared in handleError: codes 2 through 8 each map to their own listener
	 * error, while 1, 9 and any other value fall through to error 14.
	 */
	private static int CODE_1 = 1;
	private static int CODE_2 = 2;
	private static int CODE_3 = 3;
	private static int CODE_4 = 4;
	private static int CODE_5 = 5;
	private static int CODE_6 = 6;
	private static int CODE_7 = 7;
	private static int CODE_8 = 8;
	private static int CODE_9 = 9; // used when the serializer reports no failure

	private static int REQUEST_TYPE_LIST = 0x1000; // transaction type of list changes
	private static int REQUEST_TYPE_SEARCH = 0x1001; // transaction type of searches


	/**
	 * One listener instance serves every transaction this client enqueues, so replies are told
	 * apart only by the transaction's type field.
	 */
	private ResponseListener responseListener = new ResponseListener();

	/**
	 * The task queue, lower layer and transaction processor go to the superclass; the serializer
	 * and nonce source are kept here for building every request.
	 */
	public ListManagementV2Client(EventQueue taskQueue, ConnectionManager lowerLayer, WebserviceSerializer webserviceSerializer, IdleCipher transactionSource, TransactionProcessor transactionProcessor) {
		super(taskQueue, lowerLayer, transactionProcessor);
		this.webserviceSerializer = webserviceSerializer;
		this.transactionSource = transactionSource;
	}

	private boolean enabled = false;
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public void onLmEntry(final ListManagementResponse.LmEntry entry) {
		// The work runs later on the task queue, so the permission flag and link state are read
		// when the event executes, not when this method is called.
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug1(8, "LMv2: addContact: ", entry.name);

				// The permission check comes first: if contacts are not allowed and the link is
				// also down, only message 33 is reported.
				if (!contactsAllowed) {
					listener.onListMessage(33, "addContact");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				// A single entry is sent as a one-element id array under the addContacts
				// operation, the same request shape onLmEntries uses for many entries.
				WebserviceRequest wsRequest = new WebserviceRequest(new ContactsRequest("addContacts", new int[] {entry.id}), Helpers.toHexString(transactionSource.getTransactionNonce()));
				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				// The type must be set before enqueueing because parseResults reads it to pick the
				// reply handling; with this list-change type a successful reply ends in
				// onListError(0).
				t.type = REQUEST_TYPE_LIST;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}

	@Override
	public void onLmEntries(final ListManagementResponse.LmEntry[] entries) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug0(8, "LMv2: addContacts");

				if (!contactsAllowed) {
					listener.onListMessage(33, "addContacts");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				// The entries array must be non-null, since a null array throws inside the queued
				// event instead of reporting a message; an empty array still sends a request with
				// no ids.
				int[] ids = new int[entries.length];
				for (int i = 0 ; i < entries.length ; i++) {
					ids[i] = entries[i].id;
				}

				WebserviceRequest wsRequest = new WebserviceRequest(new ContactsRequest("addContacts", ids), Helpers.toHexString(transactionSource.getTransactionNonce()));
				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				t.type = REQUEST_TYPE_LIST;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}

	@Override
	public void onContacts(final ContactList.Entry[] contacts) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug0(8, "LMv2: deleteContacts");

				if (!contactsAllowed) {
					listener.onListMessage(33, "deleteContacts");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				// Each contact's id is copied in order, so contacts with ids 4 and 9 produce a
				// deleteContacts request carrying [4, 9].
				int[] ids = new int[contacts.length];
				for (int i = 0 ; i < contacts.length ; i++) {
					ids[i] = contacts[i].id;
				}

				WebserviceRequest wsRequest = new WebserviceRequest(new ContactsRequest("deleteContacts", ids), Helpers.toHexString(transactionSource.getTransactionNonce()));
				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				t.type = REQUEST_TYPE_LIST;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}

	@Override
	public void onContactsFor(final String groupName, final ContactList.Entry[] contacts) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug0(8, "LMv2: createPersonalGroup");

				// Group operations are gated by groupsAllowed rather than contactsAllowed.
				if (!groupsAllowed) {
					listener.onListMessage(33, "createPersonalGroup");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				// Unlike the contact methods, a null contacts array is accepted here and yields an
				// empty id array, so the group request goes out with no members.
				int[] ids = new int[contacts != null ? contacts.length : 0];
				for (int i = 0 ; i < ids.length ; i++) {
					ids[i] = contacts[i].id;
				}

				// The first CreateGroupRequest argument is true here and false in
				// onContactsRemoved; otherwise the two requests are built the same way.
				WebserviceRequest wsRequest = new WebserviceRequest(new CreateGroupRequest(true, groupName, ids), Helpers.toHexString(transactionSource.getTransactionNonce()));

				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				t.type = REQUEST_TYPE_LIST;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}

	@Override
	public void onContactsRemoved(final String groupName, final ContactList.Entry[] contacts) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug0(8, "LMv2: createMemberGroup");

				if (!groupsAllowed) {
					listener.onListMessage(33, "createMemberGroup");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				int[] ids = new int[contacts != null ? contacts.length : 0];
				for (int i = 0 ; i < ids.length ; i++) {
					ids[i] = contacts[i].id;
				}

				// Passes false as the first argument; with a null contacts array the group name is
				// still sent, with an empty id list.
				WebserviceRequest wsRequest = new WebserviceRequest(new CreateGroupRequest(false, groupName, ids), Helpers.toHexString(transactionSource.getTransactionNonce()));
				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				t.type = REQUEST_TYPE_LIST;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}

	@Override
	public void onLmEntryRemoved(final ListManagementResponse.LmEntry entry) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug0(8, "LMv2: addGroup");

				if (!groupsAllowed) {
					listener.onListMessage(33, "addGroup");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				// The entry's id is sent as the single group id of an addGroup request.
				WebserviceRequest wsRequest = new WebserviceRequest(new GroupRequest("addGroup", entry.id), Helpers.toHexString(transactionSource.getTransactionNonce()));
				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				t.type = REQUEST_TYPE_LIST;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}

	@Override
	public void onGroupContacts(final GroupList.Entry group, final ContactList.Entry[] contacts) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug0(8, "LMv2: addMembersToGroup");

				if (!groupsAllowed) {
					listener.onListMessage(33, "addMembersToGroup");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				// Both group and contacts must be non-null; contacts is dereferenced first, when
				// the id array is sized.
				int[] ids = new int[contacts.length];
				for (int i = 0 ; i < contacts.length ; i++) {
					ids[i] = contacts[i].id;
				}

				WebserviceRequest wsRequest = new WebserviceRequest(new GroupMembersRequest("addMembersToGroup", group.id, ids), Helpers.toHexString(transactionSource.getTransactionNonce()));
				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				t.type = REQUEST_TYPE_LIST;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}

	@Override
	public void onGroupAdded(final GroupList.Entry group) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug0(8, "LMv2: hideGroup");

				if (!groupsAllowed) {
					listener.onListMessage(33, "hideGroup");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				// The hideGroup, removeGroup and deleteGroup requests carry only the group id, and
				// the operation string is the sole difference between them.
				WebserviceRequest wsRequest = new WebserviceRequest(new GroupRequest("hideGroup", group.id), Helpers.toHexString(transactionSource.getTransactionNonce()));
				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				t.type = REQUEST_TYPE_LIST;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}

	@Override
	public void onGroupRemoved(final GroupList.Entry group) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug0(8, "LMv2: removeGroup");

				if (!groupsAllowed) {
					listener.onListMessage(33, "removeGroup");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				WebserviceRequest wsRequest = new WebserviceRequest(new GroupRequest("removeGroup", group.id), Helpers.toHexString(transactionSource.getTransactionNonce()));
				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				t.type = REQUEST_TYPE_LIST;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}

	@Override
	public void onGroupUpdated(final GroupList.Entry group) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug0(8, "LMv2: deleteGroup");

				if (!groupsAllowed) {
					listener.onListMessage(33, "deleteGroup");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				WebserviceRequest wsRequest = new WebserviceRequest(new GroupRequest("deleteGroup", group.id), Helpers.toHexString(transactionSource.getTransactionNonce()));
				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				t.type = REQUEST_TYPE_LIST;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}

	@Override
	public void onGroupMembers(final GroupList.Entry group, final GroupMemberList.Entry[] members) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug0(8, "LMv2: deleteMembersFromGroup");

				if (!groupsAllowed) {
					listener.onListMessage(33, "deleteMembersFromGroup");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				// Members are identified by userId, not by the id field that the contact-based
				// methods use.
				int[] ids = new int[members.length];
				for (int i = 0 ; i < members.length ; i++) {
					ids[i] = members[i].userId;
				}

				WebserviceRequest wsRequest = new WebserviceRequest(new GroupMembersRequest("deleteMembersFromGroup", group.id, ids), Helpers.toHexString(transactionSource.getTransactionNonce()));
				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				t.type = REQUEST_TYPE_LIST;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}

	@Override
	public void onListResult(final boolean group, final String value, final int page) {
		taskQueue.post(new EventQueue.Event() {
			@Override
			public void execute() {
				DebugLog.debug3(8, "LMv2: search: group=", group, " value=", value);

				// Searches are gated by contactsAllowed even when the group flag is true.
				if (!contactsAllowed) {
					listener.onListMessage(33, "search");
					return;
				}

				if (!lowerLayer.isLowerLayerUp(false)) {
					listener.onListMessage(19, null);
					return;
				}

				// The requested page is passed through unchanged; the listener later receives the
				// reply's own pageNumber.
				WebserviceRequest wsRequest = new WebserviceRequest(new SearchRequest(group, value, page), Helpers.toHexString(transactionSource.getTransactionNonce()));
				String data = webserviceSerializer.packWebserviceRequest(wsRequest);

				TransactionProcessor.EncryptedTransaction t = new TransactionProcessor.EncryptedTransaction(target, data, true, responseListener);
				// REQUEST_TYPE_SEARCH is the only type that parseResults turns into a page of
				// results.
				t.type = REQUEST_TYPE_SEARCH;
				t.setHeaders(WebserviceRequest.getHeaders(true));

				session.enqueue(t);
			}
		});
	}


	/**
	 * Receives transport outcomes from TransactionProcessor: successful bodies go to parseResults
	 * and failures go to a fixed code mapping.
	 */
	private final class ResponseListener implements TransactionProcessor.Listener {

		@Override
		public void onSucceeded(TransactionProcessor.Transaction transaction, byte[] data) {
			parseResults(transaction, data);
		}

		@Override
		public void onFailed(TransactionProcessor.Transaction transaction, int errorCode, String errorText) {
			DebugLog.debug3(1, "LMv2: error: ", errorCode, ": ", errorText);
			// Transport codes 3, 4 and 7 report error 2, code 6 reports nothing, and any other
			// code reports 14; for example, code 5 gives onListError(14).
			switch (errorCode) {
				case 3:
				case 4:
				case 7:
					listener.onListError(2);
					break;
				case 6:
					// no error is reported for this code
					break;
				default:
					listener.onListError(14);
					break;
			}
		}
	}

	private void parseResults(TransactionProcessor.Transaction transaction, byte[] data) {
		// Decodes the reply body with the platform default charset.
		String results = new String(data);

		DebugLog.debug1(32, "LMv2: parseResults: ", results);

		ListManagementResponse wsResponse = null;
		String parseErrorText = null;

		// A thrown exception and a null return both lead to the error path; the exception text is
		// kept only as logging detail for handleError.
		try {
			wsResponse = webserviceSerializer.parseListManagerResponse(results);
		} catch (Exception e) {
			DebugLog.exception(e);
			parseErrorText = e.toString();
		}
		if (wsResponse == null) {
			// When the serializer has no recorded failure, CODE_9 is used, which handleError maps
			// to error 14.
			WebserviceFailureResponse.Failure failure = webserviceSerializer.getLastError();
			handleError(failure != null ? failure.code: CODE_9, parseErrorText);

		} else {
			if (transaction.type == REQUEST_TYPE_SEARCH) {
				DebugLog.debug2(32, "LMv2: Got ", wsResponse.totalResults, " results");

				// A positive count with no results array is reset to 0, so the listener gets a
				// count of 0 with a null array rather than a positive count with nothing to read.
				if (wsResponse.totalResults > 0 && wsResponse.results == null) {
					DebugLog.debug0(2, "LMv2: results array null");
					wsResponse.totalResults = 0;
				} else if (wsResponse.results != null) {
					for (int i = 0; i < wsResponse.results.length; ++i) {
						DebugLog.debug1(32, "LMv2: ", wsResponse.results[i].name);
					}
				}

				listener.onListPage(wsResponse.totalResults, wsResponse.pageNumber, wsResponse.results);

			} else {
				// Any non-search reply that parses successfully is reported as error 0.
				listener.onListError(0);
			}
		}

	}

	// maps a webservice failure code to a listener error code
	private void handleError(int errorCode, String errorText) {
		// errorText is only logged, and the listener receives just the mapped code; for example,
		// failure code 4 gives onListError(8), while 1 or 9 give 14.
		DebugLog.debug3(1, "LMv2: code: ", errorCode, ": ", errorText);
		if (errorCode == CODE_2) {
			listener.onListError(3);
		} else if (errorCode == CODE_3) {
			listener.onListError(7);
		} else if (errorCode == CODE_4) {
			listener.onListError(8);
		} else if (errorCode == CODE_5) {
			listener.onListError(9);
		} else if (errorCode == CODE_6) {
			listener.onListError(11);
		} else if (errorCode == CODE_7) {
			listener.onListError(17);
		} else if (errorCode == CODE_8) {
			listener.onListError(13);
		} else {
			listener.onListError(14);
		}
	}

}

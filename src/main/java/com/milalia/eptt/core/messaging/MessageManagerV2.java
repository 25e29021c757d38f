/*
 * Implements the message service over an encrypted webservice. Each public operation posts an
 * event to the event queue; when it runs it checks the supported and ready flags, builds a request
 * carrying a fresh hex-encoded transaction nonce from the session, packs it with the serializer,
 * wraps it in a PendingRequest tagged with a type number and enqueues it on the HTTP client. Every
 * PendingRequest reports to the single ResponseHandler, which routes successes by type through
 * handleResponse to the listener and maps transport failures to status codes. The base url must be
 * set before operations run, since each request captures it when built.
 */
package com.milalia.eptt.core.messaging;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.WebserviceSerializer;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.MessageListRequest;
import com.milalia.eptt.core.webservice.MessageRequest;
import com.milalia.eptt.core.webservice.MessageStatusListRequest;
import com.milalia.eptt.core.webservice.SendMessageRequest;
import com.milalia.eptt.core.webservice.StatusAllMessageRequest;
import com.milalia.eptt.core.webservice.StatusMessageRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

import java.util.Date;

public class MessageManagerV2 extends MessageManagerBase {
	private IdleCipher session;

	private WebserviceSerializer requestPacker;
    private ResponseHandler responseHandler = new ResponseHandler();

	/**
	 * Serializer failure codes that notifyError translates; codeSuccess has no initializer and so
	 * is 0.
	 */
	private static int codeSuccess;
	private static int codeInvalidArgs = 1;
	private static int codeAuth = 2;
	private static int codeForbidden = 3;
	private static int codeServerError = 4;

	public MessageManagerV2(EventQueue eventQueue, WebserviceSerializer requestSerializer, IdleCipher session, TransactionProcessor client) {
	    super(eventQueue, client);
		requestPacker = requestSerializer;
		this.session = session;
	}

	@Override
	public void deleteMessage(final int mid) {
		transport.post(new EventQueue.Event() {
			@Override
			public void execute() {
				// No request is sent here; the listener gets code 49 either way, with text that
				// only shows whether supported is set.
				if (!supported) {
					listener.onMessageText(49, "Messaging");
					return;
				}
				listener.onMessageText(49, "v1 only");
			}
		});
	}

    @Override
    public void scheduleMessage(final int interval, final Date date) {
        transport.post(new EventQueue.Event() {
            @Override
            public void execute() {
                // Operations report code 49 through onMessageText when messaging is unsupported
                // and 33 when not ready or unable to proceed.
                if(!supported) {
                    listener.onMessageText(49, "Messaging");
                    return;
                }

                if (!ready) {
                    listener.onMessageText(33, "getMessageList");
                    return;
                }

                // A new nonce is taken for each request, and the same WebserviceRequest also
                // supplies the headers set below.
                WebserviceRequest r = new WebserviceRequest(new MessageListRequest(interval, date), Helpers.toHexString(session.getTransactionNonce()));
                String msg = requestPacker.packWebserviceRequest(r);
                PendingRequest request = new PendingRequest(msg);
                // Type 0 results are passed to notifyMessageList.
                request.type = 0;

                request.setHeaders(r.getHeaders(true));
                httpClient.enqueue(request);
            }
        });

    }

	@Override
	public void cancelMessage(final int mid) {
		transport.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if(!supported) {
					listener.onMessageText(49, "Messaging");
					return;
				}

				if (!ready) {
					listener.onMessageText(33, "getMessage");
					return;
				}

				WebserviceRequest r = new WebserviceRequest(new MessageRequest("getMessage", mid), Helpers.toHexString(session.getTransactionNonce()));
				String msg = requestPacker.packWebserviceRequest(r);
				// The mid is kept so failure callbacks can say which message failed; type 1
				// results come back as a full Message through notifyMessage.
				PendingRequest request = new PendingRequest(msg, mid);
				request.type = 1;

				request.setHeaders(r.getHeaders(true));
				httpClient.enqueue(request);
			}
		});

	}

	@Override
	public void sendMessage(final Message message) {
		transport.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if(!supported) {
					listener.onMessageText(49, "Messaging");
					return;
				}

				if (!ready) {
					listener.onMessageText(33, "sendMessage");
					return;
				}

				// A send needs a positive group id or at least one non-null contact with a
				// positive uid; the loop stops at the first such contact, e.g. gid 0 with contacts
				// [null, uid 0, uid 7] is accepted at the third entry.
				boolean canSend = message.receiverGid > 0;
                if (!canSend && message.receiverContacts != null) {
                    for (int i = 0, count = message.receiverContacts.length; (i < count) && !canSend; i++) {
                        if (message.receiverContacts[i] != null) {
                            canSend = message.receiverContacts[i].uid > 0;
                        }
                    }
                }
                // Rejected locally with 33, before any request is built.
                if (!canSend) {
                    listener.onMessageText(33, "sendMessage: no valid group or contacts to send to");
                    return;
                }

                DebugLog.debug0(8, "MMv2: sendMessage");

				WebserviceRequest r = new WebserviceRequest(new SendMessageRequest(session, message),
				        Helpers.toHexString(session.getTransactionNonce()));
				String msg = requestPacker.packWebserviceRequest(r);
				PendingRequest request = new PendingRequest(msg);
				// On success types 2 and 3 report onMessageCount with the returned mid and status
				// 0.
				request.type = 2;

				request.setHeaders(r.getHeaders(true));
				httpClient.enqueue(request);
			}
		});
	}

	@Override
	public void markRead(final int mid, final int status) {
		transport.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if(!supported) {
					listener.onMessageText(49, "Messaging");
					return;
				}

				if (!ready) {
					listener.onMessageText(33, "statusMessage");
					return;
				}

                DebugLog.debug3(8, "MMv2: statusMessage: mid=", Integer.toString(mid), ", status=", Integer.toString(status));
				WebserviceRequest r = new WebserviceRequest(new StatusMessageRequest(mid, status),
				        Helpers.toHexString(session.getTransactionNonce()));
				String msg = requestPacker.packWebserviceRequest(r);
				// mid is kept for the failure callbacks.
				PendingRequest request = new PendingRequest(msg, mid);
				request.type = 3;

				request.setHeaders(r.getHeaders(true));
				httpClient.enqueue(request);
			}
		});
	}

	@Override
	public void loadMessages() {
		transport.post(new EventQueue.Event() {
			@Override
			public void execute() {
				if (!supported) {
					listener.onMessageText(49, "Messaging");
					return;
				}

				if(!ready) {
					listener.onMessageText(33, "deleteAllMessages");
					return;
				}

                DebugLog.debug0(8, "MMv2: deleteAllMessages");
				// Type 5 sends StatusAllMessageRequest(2); success is reported as
				// onMessagesUpdated with zero counts and no metadata.
				WebserviceRequest r = new WebserviceRequest(new StatusAllMessageRequest(2),
				        Helpers.toHexString(session.getTransactionNonce()));
				String msg = requestPacker.packWebserviceRequest(r);
				PendingRequest request = new PendingRequest(msg);
				request.type = 5;
				request.setHeaders(r.getHeaders(true));
				httpClient.enqueue(request);
			}
		});
	}

    @Override
    public void clearMessages() {

        transport.post(new EventQueue.Event() {
            @Override
            public void execute() {
                if (!supported) {
                    listener.onMessageText(49, "Messaging");
                    return;
                }

                if (!ready) {
                    listener.onMessageText(33, "markAllMessagesAsRead");
                    return;
                }

                DebugLog.debug0(8, "MMv2: markAllAsRead");
                // Type 4 sends StatusAllMessageRequest(1); success is reported as
                // onMessageCount(4, -1, 0).
                WebserviceRequest r = new WebserviceRequest(new StatusAllMessageRequest(1),
                        Helpers.toHexString(session.getTransactionNonce()));
                String msg = requestPacker.packWebserviceRequest(r);
                PendingRequest request = new PendingRequest(msg);
                request.type = 4;
                request.setHeaders(r.getHeaders(true));
                httpClient.enqueue(request);
            }
        });
    }

    @Override
    public void syncMessages() {

		transport.post(new EventQueue.Event() {
			@Override
			public void execute()
			{
			    // Unlike the other operations this checks only statusListSupported, not supported
			    // or ready.
			    if(!statusListSupported)
                {
                    listener.onMessageText(33, "getMessageStatusList");
                    return;
                }
			    WebserviceRequest request = new WebserviceRequest(new MessageStatusListRequest(),
			            Helpers.toHexString(session.getTransactionNonce()));
                String msg = requestPacker.packWebserviceRequest(request);
                MessageManagerV2.PendingRequest wsr = new MessageManagerV2.PendingRequest(msg);
                // Type 6 results are passed to onStatusUpdates unchanged.
                wsr.type = 6;
                wsr.setHeaders(request.getHeaders(true));
                httpClient.enqueue(wsr);
			}
		});
	}

	@Override
	public int getUnreadCount() {
		return 2;
	}

    //Handles events from the httpClient for queued requests
	private void handleResponse(TransactionProcessor.Transaction request, byte[] data) {
		// Decodes with the platform default charset.
		String response = new String(data);
		DebugLog.debug1(32,"MMv2: parseResults: ", response);
		MessageManagerResponse results = null;
		String errorMessage = null;

		try {
			// A parse exception leaves results null and keeps its text for the error report.
			results = requestPacker.parseMessageManagerResponse(response);
		} catch (Exception x) {
			DebugLog.exception(x);
			errorMessage = x.toString();
		}

		// Null results, whether from an exception or from the parser itself, become an error; the
		// code falls back to codeServerError when the serializer has no last error, which
		// notifyError turns into status 101.
		if (results == null) {
			WebserviceFailureResponse.Failure ex = requestPacker.getLastError();
			int code = ex != null ? ex.code : codeServerError;
			// The cast holds because responseHandler is handed only to PendingRequest.
			notifyError((PendingRequest) request, code, errorMessage);
		} else if (request.type == 0) {
			notifyMessageList(results.total, results.unopened, results.messages, results.hasMore);
		} else if (request.type == 1) {
            notifyMessage(results.mid, results.timestamp, results.fromUid, results.from,
                    results.toGid, results.toGroup, results.toContacts, results.summary, results.content);
        } else if (request.type == 6) {
            notifyStatusList(results.statuses);
        }else if (request.type == 7) {
            notifyDeliveryStatus(results.mid, results.receivers);
		} else if (request.type == 2
				|| request.type == 3) {
            listener.onMessageCount(request.type, results.mid, 0);
        } else if (request.type == 5) {
            listener.onMessagesUpdated(0, 0, false, null);
        } else if (request.type == 4) {
            listener.onMessageCount(request.type, -1, 0);
        }
	}

    /**
     * Copies each server metadata entry into a MessageMetaData and passes the array to
     * onMessagesUpdated; null or empty input passes null. handleResponse fills these three slots
     * with the response's total, unopened and hasMore values in that order.
     */
    private void notifyMessageList(int managerStatus,
                                   int messageCount,
                                   MessageManagerResponse.MetaData[] md,
                                   boolean isDone)
    {
        MessageMetaData[] metaData = null;
        if (md != null && md.length > 0) {
            metaData = new MessageMetaData[md.length];
            for (int idx = 0; idx < md.length; idx++) {
                metaData[idx] = new MessageMetaData();
                metaData[idx].mid = md[idx].mid;
                metaData[idx].fromUid = md[idx].fromUid;
                metaData[idx].from = md[idx].from;
                metaData[idx].gid = md[idx].toGid;
                metaData[idx].group = md[idx].toGroup;
                // Server timestamps are in seconds; multiplying by 1000L gives milliseconds in
                // long arithmetic, e.g. 60 becomes 60000.
                metaData[idx].timestamp = new Date(md[idx].timestamp * 1000L);
                metaData[idx].status = md[idx].status;
                metaData[idx].summary = md[idx].summary;
                metaData[idx].total = md[idx].total;
                metaData[idx].received = md[idx].received;
                metaData[idx].opened = md[idx].opened;
                metaData[idx].receiverContacts = md[idx].receivers;

                //Check for types and flag it as such.
                if(md[idx].content != null) {
                    for(int jdx = 0; jdx < md[idx].content.length; jdx++)
                    {
                        // type is a bit mask: text/plain sets 1 and image/jpeg sets 2, so an entry
                        // with both gets 3; other content types leave it unchanged.
                        if("text/plain".equals(md[idx].content[jdx].type))
                            metaData[idx].type |= 1;
                        else if("image/jpeg".equals(md[idx].content[jdx].type))
                            metaData[idx].type |= 2;
                    }
                }
            }
        }

        listener.onMessagesUpdated(managerStatus, messageCount, isDone, metaData);
    }


    private void notifyMessage(int mid, long timestamp, int senderUid, String sender, int receiverGid, String receiverGroup, MessageReceiver[] receiverContacts, String summary, MessageContent[] messageContent) {
        Message m = new Message();
        m.mid = mid;
        m.senderUid = senderUid;
        m.sender = sender;
        m.receiverGid = receiverGid;
        m.receiverGroup = receiverGroup;
        m.receiverContacts = receiverContacts;
        m.timestamp = new Date(timestamp * 1000L);
        m.summary = summary;

        //Check for content
        if(messageContent != null) {
            for(int i = 0; i < messageContent.length; i++)
                if("text/plain".equals(messageContent[i].type)) {
                    m.type |= 1;
                    m.message = messageContent[i].data;
                } else if("image/jpeg".equals(messageContent[i].type)) {
                    m.type |= 2;
                    m.imageMessage = messageContent[i].data;
                }
        }

        listener.onMessageReceived(m);
    }

	private void notifyStatusList(MessageStatusMetaData[] statuses) {
	    listener.onStatusUpdates(statuses);
	}

	private void notifyDeliveryStatus(int mid, MessageManagerResponse.RecipientInfo[] receivers) {
        MessageDeliveryStatus status = new MessageDeliveryStatus();
        int idx;
        status.mid = mid;
        if(receivers != null) {
            // With null receivers the status carries only the mid.
            status.receivers = new MessageDeliveryStatus.RecipientInfo[receivers.length];
            for(idx = 0; idx < receivers.length; idx++) {
                status.receivers[idx] = new MessageDeliveryStatus.RecipientInfo();
                status.receivers[idx].uid = receivers[idx].uid;
                status.receivers[idx].username = receivers[idx].username;
                status.receivers[idx].customer = receivers[idx].customer;
                status.receivers[idx].received = receivers[idx].received;
                status.receivers[idx].receivedTimestamp = new Date(receivers[idx].receivedTimestamp);
                status.receivers[idx].opened = receivers[idx].opened;
                status.receivers[idx].openedTimestamp = new Date(receivers[idx].openedTimestamp);
            }
        }

        listener.onDeliveryStatus(status);
    }

	private void notifyError(PendingRequest request, int code, String msg) {
				//todo: consider track errCode and anything in msg.
		DebugLog.debug3(1,"MMv2: code: ", code, ": ", msg);
		// Maps serializer error codes to a listener status: 0 to 100, 1 to 3, 2 to 5, 3 to 4, and
		// anything else, including codeServerError 4, to 101.
		int statusCode = 101;
		if (code == codeSuccess) {
			statusCode = 100;
		} else if (code == codeInvalidArgs) {
			statusCode = 3;
		} else if (code == codeAuth) {
			statusCode = 5;
		} else if (code == codeForbidden) {
			statusCode = 4;
		}

        // Reported with the request's type and mid, which is -1 when none was given.
        listener.onMessageCount(request.type, request.messageId, statusCode);
    }

    private final class ResponseHandler implements TransactionProcessor.Listener {
        @Override
        public void onSucceeded(TransactionProcessor.Transaction t, byte[] data) {
            handleResponse(t, data);
        }

        @Override
        public void onFailed(TransactionProcessor.Transaction t, int errCode, String errMsg) {
            DebugLog.debug3(8,"MMv2: error: ", Integer.toString(errCode), ":", errMsg);
            // Transport error codes map differently from notifyError: 5 gives 100, 3, 4 or 7 give
            // 1, anything else 101.
            int status = 101;
            int type = t.type;
            // A transaction that is not a PendingRequest reports message id -1.
            int messageId = (t instanceof PendingRequest) ? ((PendingRequest)t).messageId : -1;
            if (errCode == 5) {
                status = 100;
            } else if (errCode == 4
                    || errCode == 3
                    || errCode == 7) {
                status = 1;
            }
            listener.onMessageCount(type, messageId, status);
        }

    }

    /**
     * url is read when the request is built, so a later setUrl affects only requests built
     * afterwards; messageId stays -1 unless the two-argument constructor is used.
     */
    protected final class PendingRequest extends TransactionProcessor.EncryptedTransaction {
        public int messageId = -1;

        public PendingRequest(String msg) {
            super(MessageManagerV2.this.url, msg, true, MessageManagerV2.this.responseHandler);
        }

        public PendingRequest(String msg, int messageId) {
            super(MessageManagerV2.this.url, msg, true, MessageManagerV2.this.responseHandler);
            this.messageId = messageId;
        }
    }
}

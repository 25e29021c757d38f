/*
 * Turns messaging requests into form transactions and turns the server's replies into listener
 * callbacks. Each public request posts an event onto the event queue. When the event runs, it
 * checks the supported and ready flags and builds a MessageTransaction. The transaction carries a
 * numeric type tag (0 list page, 1 single message, 2 send, 3 status change, 4 MarkAllAsRead, 5
 * DeleteAll, 6 status list) and is enqueued on the transaction processor. Every transaction shares
 * one ResponseHandler, so each reply comes back through onResponse or onFailed. There the
 * key/value reply is dispatched on its RESPONSE value to a parser that calls the listener.
 * Failures are reported through onMessageCount with the transaction's type, its mid and a numeric
 * result code.
 */
package com.milalia.eptt.core.messaging;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageSort;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.transaction.TransactionProcessor.FormTransaction;
import com.milalia.eptt.core.transaction.TransactionProcessor.Transaction;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * MessagingManager maintains the State for User messaging Page requests.
 */
final public class MessagingManager extends MessageManagerBase {
    
    /**
     * Sent as SORTORDER with every list-page request. It is written and read only inside posted
     * events, so a list request uses whatever value the queue has applied by the time that
     * request's event runs.
     */
    int sortOrder = 1;
    /**
     * One instance is handed to every MessageTransaction, so replies to all request kinds arrive
     * at the same onSucceeded/onFailed pair.
     */
    private ResponseHandler responseHandler = new ResponseHandler();

    public MessagingManager(EventQueue q, TransactionProcessor hc) {
        super(q, hc);
    }

    public void setSortOrder(final int order) {
        // The flag checks and the assignment run later on the event queue, not on the caller's
        // thread. Every request method in this class follows the same pattern.
        transport.post(new EventQueue.Event() {
            @Override
            public void execute() {
                // The supported check comes first, so an unsupported service reports 49 even when
                // it is also not ready. Each request method keeps this order.
                if (!supported) {
                    listener.onMessageText(49, "Messaging");
                    return;
                }
                else if (!ready) {
                    listener.onMessageText(33, "setSortOrder");
                    return;
                }

                // Stored as given, with no range check. MessageSort.toString turns it into the
                // SORTORDER text only when a list request is built.
                sortOrder = order;
            }
        });
    }

    @Override
    public void deleteMessage(final int page) {
       // Requests one page of the message list as a type 0 transaction, using the current
       // sortOrder.
       transport.post(new EventQueue.Event() {
          @Override
          public void execute() {
             
             if (!supported) {
                listener.onMessageText(49, "Messaging");
                return;
             }
             if(!ready){
                listener.onMessageText(33, "getMessageList");
                return;
             }
             DebugLog.debug1(8, "MM: getMessageList page=", page);
             
             // skip the request if the same page is already queued
             if(!isPageQueued(page)) { 
               // 20 messages per page
               int startIndex = (page - 1) * 20;
               
               // The page is 1-based, so page 1 gives startIndex 0 and page 3 gives (3 - 1) * 20 =
               // 40. No lower bound is checked, so page 0 would send -20.
               DebugLog.debug3(8, "MM: Requesting page: ", page, ", StartIndex=", startIndex );
   
               // send message request
               MessageTransaction tr = new MessageTransaction();
               tr.type = 0;
               // origPage lets isPageQueued spot a duplicate request. The page reported back to
               // the listener is instead recomputed from the reply's STARTINDEX.
               tr.origPage = page;
               DebugLog.debug1(8, "MM: OrigPage=", tr.origPage);
               tr.addParam("COMMAND", "GetMessageList");
               tr.addParam("SORTORDER", MessageSort.toString(sortOrder));
               tr.addParam("STARTINDEX", Integer.toString(startIndex));
               // NUMROWS must stay equal to the 20 used for startIndex here and in
               // parseMessageList's page calculation, or the reported page numbers drift.
               tr.addParam("NUMROWS", Integer.toString(20));
               httpClient.enqueue(tr);   
             }
          }
       });
    }

    
    /**
     * Returns true if a message page transaction for the provided page 
     * is queued already.
     * @param page - the page we request (1, 2, ...)
     * @return - true if already queued, false otherwise
     */
    private boolean isPageQueued(int page) {
       Vector<Transaction> queue = httpClient.getTransactions();
        // Only pending message-list transactions (type 0) match. Other transaction kinds sharing
        // the processor's queue are skipped.
        for (Transaction t : queue) {
           if (t instanceof MessageTransaction) {
              if (t.type == 0) {
                 MessageTransaction mt = (MessageTransaction)t;
                 if (mt.origPage == page) {
                     DebugLog.debug2(8, "MM: pageRequestInQueue: request for page ", page, " already queued.");
                     return true;
                 }
              }
           }
        }
        return false;
    }
    
    
       @Override
       public void cancelMessage(final int mid) {
           // Asks for a single message by mid as a type 1 transaction. A second request for the
           // same mid is not enqueued again.
           transport.post(new EventQueue.Event() {
              @Override
              public void execute() {
                 
                 if (!supported) {
                    listener.onMessageText(49, "Messaging");
                    return;
                 }
                 if(!ready){
                    listener.onMessageText(33, "getMessage");
                    return;
                 }
                 
                 //first check if the message is already queued
                 if(!isRequestQueued(1, mid)){
                    DebugLog.debug1(8,"MM: GetMessage: ",Integer.toString(mid));
                   
                    MessageTransaction tr = new MessageTransaction();
                    tr.type = 1;
                    tr.mid = mid;
                    tr.addParam("COMMAND", "GetMessage");
                    tr.addParam("MID", Integer.toString(mid));
                    httpClient.enqueue(tr);
                 }
                 else { //already queued, do we need to kick the TP?
                    // When an identical request is already waiting and the processor reports state
                    // 0 or 4, retryNow is called so the queued request goes out at once instead of
                    // a duplicate being added.
                    int state = httpClient.getState();
                    if(state == 0 || state == 4){
                       DebugLog.debug2(8, "MM: GetMessage: ",Integer.toString(mid), " already queued. Kicking TP");
                       httpClient.retryNow();
                    }
                 }
              }
           });
    }

    @Override
    public void sendMessage(final Message message) {
       transport.post(new EventQueue.Event() {
          @Override
          public void execute() {
             
             if (!supported) {
                listener.onMessageText(49, "Messaging");
                return;
             }
             if(!ready){
                listener.onMessageText(33, "sendMessage");
                return;
             }
             
             // A send is type 2 and leaves mid at -1. The server's mid for the new message arrives
             // later through handleMessage.
             MessageTransaction tr = new MessageTransaction();
             tr.type = 2;
             
             tr.addParam("COMMAND", "SendMessage");
             tr.addParam("TEMPLATEID", Integer.toString(message.templateId));
             
             if (message.receiverGroup != null) {   
                tr.addParam("TOGROUP", message.receiverGroup);               
                DebugLog.debug1(32,"MM: SendMessage to ", message.receiverGroup);
             }
   
             if (message.receiverContacts != null) {
                // Usernames are joined with commas and no trailing separator, so receivers with
                // usernames u1 and u2 give TOCONTACTS "u1,u2". A zero-length array yields an empty
                // string.
                String s = "";
                for (int ii=0; ii<message.receiverContacts.length; ii++) {
                   if (ii > 0) {
                      s += ',';
                   }
                   
                   s += (message.receiverContacts[ii].username);
                }
                
                tr.addParam("TOCONTACTS", s);
                DebugLog.debug1(32,"MM: SendMessage to ", s);
             }   
             
             // message.type is a bit set: bit 1 adds TEXTMSG and bit 2 adds IMAGEMSG. For example,
             // type 3 sends both, and type 0 sends neither.
             if( (message.type & 1) == 1) {
                tr.addParam("TEXTMSG", message.message);
             }
             if( (message.type & 2) == 2) {
                tr.addParam("IMAGEMSG", message.imageMessage);
             }
             // Group and contacts are both optional and independent, so a message can go to a
             // group, to contacts, to both, or carry neither field.
             httpClient.enqueue(tr);
          }
       });
    }

    @Override
    public void markRead(final int mid, final int status) {
       transport.post(new EventQueue.Event() {
          @Override
          public void execute() {
             if (!supported) {
                listener.onMessageText(49, "Messaging");
                return;
             }
             if(!ready){
                listener.onMessageText(33, "statusMessage");
                return;
             }
             
             DebugLog.debug3(8, "MM: statusMessage: mid=", Integer.toString(mid),", status=",Integer.toString(status));
   
             // Type 3 carries the mid so a reply or failure can be reported against that message.
             // The status int goes out through MessageStatus.toString.
             MessageTransaction tr = new MessageTransaction();
             tr.type = 3;
             tr.mid = mid;
             tr.addParam("COMMAND", "StatusMessage");
             tr.addParam("MID", Integer.toString(mid));
             tr.addParam("STATUS", MessageStatus.toString(status));
             httpClient.enqueue(tr);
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
             if(!ready){
                listener.onMessageText(33, "deleteAllMessages");
                return;
             }
             
             DebugLog.debug0(8,"MM: deleteAllMessages");
             
             // send message request
             MessageTransaction tr = new MessageTransaction();
             // Sends the DeleteAll command as type 5 with no mid, so its result is reported with
             // mid -1.
             tr.type = 5;
             tr.addParam("COMMAND", "DeleteAll");
             httpClient.enqueue(tr);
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
              if(!ready){
                 listener.onMessageText(33, "markAllMessagesAsRead");
                 return;
              }
              
              DebugLog.debug0(8, "MM: markAllAsRead");
              
              // send message request
              MessageTransaction tr = new MessageTransaction();
              // Sends MarkAllAsRead as type 4. It is not deduplicated, so repeated calls enqueue
              // repeated transactions.
              tr.type = 4;
              tr.addParam("COMMAND", "MarkAllAsRead");
              httpClient.enqueue(tr);
           }
        });
    }

    @Override
    public void syncMessages() {
       transport.post(new EventQueue.Event() {
          @Override
          public void execute() {
             if (!supported) {
                listener.onMessageText(49, "Messaging");
                return;
             }
             // This request is gated on statusListSupported rather than on ready.
             if(!statusListSupported){
                listener.onMessageText(33, "getMessageStatusList");
                return;
             }
             
             requestStatusList();
          }
       });
    }

    /**
     * Called only from inside a posted event, so it runs on the queue like the other request
     * builders.
     */
    private void requestStatusList() {
       DebugLog.debug0(8, "MM: getStatusList");

       // Passing -1 makes any pending type 6 transaction count as a match, so at most one
       // status-list request is enqueued at a time.
       if (isRequestQueued(6, -1)) {
          DebugLog.debug0(8, "MM: Currently running a get status list");
       } else {
          // send message request
          MessageTransaction tr = new MessageTransaction();
          tr.type = 6;
          tr.addParam("COMMAND", "GetStatusList");
          httpClient.enqueue(tr);
       }
    }

    @Override
    public void scheduleMessage(final int mid, final Date when) {
        // After the supported check this always reports 49 with "requires v2". It never enqueues a
        // transaction, and mid and when are not used.
        transport.post(new EventQueue.Event() {
            @Override
            public void execute() {

                if (!supported) {
                    listener.onMessageText(49, "Messaging");
                    return;
                }
                listener.onMessageText(49, "requires v2");

            }
        });
    }


    /**
     * Every transaction here is a MessageTransaction because they all share this handler, which
     * makes the cast hold. The reply body is parsed into key/value pairs before dispatch.
     */
    private void onResponse(Transaction t, byte[] b) {
        MessageTransaction tr = (MessageTransaction) t;
     
        DebugLog.debug1(2, "MM: Result Len: ", (b != null ? b.length : 0));
        DebugLog.debug1(32, "MM: Result data: ", new String(b));
        // parseParams keeps only complete KEY=value lines ended by CRLF. A reply such as
        // "RESPONSE=MessageList\r\nTOTAL=3\r\n" yields two entries.
        Hashtable<String, String> result = parseParams(Helpers.byteArrayToString(b));
        
        String sErrCode = result.get("CODE");
        // A missing or unparsable CODE leaves errCode at 0, which is treated as success.
        int errCode = 0;
        if( sErrCode != null ) {
           try {
              errCode = Integer.parseInt(sErrCode);
           }
           catch (Exception ex) {
              /* ignore */
           }
        }
        String cmd = result.get("RESPONSE");
        // for some server errors there is only an errCode and RESPONSE
        // is null, so check if errCode != 0 first
        if( errCode != 0 ) {
           handleFailure(tr, errCode, result);
        }
        else if (cmd == null) {
           // A successful reply without RESPONSE is reported as result code 2 for this
           // transaction's type and mid.
           listener.onMessageCount(t.type, tr.mid, 2);
        }
        // message list if the command was to get the message list
        else if (cmd.equalsIgnoreCase("MessageList")) {
           parseMessageList(result);
        }
        else if (cmd.equalsIgnoreCase("Message")) {
           handleMessage(tr, result);
        }
        else if (cmd.equalsIgnoreCase("MessageUpdated")) {
           handleMessageUpdated(tr, result);
        }
        else if (cmd.equalsIgnoreCase("StatusList")) {
           parseStatusList(result);
        }
        else if (cmd.equalsIgnoreCase("MessageState")) {
           parseMessageState(result);
        }
        else if (cmd.equalsIgnoreCase("Failure")) {
           // Code 1 passed here becomes 2 after handleFailure adds one, the same code as a reply
           // missing RESPONSE.
           handleFailure(tr, 1, result);
        }
        // Some other response
        else {
           // Any unrecognised RESPONSE value ends up reported as code 101.
           handleUnknownFailure(tr);
        }
    }

    /**
     * Builds one page of message summaries from the list reply. MID holds comma-separated ids, and
     * each id is also a key whose value holds that message's comma-separated fields.
     */
    private void parseMessageList(Hashtable<String, String> result) {
       // Extract info
       String sTotal = result.get("TOTAL");
       // TOTAL, UNOPENED and STARTINDEX each default to 0 when absent or not numeric. The page is
       // still delivered in that case.
       int total = 0;
       String sUnopened = result.get("UNOPENED");
       int unopened = 0;
       if( sTotal != null ) {
          try {
             total = Integer.parseInt(sTotal);
          }
          catch (Exception ex) {
             /* ignore */
          }
       }
       else {
          DebugLog.debug0(2,"MM: TOTAL messages missing");
       }
       DebugLog.debug1(8, "MM: got total=", total);
       
       if( sUnopened != null ) {
          try {
             unopened = Integer.parseInt(sUnopened);
          }
          catch (Exception ex) {
             /* ignore */
          }
       }
       else {
          DebugLog.debug0(2,"MM: UNOPENED messages missing");
       }
       DebugLog.debug1(8, "MM: got unopened=", unopened);

       String sStartIndex = result.get("STARTINDEX");
       int startIndex = 0;
       if( sStartIndex != null ) {
          try {
             startIndex = Integer.parseInt(sStartIndex);
          }
          catch (Exception ex) {
             /* ignore */
          }
       }
       else {
          DebugLog.debug0(2,"MM: STARTINDEX missing");
       }
       DebugLog.debug1(8, "MM: got startIndex=", startIndex);
       
       // form the MessageMetaData array
       String tok = result.get("MID");
       Vector<String> vMids;
       Vector<MessageMetaData> mmdCache = null;
       int resultLen = 0;
       // The page has entries only when MID is present and splits into at least one id. Otherwise
       // resultLen stays 0 and a null array is reported.
       if (tok != null && (vMids = splitList(tok, Character.valueOf(','))) != null && vMids
             .size() > 0) {
          resultLen = vMids.size();
          mmdCache = new Vector<MessageMetaData>(resultLen);
          DebugLog.debug2(8, "MM: Got ", Integer.toString(resultLen), " MMDs");

          String mid, value;
          for (int ii = 0; ii < resultLen; ii++) {
             mid = vMids.elementAt(ii);
             MessageMetaData mmd = new MessageMetaData();
             // A non-numeric id leaves mmd.mid at its default, but the entry is still added and
             // its data is still looked up by the raw id text.
             try {
                mmd.mid = Integer.parseInt(mid);
             }
             catch (Exception ex) {
                /* ignore */
             }

             // message data
             value = result.get(mid);
             if (value != null) {
                Vector<String> v = splitList(value, Character.valueOf(','));
                DebugLog.debug3(32,"MM: got ", mid, "(" + v.size() + ")=", value);
                try {
                   mmd.from = v.elementAt(0);
                   // Field order is from, Unix seconds, type, status, group, summary, then the
                   // optional receivers, total, received and opened. For example, "u1,60,1,0,,hi"
                   // gives from u1, a timestamp of 60000 ms, type 1, status 0, an empty group and
                   // summary hi.
                   mmd.timestamp = new Date(Long.parseLong(v.elementAt(1)) * 1000L);
                   mmd.type = Integer.parseInt(v.elementAt(2));
                   mmd.status = Integer.parseInt(v.elementAt(3));
                   mmd.group = v.elementAt(4);
                   // An empty group or summary field is stored as null, so in the example above
                   // group becomes null.
                   if (mmd.group != null && mmd.group.length() == 0) {
                      mmd.group = null;
                   }
                   mmd.summary = v.elementAt(5);
                   if (mmd.summary != null && mmd.summary.length() == 0) {
                      mmd.summary = null;
                   }
                   // Receivers are a single field separated by semicolons, not commas, so they fit
                   // inside the comma-separated record.
                   if (v.size() > 6) {
                      Vector<String> receivers = splitList(v.elementAt(6), Character.valueOf(';'));
                      if (receivers != null) {
                         int numReceivers = receivers.size();
                         DebugLog.debug2(8,"MM: Parse ", Integer.toString(numReceivers)," receiverContacts");
                         mmd.receiverContacts = new MessageReceiver[numReceivers];
                         for (int jj = 0; jj < numReceivers; jj++) {
                            mmd.receiverContacts[jj] = new MessageReceiver();
                            mmd.receiverContacts[jj].username = receivers.elementAt(jj);
                            DebugLog.debug1(32,"MM: Add contact ", mmd.receiverContacts[jj].username);
                         }
                      }
                   }
                   // With no receiver list, the sender is used as the only receiver. In the
                   // example, receiverContacts becomes [u1].
                   if( mmd.receiverContacts == null ||
                         mmd.receiverContacts.length == 0 ) {
                      mmd.receiverContacts = new MessageReceiver[1];
                      mmd.receiverContacts[0] = new MessageReceiver();
                      mmd.receiverContacts[0].username = mmd.from;
                   }
                   // Fields 7 to 9 are read only when present, so shorter records leave total,
                   // received and opened at their defaults.
                   if (v.size() > 7) {
                      mmd.total = Integer.parseInt(v.elementAt(7));
                   }
                   if (v.size() > 8) {
                      mmd.received = Integer.parseInt(v.elementAt(8));
                   }
                   if (v.size() > 9) {
                      mmd.opened = Integer.parseInt(v.elementAt(9));
                   }
                } catch (Exception ex) {
                   // A parse error stops filling this entry at the failing field. Fields set
                   // before it are kept, and the receiver fallback above is skipped if the error
                   // came earlier.
                   DebugLog.exception(ex);
                }
             } else {
                DebugLog.debug1(2,"MM: did not find data for mid=", mid);
             }
             // Entries are added even when their data is missing or partly parsed, so the array
             // length always equals the number of ids.
             mmdCache.addElement(mmd);
             DebugLog.debug3(32,"MM: mmdCache[", ii, "] = ", mmd.toString());
          }
       }
       
       if( resultLen == 0 ) {
          // The page number comes back from the server's STARTINDEX, so startIndex 40 gives 40 /
          // 20 + 1 = 3.
          listener.onMessagesPage(total, unopened, startIndex / 20 + 1, null);
       }
       else {
          listener.onMessagesPage(total, unopened, startIndex / 20 + 1, mmdCache.toArray(new MessageMetaData[mmdCache.size()]));
       }
    }

    /**
     * Fills a Message from a single-message reply. Without MID nothing is delivered, and code 100
     * is reported for the transaction instead.
     */
    private void handleMessage(MessageTransaction tr, Hashtable<String, String> result) {
       Message message = new Message();
       String mid = result.get("MID");
       if( mid != null ) {
          try {
             message.mid = Integer.parseInt(mid);
          }
          catch (Exception ex) {
             /* ignore */
          }
          message.sender = result.get("FROM");
          message.receiverGroup = result.get("TOGROUP");
          String tok = result.get("TOCONTACTS");
          if (tok != null) {
             Vector<String> to = splitList(tok, Character.valueOf(','));
             if (to != null) {
                int cnt = to.size();
                message.receiverContacts = new MessageReceiver[cnt];
                for (int jj = 0; jj < cnt; jj++) {
                   message.receiverContacts[jj] = new MessageReceiver();
                   message.receiverContacts[jj].username = to.elementAt(jj);
                   DebugLog.debug1(32,"MM: Add contact ", message.receiverContacts[jj].username);
                }
             }
          }
          // As in the list parser, an absent or empty contact list falls back to the sender as the
          // only receiver.
          if( message.receiverContacts == null ||
                message.receiverContacts.length == 0 ) {
             message.receiverContacts = new MessageReceiver[1];
             message.receiverContacts[0] = new MessageReceiver();
             message.receiverContacts[0].username = message.sender;
          }

          // message data
          message.type = 0;
          // type is rebuilt from which fields are present, with bit 1 for TEXTMSG and bit 2 for
          // IMAGEMSG, matching the bits sendMessage reads.
          tok = result.get("TEXTMSG");
          if (tok != null) {
             message.message = result.get("TEXTMSG");
             message.type |= 1;
          }
          tok = result.get("IMAGEMSG");
          if (tok != null) {
             message.imageMessage = result.get("IMAGEMSG");
             message.type |= 2;
          }
          message.summary = result.get("SUMMARY");

          // format: Unix seconds
          tok = result.get("TIMESTAMP");
          // TIMESTAMP is Unix seconds, so 60 gives 60000 ms. A missing value uses the current
          // time, while an unparsable one leaves timestamp unset.
          if (tok != null) {
             try {
                message.timestamp = new Date(Long.parseLong(tok) * 1000L);
             }
             catch (Exception ex) {
                /* ignore */
             }
          }
          else {
             message.timestamp = new Date();
          }
          // A Message reply to a send (type 2) confirms the send with code 0 and the
          // server-assigned mid. Replies to any other transaction type are delivered as received
          // messages.
          if( tr.type == 2 ) {
             listener.onMessageCount(2, message.mid, 0);
          }
          else {
             listener.onMessageReceived(message);
          }
       }
       else {
          DebugLog.debug0(2,"MM: MID missing");
          // This reports the transaction's own mid, which is -1 for transactions that never set
          // it.
          listener.onMessageCount(tr.type, tr.mid, 100);
       }
    }

    /**
     * The reply body is not read. The transaction's type and mid are reported with code 0.
     */
    private void handleMessageUpdated(MessageTransaction tr, Hashtable<String, String> result) {
       listener.onMessageCount(tr.type, tr.mid, 0);
    }

    /**
     * Each id's value holds "total,received,opened", so "5,3,1" gives total 5, received 3 and
     * opened 1. A field that fails to parse leaves it and later fields at their defaults.
     */
    private void parseStatusList(Hashtable<String, String> result) {
       String tok = result.get("MID");
       Vector<String> vMids;
       Vector<MessageStatusMetaData> metadata = null;
       int resultLen = 0;
       if (tok != null && (vMids = splitList(tok, Character.valueOf(','))) != null && vMids
             .size() > 0) {
          resultLen = vMids.size();
          metadata = new Vector<MessageStatusMetaData>(resultLen);
          DebugLog.debug2(8, "MM: Got ", Integer.toString(resultLen), " MSMDs");
          String mid, value;
          for (int ii = 0; ii < resultLen; ii++) {
             mid = vMids.elementAt(ii);
             MessageStatusMetaData msmd = new MessageStatusMetaData();
             try {
                msmd.mid = Integer.parseInt(mid);
             }
             catch (Exception ex) {
                /* ignore */
             }

             // message data
             value = result.get(mid);
             if (value != null) {
                DebugLog.debug3(8, "MM: got ", mid, "=", value);
                Vector<String> v = splitList(value, Character.valueOf(','));
                try {
                   msmd.total = Integer.parseInt(v.elementAt(0));
                   msmd.received = Integer.parseInt(v.elementAt(1));
                   msmd.opened = Integer.parseInt(v.elementAt(2));
                } catch (Exception ex) {
                   /* ignore */
                }
             }
             metadata.addElement(msmd);
          }

       }

       // The listener is called only when at least one id was listed. An empty status list
       // produces no callback.
       if( resultLen > 0 ) {
          listener.onStatusUpdates(metadata.toArray(new MessageStatusMetaData[resultLen]));
       }
    }

    /**
     * Builds per-receiver delivery info. RECEIVERS lists usernames, and each username is a key
     * whose value is "received,receivedSeconds,opened,openedSeconds".
     */
    private void parseMessageState(Hashtable<String, String> result) {
       MessageDeliveryStatus status = new MessageDeliveryStatus();
       String mid = result.get("MID");
       if( mid != null ) {
          try {
             status.mid = Integer.parseInt(mid);
          }
          catch (Exception ex) {
             /* ignore */
          }
       }
       else {
          DebugLog.debug0(2,"MM: MID missing");
       }
       // With MID missing or unparsable, status.mid keeps its default but the receivers are still
       // parsed and reported.
       DebugLog.debug1(8, "MM: got message state for MID=", Integer.toString(status.mid));
       String tok = result.get("RECEIVERS");
       Vector v;
       int resultLen = 0;
       if (tok != null && (v = splitList(tok, Character.valueOf(','))) != null && v
             .size() > 0) {
          resultLen = v.size();
          status.receivers = new MessageDeliveryStatus.RecipientInfo[resultLen];
          DebugLog.debug2(8,"MM: Got ", Integer.toString(resultLen)," Users");
          String value;
          for (int ii = 0; ii < resultLen; ii++) {
             status.receivers[ii] = new MessageDeliveryStatus.RecipientInfo();
             status.receivers[ii].username = (String) v.elementAt(ii);

             // delivery and read info
             value = result.get(status.receivers[ii].username);
             if (value != null) {
                DebugLog.debug3(32, "MM: got ", status.receivers[ii].username, "=", value);
                Vector vv = splitList(value, Character.valueOf(','));
                try {
                   status.receivers[ii].received = (Integer.parseInt((String) vv
                         .elementAt(0)) == 1);
                   status.receivers[ii].receivedTimestamp = new Date(Long.parseLong((String) vv.elementAt(1)) * 1000L);
                   status.receivers[ii].opened = (Integer.parseInt((String) vv.elementAt(2)) == 1);
                   status.receivers[ii].openedTimestamp = new Date(Long.parseLong((String) vv.elementAt(3)) * 1000L);
                } catch (Exception ex) {
                /* ignore */
                }
             }
          }
       }

       // Nothing is reported when RECEIVERS is absent or empty.
       if( resultLen > 0 ) {
          listener.onDeliveryStatus(status);
       }
    }

    private void handleFailure(MessageTransaction tr, int errCode, Hashtable<String, String> result) {
       // format: Text
       String details = result.get("DETAILS");
       // For example, CODE=3 reaches the listener as 4, so a server code of 0 never arrives here
       // as a result of 1.
       DebugLog.debug3(8, "MM: TransactionFailure: ", Integer.toString(errCode), ":", details);

       // the reported error is the server's errCode plus one
       listener.onMessageCount(tr.type, tr.mid, (errCode + 1));
    }

    /**
     * Used for replies whose RESPONSE is not one of the recognised commands. They always map to
     * code 101.
     */
    private void handleUnknownFailure(MessageTransaction tr) {
       DebugLog.debug3(1, "MM: Unknown transaction failure: MessageType=", tr.type,", MID=",tr.mid);
       listener.onMessageCount(tr.type, tr.mid, 101);
    }

    /**
     * Splits text made of KEY=value lines ended by CRLF into a table. A later duplicate key
     * overwrites the earlier value.
     */
    private Hashtable<String, String> parseParams(String data) {
       Hashtable<String, String> h = new Hashtable<String, String>();
       int loc = 0;
       String key;
       for (;;) {
          // The key runs from loc to the first '='. A value may itself contain '=', because it
          // runs on to the next CRLF.
          int next = data.indexOf('=', loc);
          if (next < 0) {
             DebugLog.debug1(8, "MM: buildHT1 returning at loc ", Integer.toString(loc));
             return h;
          }
          key = data.substring(loc, next);
          loc = next + 1;
          // A final pair without a trailing CRLF is dropped, and the table built so far is
          // returned.
          next = data.indexOf("\r\n", loc);
          if (next < 0) {
             DebugLog.debug1(8, "MM: buildHT2 returning at loc ", Integer.toString(loc));
             return h;
          }
          h.put(key, data.substring(loc, next));
          // Skipping two characters moves past the CRLF to the start of the next key.
          loc = next + 2;
       }
    }
    
    /**
     * Returns null for null or empty input, otherwise every piece between separators. For example,
     * "a,,b" gives [a, "", b], while "a," gives only [a], because a trailing empty piece is not
     * added.
     */
    private Vector<String> splitList(String s, Character sep) {
       if (s != null && s.length() > 0) {
          Vector<String> v = new Vector<String>();
          int start = 0;
          int end;
          while (start < s.length()) {
             end = s.indexOf(sep.charValue(), start);
             // When no further separator exists, the rest of the string is the last element.
             if (end < 0 && start < s.length()) {
                // last element
                try {
                   v.addElement(s.substring(start));
                }
                catch (Exception ex) {
                   /* ignore */
                }
                return v;
             }
             else {
                v.addElement(s.substring(start, end));
                // If the separator is the final character, start then equals the length and the
                // loop ends without adding an empty element.
                start = end + 1;
             }
          }
          return v;
       }
       return null;
    }

    /**
     * Matches pending MessageTransactions by type and, when mid is zero or more, also by mid. A
     * negative mid matches any transaction of that type.
     */
    private boolean isRequestQueued(int type, int mid) {
       Vector<Transaction> queue = httpClient.getTransactions();
       for (Transaction t : queue) {
          if (t instanceof MessageTransaction) {
             if (t.type == type) {
                // we don't care about the mid's for some requests and if the
                // request type is the same just return true
                if (mid < 0) {
                   return true;
                } else {
                   MessageTransaction mt = (MessageTransaction) t;
                   if (mt.mid == mid) {
                      return true;
                   }
                }
             }
          }
       }
       return false;
    }

    @Override
    public int getUnreadCount() {
        // Returns the fixed value 1 without consulting any message data.
        return 1;
    }

    /**
     * A form transaction whose type field tags the request kind and whose fields are read back
     * when its reply or failure is handled.
     */
    protected final class MessageTransaction extends
            FormTransaction {
        /**
         * -1 marks a transaction that targets no single message, and that value is passed to the
         * listener for such requests.
         */
        public int mid = -1;
        /**
         * Read only for type 0 transactions, by isPageQueued.
         */
        public int origPage = 1;
        
        
        public MessageTransaction() {
            // Every instance posts to the manager's url with a fresh parameter table and the
            // shared responseHandler. Parameters are added afterwards through addParam.
            super(MessagingManager.this.url, null, new Hashtable<String, String>(), responseHandler);
        }
    }

    /**
     * Bridges the transaction processor's callbacks into this manager's reply parsing and its
     * failure reporting.
     */
    private final class ResponseHandler implements TransactionProcessor.Listener {

       @Override
       public void onSucceeded(Transaction t, byte[] b) {
          onResponse(t, b);
       }

       @Override
       public void onFailed(Transaction t, int error, String details) {
          // Transport-level failures never reach onResponse, so they are mapped straight to
          // listener codes here.
          DebugLog.debug3(8, "MM: error: ", Integer.toString(error),  ":", details);
          int mid = -1;
          int type = t.type;
          // A transaction of another class keeps mid -1.
          if( t instanceof MessageTransaction ){
             mid = ((MessageTransaction)t).mid;
          }
          // Processor error 5 becomes code 100, the same code handleMessage uses for a missing
          // MID.
          if (error == 5) {
             listener.onMessageCount(type, mid, 100);
          } else if (error == 4
                || error == 3
                || error == 7) {
             // Processor errors 3, 4 and 7 all become code 1.
             listener.onMessageCount(type, mid, 1);
          } else {
             // Every other processor error becomes 101, the same code as an unrecognised reply.
             listener.onMessageCount(type, mid, 101);
          }
       }
    }
}

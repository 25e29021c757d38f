/*
 * Queues HTTP transactions and runs them one at a time over a single reused HttpSocket, reporting
 * each outcome to that transaction's Listener. Socket callbacks are posted onto the EventQueue as
 * data or error events; their handlers end the current transaction and call processNext, which
 * takes the head of the queue and starts it. One int state field drives pausing, resuming and
 * backoff, and each change is passed to the ProcessorHost. The host is called without a null
 * check, so setHost must come before any call that changes state. Retryable failures go back to
 * the front of the queue and are retried by a timer, twice after a fixed delay and then with
 * doubling delays, while the two Transaction subclasses build either a plain or signed form post
 * or a signed, encrypted body whose reply is decrypted and verified.
 */
package com.milalia.eptt.core.transaction;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.error.CoreException;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.events.EventQueue.Event;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.ConnectionManager.HttpSocket;
import com.milalia.eptt.core.internal.ConnectionManager.HttpSocket.HttpSocketListener;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.core.internal.TimerScheduler.TimerCallback;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

public final class TransactionProcessor {
  /**
   * Runs when the event queue delivers a response body, handing the bytes to the transaction that
   * is in flight.
   */
  private final class DataEventHandler extends Event {
    private byte[] data;

    DataEventHandler(byte[] data) {
      this.data = data;
    }
    public void execute() {
      // currentTransaction is not cleared here; the next startTransaction overwrites it, or it
      // stays set when the queue is empty.
      if (currentTransaction != null) {
        currentTransaction.handleResponse(data);
      } else {
        DebugLog.debug0(2, "TP: current transaction null in DataEvent");
      }
      // Any response counts as a working link, so the quick-retry count and the doubled backoff
      // delay both return to their starting values before the next transaction.
      backoffRetries = 0;
      cancelBackoffTimer();
      processNext();
    }
  }

  /**
   * Maps a socket error code to a listener failure reason, or requeues the transaction for retry,
   * then moves on to the next transaction.
   */
  private final class ErrorEventHandler extends Event {
    private int errorCode;
    private int subCode;
    private String extraInfo;

    ErrorEventHandler(int errorCode, int subCode, String extraInfo) {
      this.errorCode = errorCode;
      this.subCode = subCode;
      this.extraInfo = extraInfo;
    }
    public void execute() {
      DebugLog.debug4(1, "TP", ": error=", errorCode, ", extra=", extraInfo);
      if (currentTransaction == null) {
        DebugLog.debug1(1, "TP", ": currentTransaction null. ignore error");
        return;
      }

      // The order of the tests matters: codes 1 to 5 fail at once, while codes 0, 6 and any other
      // code are retried when the transaction is retryable and reach their own failure branches
      // only when it is not.
      if (errorCode == 2) {
        currentTransaction.listener.onFailed(currentTransaction, 5, extraInfo);
        currentTransaction = null;
        processNext();
      } else if (errorCode == 5) {
        currentTransaction.listener.onFailed(currentTransaction, 7, extraInfo);
        currentTransaction = null;
        processNext();
      }
      else if ((errorCode == 1) || (errorCode == 4)) {
        currentTransaction.listener.onFailed(currentTransaction, 3, extraInfo);
        currentTransaction = null;
        processNext();
      } else if (errorCode == 3) {
        currentTransaction.listener.onFailed(currentTransaction, 6, extraInfo);
        currentTransaction = null;
        processNext();
      } else if (currentTransaction.retryable) {
        // re-queue transaction to the front of the queue for
        // retry on next processing
        requeueFirst(currentTransaction);
        currentTransaction = null;
        // backoffRetries is reset only by a data event, so failures across several transactions
        // add up: the third failure in a row with no response in between starts the growing
        // backoff.
        backoffRetries++;
        // give two retries that happen very quickly before
        // starting backoff timer
        if (backoffRetries <= 2) {
          DebugLog.debug1(8, "TP", ": Start backoff timer (auto retry)");
          // The quick retries use a fixed 2000 ms delay and leave the state unchanged, so an
          // enqueue during this wait does not kick processing early.
          timer.scheduleTimer(backoffTimerTask, 2000);
        } else {
          // Delays now grow from backoffDelayMs, and state 4 lets enqueue, retryNow, pause and
          // resume cancel the wait.
          startBackoffTimer();
          state = 4;
          host.onStateChanged(state);
        }
      }
      else if (errorCode == 0) {
          currentTransaction.listener.onFailed(currentTransaction, 2, extraInfo);
          currentTransaction = null;
          processNext();
      }
      else if (errorCode == 6) {
          currentTransaction.listener.onFailed(currentTransaction, 8, extraInfo);
          currentTransaction = null;
          processNext();
      }
      else {
        // notify failure listener
        currentTransaction.listener.onFailed(currentTransaction, 1, extraInfo);
        currentTransaction = null;
        processNext();
      }
    }
  }

  /**
   * Turns socket callbacks into queued events, so the handling happens when the event queue runs
   * the event and not inside the socket callback.
   */
  private final class EventAdapter implements HttpSocketListener {
    public void onHttpError(int error, int subCode, String info) {
      eventQueue.post(new ErrorEventHandler(error, subCode, info));
    }

    public void onHttpData(byte [] data) {
      eventQueue.post(new DataEventHandler(data));
    }
  }

  /**
   * The single timer callback shared by the quick retries and the growing backoff; expiry simply
   * tries the head of the queue again.
   */
  private final class BackoffTimer extends TimerCallback {
    BackoffTimer () {
      name = "TpBackoffTimer";
    }
    public void expired() {
      DebugLog.debug1(8, "TP", ": backoff timer expired");
      processNext();
    }
  }

  public interface ProcessorHost {
    String getPassword();
    void onError(String s);
    void onStateChanged(int state);
    boolean usesVirtualPin();
  }

  public interface Listener {
    void onSucceeded(Transaction transaction, byte[] data);
    void onFailed(Transaction transaction, int reason, String info);
  }

  private ProcessorHost host;
  private TimerScheduler timer;
  private EventQueue eventQueue;
  // processor state, named by TransactionProcessorState.getName
  private int state;
  /**
   * The pending queue; the head is the next transaction to start, and retries are put back at
   * index 0.
   */
  private Vector<Transaction> transactions = new Vector<Transaction>(20, 1);
  private Transaction currentTransaction = null;
  private HttpSocket httpSocket = null;
  private ConnectionManager socketFactory;
  private EventAdapter eventAdapter = new EventAdapter();
  private String username = null;
  private String deviceToken = null;
  private IdleCipher configuration;
  private BackoffTimer backoffTimerTask = new BackoffTimer();
  /**
   * Next delay for the growing backoff; it starts at one second and cancelBackoffTimer puts it
   * back there.
   */
  private int backoffDelayMs = 1 * 1000;
  private int backoffRetries = 0;
  private static final int MAXIMUM_RETRY_DELAY = (60 * 1000);  //60 seconds

  public TransactionProcessor(EventQueue eventQueue, ConnectionManager socketFactory,
      TimerScheduler timer, IdleCipher configuration) {
    this.state = 0;
    this.host = null;
    this.eventQueue = eventQueue;
    this.socketFactory = socketFactory;
    this.timer = timer;
    this.configuration = configuration;
  }

  public void setHost(ProcessorHost host) {
    this.host = host;
  }

  public int getState() {
    return state;
  }

  /**
   * Returns three label and value rows for display; the username row holds null until setUsername
   * is called.
   */
  public String[][] getDebugInfo() {
    String[][] info = new String[3][2];
    info[0][0] = "Username";
    info[0][1] = username;
    info[1][0] = "State";
    info[1][1] = TransactionProcessorState.getName(state);
    info[2][0] = "QueueSize";
    info[2][1] = Integer.toString(transactions.size());
    return info;
  }

  // Remove all messages that aren't kept and return true if any queued message was kept.

  public boolean removeUnkept(int[] keepMessages) {
    boolean matched = false;

    if (keepMessages != null) {
      Iterator<Transaction> iter = transactions.iterator();
      while (iter.hasNext()) {
        Transaction t = iter.next();
        boolean found = false;

        for (int i = 0; i < keepMessages.length; i++) {
          if (!found && (keepMessages[i] == t.type)) {
            found = true;
            matched = true;
          }
        }

        if (!found) {
          DebugLog.debug1(8, "TP: Remove non-kept message transaction: ",
              Integer.toString(t.type));
          iter.remove();
        }
      }
    }
    if (httpSocket != null) {
      httpSocket.cancelTransaction();
      httpSocket = null;
    }
    state = 0;
    return matched;
  }

  public void setUsername(String username) {
    DebugLog.debug2(8, "TP", ": setUsername=", username);
    this.username = username;
  }

  public String getUsername() {
    return username;
  }

  public void setDeviceToken(String deviceToken) {
    DebugLog.debug2(8, "TP", ": setDeviceToken=", deviceToken);
    this.deviceToken = deviceToken;
  }

  /**
   * Returns the queue itself, so changes made by the caller change what is processed.
   */
  public Vector<Transaction> getTransactions() {
    return transactions;
  }

  public void submit(String url, Hashtable<String, String> params,
      final Listener listener) {
    this.submit(url, params, null, listener);
  }

  public void submit(String url, Hashtable<String, String> params,
      Hashtable<String, String> postParams, final Listener listener) {
    enqueue(new FormTransaction(url, params, postParams, listener));
  }

  /**
   * The processor reference is set here so the builders can reach host, username, deviceToken and
   * the cipher.
   */
  public void enqueue(Transaction t) {
    t.setProcessor(this);
    transactions.addElement(t);

    // Only idle (0) or backoff (4) starts work at once; in state 1 the new item runs after the
    // current one ends, and in states 2 and 3 it waits for resume.
    if ((state == 0) || (state == 4)) {
      DebugLog.debug1(8, "TP", ": kick transaction processor");
      // Enqueueing during backoff skips the remaining wait and resets the delay to one second.
      cancelBackoffTimer();  // stop backoff if it was running
      processNext();
    } else {
      DebugLog.debug2(8, "TP", ": transaction processor is ",
          TransactionProcessorState.getName(state));
    }
  }

  /**
   * A pause in state 1 only marks state 3; the running transaction finishes, and processNext then
   * settles into state 2.
   */
  public void pause() {
    DebugLog.debug2(8, "TP", ": pause processing in state ",
        TransactionProcessorState.getName(state));
    if (state == 0) {
      state = 2;
      host.onStateChanged(state);
    }
    else if (state == 1) {
      state = 3;
      host.onStateChanged(state);
    }
    else if (state == 4) {
      // Cancelling also resets the backoff delay, so a later retry starts again from one second.
      cancelBackoffTimer();
      state = 2;
      host.onStateChanged(state);
    }
  }

  public void resume() {
    DebugLog.debug2(8, "TP", ": resume processing in state ",
        TransactionProcessorState.getName(state));
    // A pause that was never completed is undone without calling processNext, because the
    // transaction in flight will call it when it finishes.
    if (state == 3) {
      state = 1;
      host.onStateChanged(state);
      return;
    } else if ((state != 2)
        && (state != 4)) {
      DebugLog.debug2(1, "TP", ": Invalid state in resuming processing: ",
          TransactionProcessorState.getName(state));
    }
    if (state == 4) {
      cancelBackoffTimer();
    }
    // An empty queue goes straight to idle instead of fetching a socket.
    if (transactions.size() > 0) {
      if (state != 1) {
        state = 1;
        host.onStateChanged(state);
      }
      processNext();
    } else if (state != 0) {
      state = 0;
      host.onStateChanged(state);
    }
  }

  /**
   * Has no effect outside backoff, so it cannot start a second transaction while one is running.
   */
  public void retryNow() {
    if(state == 4 ){
      DebugLog.debug1(8, "TP", ": kick transaction processor");
      cancelBackoffTimer();
      processNext();
    }
  }

  /**
   * Central step that every finish path calls: it honours a pending pause, makes sure a socket
   * exists, and starts the queue head or goes idle.
   */
  private void processNext() {
    DebugLog.debug2(2, "TP", ": ProcessTransactions: ",
        TransactionProcessorState.getName(state));
    // State 3 means pause was asked while a transaction ran; now that it is done, the pause
    // becomes a full pause and nothing new starts.
    if (state == 3) {
      state = 2;
      host.onStateChanged(state);
      return;
    } else if (state == 2) {
      return;
    }
    // The socket is created once and reused, with the listener registered only on creation;
    // removeUnkept sets it to null so the next call makes a new one.
    if (httpSocket == null) {
      httpSocket = socketFactory.createHttpSocket();
      if (httpSocket == null) {
        host.onError("Could not get HTTP socket");
        // With no socket the queue is left as it is, so a later enqueue or resume tries again.
        if (state != 0) {
          state = 0;
          host.onStateChanged(state);
        }
        return;
      }
      httpSocket.registerListener(eventAdapter);
    }
    // Clears state from the previous request before the next buildRequest writes into the same
    // socket.
    httpSocket.reset();
    Transaction t = null;
    // Empty Vector object throw an exception when try to get the first element.
    // This is a solution to prevent exception.
    try {
      t = transactions.firstElement();
      transactions.removeElement(t);
    } catch (Exception e) {
    }

    if (t == null) {
      if (state != 0) {
        state = 0;
        host.onStateChanged(state);
      }
      return;
    }
    if (state != 1) {
      state = 1;
      host.onStateChanged(state);
    }
    startTransaction(t);
  }

  /**
   * buildRequest returns 0 or a negative code; the code is negated into a failure reason, so -1
   * becomes reason 1 and -4 reason 4.
   */
  private void startTransaction(Transaction t) {
    currentTransaction = t;

    int ret = t.buildRequest(httpSocket);
    if (ret < 0) {
      // prepare transaction failed
      // notify failure listener
      DebugLog.debug2(1, "TP", ": Failed to setup transaction, ret=", ret);
      currentTransaction.listener.onFailed(currentTransaction, -ret, null);
      currentTransaction = null;
      // Recursing into processNext lets one bad request fail and the queue go on with the next
      // one.
      processNext();
    } else if (httpSocket.startTransaction() == false) {
      // error starting transaction. this could be anything
      DebugLog.debug1(1, "TP", ": Failed to start transaction");
      if (t.retryable) {
        // The same quick-then-growing retry rules as a retryable socket error, but
        // currentTransaction is not cleared here.
        requeueFirst(currentTransaction);

        // give two retries that happen very quickly before
        // starting backoff timer
        backoffRetries++;
        if (backoffRetries <= 2) {
          DebugLog.debug1(8, "TP", ": Start backoff timer (auto retry)");
          timer.scheduleTimer(backoffTimerTask, 2000);
        } else {
          startBackoffTimer();
          state = 4;
          host.onStateChanged(state);
        }
      } else {
        // notify failure listener
        currentTransaction.listener.onFailed(currentTransaction, 2, null);
        currentTransaction = null;
        processNext();
      }
    } else if (state != 1) {
      // started successfully
      state = 1;
      host.onStateChanged(state);
    }
  }

  private void requeueFirst(Transaction t) {
    transactions.add(0, t);
  }

  private void startBackoffTimer() {
    DebugLog.debug2(8, "TP", ": startBackoffTimer=",
        Integer.toString(backoffDelayMs));
    timer.scheduleTimer(backoffTimerTask, backoffDelayMs);

    backoffDelayMs = backoffDelayMs * 2;

    // skip 240 seconds
    if (backoffDelayMs == 240 * 1000) {
      backoffDelayMs = backoffDelayMs * 2;
    }

    if (backoffDelayMs > MAXIMUM_RETRY_DELAY) {
      backoffDelayMs = MAXIMUM_RETRY_DELAY;
    }
  }

  private void cancelBackoffTimer() {
    DebugLog.debug1(8, "TP", ": cancelBackoffTimer");
    backoffDelayMs = 1 * 1000;
    timer.cancelTimer(backoffTimerTask);
  }

  /**
   * Builds a POST whose query string comes from params and whose body comes from postParams or raw
   * postData, authenticated by a virtual PIN signature or by username and password.
   */
  public static class FormTransaction extends Transaction {
    private Hashtable<String, String> params;
    private boolean followRedirects = true;
    /**
     * When set, this raw body replaces postParams and the username and password fields, except on
     * the virtual PIN path where it is not sent.
     */
    byte[] postData;

    public FormTransaction(String url, Hashtable<String, String> params,
        Hashtable<String, String> postParams, final Listener listener) {
      super(url, postParams, listener);
      this.params = params;
    }

    public FormTransaction(String url, Hashtable<String, String> params,
        Hashtable<String, String> postParams, Hashtable<String, String> headers,
        final Listener listener) {
      super(url, postParams, headers, listener);
      this.params = params;
    }

    public FormTransaction(String url, Hashtable<String, String> params,
        byte[] postData, final Listener listener) {
      super(url, null, listener);
      this.params = params;
      this.postData = postData;
    }

    protected int buildRequest(HttpSocket sock) {
      StringBuilder sburl = new StringBuilder(getUrl());
      // Keeps the same URL without encoding, so a signature can be computed over the clear query
      // when there are no post parameters.
      StringBuilder sbclear = new StringBuilder(sburl.toString());

      boolean first = true;
      if ((params != null) && !params.isEmpty()) {
        // Hashtable key order is not fixed, so the order of query pairs may differ between runs;
        // the signed text and the sent URL still use the same order.
        for (Enumeration<String> e = params.keys(); e.hasMoreElements();) {
          String key = e.nextElement();
          String value = params.get(key);
          if (first) {
            sburl.append("?");
            sbclear.append("?");
            first = false;
          } else {
            sburl.append("&");
            sbclear.append("&");
          }
          // used for signing the transaction if we need to
          sbclear.append(key).append("=").append(value);

          sburl.append(sock.urlEncodePart(key)).append("=")
              .append(sock.urlEncodePart(value));
        }
      }
      DebugLog.debug2(32, "TP", ": doTransaction: ", sburl.toString());

      // -1 is reported to the listener as reason 1 through the negation in startTransaction.
      if (sock == null || !sock.setUrl(sburl.toString())
          || !sock.setRequestMethod(1)) {
        return -1;   // all other values of ret are errors
      }
      // The socket is touched only when redirects are off, leaving its own default in place
      // otherwise.
      if (!followRedirects) {
        sock.setFollowRedirects(followRedirects);
      }

      if (headers != null) {
        boolean foundContentType = false;

        for (Enumeration<String> e = headers.keys(); e.hasMoreElements();) {
          String key = e.nextElement();
          String value = headers.get(key);

          if (key.equals("Content-Type")) {
            foundContentType = true;
          }
          sock.setProperty(key, value);
        }

        // A caller-supplied Content-Type wins; otherwise form encoding is set, both with and
        // without a headers table.
        if (!foundContentType) {
          DebugLog.debug1(8, "TP", ": set default content type");
          sock.setProperty("Content-Type", "application/x-www-form-urlencoded");
        }
      } else {
          DebugLog.debug1(8, "TP", ": set default content type");
          sock.setProperty("Content-Type", "application/x-www-form-urlencoded");
      }

      // Signing is used only for transactions not marked secure and only when the host reports a
      // virtual PIN; secure transactions take the password path.
      if (!secure && processor.host.usesVirtualPin()) {
        // do virtual PIN auth
        byte[] nonce = new byte[4];
        // 48 bytes of HMAC become 96 hex characters through Helpers.toHexString.
        byte[] hmac = new byte[48];

        // use the cleartext version of the parameters to sign the request
        StringBuilder sb = new StringBuilder();
        if ((postParams != null) && !postParams.isEmpty()) {
          for (Enumeration<String> e = postParams.keys(); e.hasMoreElements();) {
            String key = e.nextElement();
            String value = postParams.get(key);
            // Pairs are joined with no separator between them, for example a=1 and b=2 give
            // "a=1b=2", and each pair is also added to the body.
            sb.append(key).append("=").append(value);
            sock.addPostData(key, value);
          }
        } else {
          sb = new StringBuilder(sbclear.toString());
        }
        DebugLog.debug2(32, "TP", ": sign body: ", sb.toString());

        try {
          processor.configuration.signListManagementTransaction(sb.toString(), nonce, hmac);
        } catch (CoreException ce) {
          DebugLog.debug1(1, "TP", ": Could not sign transaction");
          // Reported as failure reason 4.
          return -4;
        }

        sock.addPostData("AUTH", "VP");
        sock.addPostData("UserLogin", processor.username);
        sock.addPostData("Nonce", Helpers.toHexString(nonce));
        sock.addPostData("HMAC", Helpers.toHexString(hmac));
        if (processor.deviceToken != null) {
          sock.addPostData("DeviceToken", processor.deviceToken);
        }
      } else {
        if(postData != null){
          DebugLog.debug2(8, "TP", ": Doing postData method: ", postData);
          sock.setPostData(postData);
        }
        else{
          if ((postParams != null) && !postParams.isEmpty()) {
            for (Enumeration<String> e = postParams.keys(); e.hasMoreElements();) {
              String key = e.nextElement();
              String value = postParams.get(key);
              sock.addPostData(key, value);
            }
          }
          // Username and password are sent only when a username is set; with no username no AUTH
          // field is added at all.
          if (processor.username != null) {
            sock.addPostData("AUTH", "NOVP");
            sock.addPostData("UserLogin", processor.username);
            String pass = processor.host.getPassword();
            if (pass != null) {
              sock.addPostData("UserPwd", pass);
            }
          }
          if (processor.deviceToken != null) {
            sock.addPostData("DeviceToken", processor.deviceToken);
          }
        }
      }
      return 0;
    }

    protected void handleResponse(byte[] data) {
      listener.onSucceeded(this, data);
    }
  }

  /**
   * Sends a body made of a signed, padded, encrypted text behind a plain header, and on reply
   * decrypts and checks the HMAC before passing only the JSON part to the listener.
   */
  public static class EncryptedTransaction extends Transaction {
    private String body;
    /**
     * Set by encryptTransaction in buildRequest and used again in handleResponse to decrypt and
     * verify the reply, so the two must run on the same object in that order.
     */
    private int sequence = -1;
    private boolean useV3 = false;

    public EncryptedTransaction(String url, String body, boolean useV3,
        final Listener listener) {
      // An empty postParams table lets addParam store values, although buildRequest here never
      // sends them.
      super(url, new Hashtable<String, String>(), listener);
      this.body = body;
      this.useV3 = useV3;
    }

    public void setHeaders(Hashtable<String, String> headers) {
      this.headers = headers;
    }

    protected int buildRequest(HttpSocket sock) {
      DebugLog.debug2(32, "TP", ": doTransaction: url=", url);
      if ((sock == null) || !sock.setUrl(url)
          || !sock.setRequestMethod(1)) {
        return -1;   // all other values of ret are errors
      }

      boolean foundContentType = false;

      if (headers != null) {
        for (Enumeration<String> e = headers.keys(); e.hasMoreElements();) {
          String key = e.nextElement();
          String value = headers.get(key);

          if (key.equals("Content-Type")) {
            foundContentType = true;
          }
          sock.setProperty(key, value);
        }
      }

      if (!foundContentType) {
        DebugLog.debug1(8, "TP", ": set default content type");
        sock.setProperty("Content-Type",
            useV3 ? "application/eschat-client-webservice-v3"
                : "application/eschat-client-webservice-v2");
      }

      // hmac and encrypt body
      DebugLog.debug2(32, "TP", ": body=", body);

      byte[] hmac = new byte[48];
      try {
        // Failures in signing and in encryption both return -3, which becomes failure reason 3.
        processor.configuration.signTransaction(body, hmac);
      } catch (CoreException e) {
        DebugLog.debug1(1, "TP", ": Could not sign transaction");
        return -3;
      }

      String encData = "HMAC=" + Helpers.toHexString(hmac) + "\r\n" + body;
      // pad to a multiple of the 16 byte cipher block
      int paddingNeeded = 16 - (encData.getBytes().length % 16);
      // no padding needed when string is multiple of block size
      if (paddingNeeded == 16) {
        paddingNeeded = 0;
      }
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < paddingNeeded; i++) {
        sb.append("0");
      }
      encData = encData + sb.toString();

      // This buffer, after encryptTransaction has used it, is what is placed after the header.
      byte[] encData2 = encData.getBytes();
      try {
        sequence = processor.configuration.encryptTransaction(encData2);
      } catch (CoreException e) {
        DebugLog.debug1(1, "TP", ": Could not encrypt transaction");
        return -3;
      }

      int encData2Length = encData2.length;

      // A fresh random TID for each build, so a retried transaction is sent with a new TID and a
      // new sequence.
      UUID tid = UUID.randomUUID();
      String headerStr;
      // The v3 header carries COUNT=4 and four lines keyed by device token with the encoding,
      // while v2 keys by username and has three lines and no count.
      if (useV3) {
        headerStr = "COUNT=4\r\nDEVICETOKEN=" + processor.deviceToken + "\r\nTID=" +
                    tid.toString() + "\r\nSEQUENCE=" +
                    Helpers.toFixedHexString(sequence) + "\r\n" +
                    "ENCODING=" + Helpers.getSystemEncoding() + "\r\n";
      } else {
        headerStr = "USERNAME=" + processor.username + "\r\nTID=" +
                    tid.toString() + "\r\nSEQUENCE=" +
                    Helpers.toFixedHexString(sequence) + "\r\n";
      }

      DebugLog.debug2(32, "TP", ": header: ", headerStr);
      byte [] header = Helpers.stringToByteArray(headerStr);
      int headerSize = header.length;                              

      // The header goes first and unencrypted, and the encrypted block follows directly with no
      // separator beyond the header's last CRLF.
      int totalBufLength = headerSize + encData2Length;
      byte[] totalBuf = new byte[totalBufLength];
      System.arraycopy(header, 0, totalBuf, 0, headerSize);
      System.arraycopy(encData2, 0, totalBuf, headerSize, encData2Length);

      sock.setPostData(totalBuf);
      return 0;
    }

    protected void handleResponse(byte[] data) {
      // Stays true unless every step passes, so the finally block reports reason 3 for any
      // decrypt, format, verify or exception failure, but never after onSucceeded has been called.
      boolean failed = true;

      try {
        if (processor.configuration.decryptTransaction(sequence, data) == false) {
          DebugLog.debug4(1, "TP", ": failed to decrypt transaction: seq=",
              sequence, ", data=", DebugLog.hexDump(data, 0, ((data.length > 256) ? 256 : data.length)));
        } else {
          String resp = Helpers.byteArrayToString(data);
          int len = resp.length();
          if (!resp.startsWith("HMAC=0x")) {
            DebugLog.debug4(1, "TP", ": could not find HMAC in message: seq=",
                sequence, ", mesg=", resp.substring(0, ((len > 256) ? 256 : len)));
          } else {
            int idx = resp.indexOf('\r');
            // "HMAC=0x" is 7 characters and the HMAC 96 more, so the first carriage return must
            // sit at index 103.
            if (idx != 7 + 96) {
              DebugLog.debug4(1, "TP", ": could not find end of HMAC in message: seq=",
                  sequence, ", mesg=", resp.substring(0, ((len > 256) ? 256 : len)));
            } else {
              // hmac is 96 hex chars + header = 103 chars
              String hmacStr = resp.substring(7, idx);
              DebugLog.debug2(32, "TP", ": hmac        : ", hmacStr);
              byte[] hmac = Helpers.toBytes(hmacStr);
              // The JSON is taken to end at the last closing brace, so anything after it in the
              // decrypted text, such as padding, is dropped.
              idx = resp.lastIndexOf('}');
              if (idx <= 0) {
                DebugLog.debug4(1, "TP", ": could not find end of json data in message: seq=",
                    sequence, ", mesg=", resp.substring(0, ((len > 256) ? 256 : len)));
              } else {
                // 103 + 2 skips the HMAC line and its CRLF, so the JSON runs from index 105 up to
                // and including the last brace.
                String json = resp.substring(103 + 2, idx + 1);
                DebugLog.debug2(32, "TP", ": response: ", json);
                // Only the JSON text is verified against the received HMAC, using the same
                // sequence the request was encrypted with.
                if (processor.configuration.verifyTransaction(sequence, json, hmac)) {
                  failed = false;
                  listener.onSucceeded(this, json.getBytes());
                } else {
                  DebugLog.debug4(1, "TP", ": failed to verify transaction: seq=",
                      sequence, ", mesg=", resp.substring(0, ((len > 256) ? 256 : len)));
                }
              }
            }
          }
        }
      } catch (Exception e) {
        DebugLog.exception(e);
        DebugLog.debug4(1, "TP", ": failed to process transaction: seq=",
            sequence, ", data=",
            DebugLog.hexDump(data, 0, ((data.length > 256) ? 256 : data.length)));
      } finally {
        if (failed) {
          listener.onFailed(this, 3, null);
        }
      }
    }
  }

  /**
   * Base for queued requests: the processor calls buildRequest to fill the socket before sending
   * and handleResponse with the reply bytes, and reports failures through listener.
   */
  public abstract static class Transaction {
    /**
     * Compared against removeUnkept's list; -1 unless a caller sets it.
     */
    public int type = -1;
    protected String url;
    Hashtable<String, String> postParams;
    Hashtable<String, String> headers;
    protected Listener listener;
    /**
     * When true, failures that can be retried send it back to the queue head; when false they go
     * straight to the listener.
     */
    boolean retryable = true;
    /**
     * When true, FormTransaction sends username and password instead of the virtual PIN signature.
     */
    boolean secure = false;
    protected TransactionProcessor processor;

    public Transaction(String url, Hashtable<String, String> postParams,
                       final Listener listener) {
      this.url = url;
      this.postParams = postParams;
      this.listener = listener;
    }

    public Transaction(String url, Hashtable<String, String> postParams,
                       Hashtable<String, String> headers,
                       final Listener listener) {
      this(url, postParams, listener);
      this.headers = headers;
    }

    void setProcessor(TransactionProcessor p) {
      processor = p;
    }

    public void setRetryable(boolean r) {
      retryable = r;
    }

    public void setSecure(boolean s) {
      secure = s;
    }

    public String getUrl() {
      return url;
    }

    /**
     * Nothing is stored when postParams is null; Hashtable.put throws NullPointerException for a
     * null key or value, which is caught and only logged.
     */
    public void addParam(String key, String value) {
      try {
        if (postParams != null) {
          postParams.put(key, value);
        }
      } catch (NullPointerException ex) {
        DebugLog.debug4(32, "TP", ": Fail Transaction.add: ", key, ":", value);
      }
    }

    /**
     * Must return 0 on success or a negative code whose negation is given to the listener as the
     * failure reason.
     */
    protected abstract int buildRequest(HttpSocket sock);

    /**
     * Called with the response bytes while this is the current transaction; it must report to the
     * listener itself, since the processor does not.
     */
    protected abstract void handleResponse(byte[] data);
  }
}

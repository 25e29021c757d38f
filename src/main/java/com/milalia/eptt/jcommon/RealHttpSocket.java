/*
 * Runs one HTTP GET or POST on a background thread and hands the result to a registered listener.
 * Callers configure the socket (URL, method, headers, body) and then call startTransaction, which
 * takes a wake lock from the network observer and starts a Transaction. The Transaction reads the
 * outer fields directly, sends the body, and reads a 200 response into a byte array. It then
 * reports either the data or an error code. The tran field marks a transaction in flight, and
 * setters refuse changes while it is set. The worker clears tran before calling the listener and
 * releases the wake lock afterwards.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

final class RealHttpSocket implements ConnectionManager.HttpSocket {
	/**
	 * Starting buffer size when the response has no usable Content-Length, and the size each later
	 * growth step adds.
	 */
	final private static int HTTP_BUF_SIZE = 65536;
	
    private RealNetwork rn = null;
    private ConnectionManager.HttpSocket.HttpSocketListener listener = null;
    
    private URL url = null;
    private Transaction tran = null;
    /**
     * A value of 1 selects POST; any other value leaves the connection's default GET.
     */
    private int method = 0;
    private boolean follow_redirect = true;
    /**
     * props and vals are parallel arrays of request headers, with c counting the filled slots, so
     * at most eight headers are held.
     */
    private String props[] = new String[8];
    private String vals[] = new String[8];
    private int c = 0;
    /**
     * Raw body bytes; when set they are sent instead of the name/value pairs below.
     */
    private byte post_data[] = null;
    private Vector<String> post_data_names=new Vector<String>(8);
    private Vector<String> post_data_values=new Vector<String>(8);
    private boolean canceling = false;
    /**
     * Lock acquired in startTransaction and released by the worker when it finishes.
     */
    private Object wake_lock = null;
    
    
    RealHttpSocket(RealNetwork rn)
    {
    	this.rn=rn;
    }
    
    
    /**
     * Worker that performs the request on its own thread. The lock field copies wake_lock when it
     * is constructed, which is right after startTransaction acquires it, so the worker releases
     * exactly the lock taken for it even if wake_lock is overwritten later.
     */
    final private class Transaction implements Runnable {
    	
    	private RealHttpSocket p=null;
    	private final Object lock = wake_lock;
    	
    	Transaction(RealHttpSocket p) {
    		this.p = p;
    	}
    	
    	public void run()
    	{
    		// Listener error codes: 0 general error, 2 empty response, 3 canceled,
    		// 4 HTTP status other than 200, 5 SSL error, 6 timeout; -1 reports nothing
    		int retval = -1;
    		String msg = null;
    		HttpURLConnection hcon = null;
    		int rc = 0;
    		
    		// This check runs before the try block, so its finally does not run; cleanup and
    		// reporting happen here instead, with rc still 0.
    		if (url == null) {
                DebugLog.debug0(8, "RN: Bad URL");
    			RealNetwork.Observer observer = rn.getObserver();
    			if (observer != null && lock != null) observer.releaseWakeLock(lock);
    			wake_lock = null;
    			p.transactionComplete();
    			listener.onHttpError(0, rc, "Bad URL");
    			return;
    		}
    		
    		try {
    			hcon = (HttpURLConnection)p.url.openConnection();
    			if (hcon != null) {
	    			DebugLog.debug1(32, "RN: Got an URL connection: ", p.url.toString());
	                hcon.setConnectTimeout(10000);
                    hcon.setReadTimeout(60000);
                    hcon.setDoInput(true);

			
	                hcon.setInstanceFollowRedirects(follow_redirect);
                    DebugLog.debug1(8, "RN: Set method: ", (p.method == 1) ? "POST" : "GET");
    
	                retval=-1;
	                
	                if (p.method == 1) {
                        hcon.setDoOutput(true);
                        
	                    try {
                            hcon.setRequestMethod("POST");
	                    }
	                    catch (ProtocolException e) {
                            DebugLog.debug1(8, "RN: ProtocolException: ", e);
	                        
	                        // A failed setRequestMethod sets retval to 0, which skips headers,
	                        // connect and body; the finally block then reports error 0 with the
	                        // exception text.
	                        retval=0;
	                        msg = e.toString();
	                    }
	                }
	                
	                if (retval == -1) {
	                    DebugLog.debug0(8, "RN: Set properties");
                        
	                    // Set before the caller's headers, so a caller-supplied User-Agent
	                    // replaces it.
	                    hcon.setRequestProperty("User-Agent", "android");
	                    for (int i=0; i < c; i++) {
	                        DebugLog.debug3(32, "RN: Add property ", props[i], "=", vals[i]);
                            hcon.setRequestProperty(props[i], vals[i]);
	                    }
	                    
	                    if (post_data != null) {
	                        String sz = String.valueOf(post_data.length);
	                        DebugLog.debug1(8, "RN: PostDataLen: ", sz);
	                        // Content-length is set only for raw byte bodies, not for name/value
	                        // pairs.
	                        hcon.setRequestProperty("Content-length", sz);
	                    }
	                    
	                    DebugLog.debug1(8, "RN: Using protocol ", url.getProtocol());
                        
	                    // For https URLs the observer may supply a custom socket factory; without
	                    // an observer or factory the platform default is used.
	                    if (url.getProtocol().compareToIgnoreCase("https") == 0) {
							RealNetwork.Observer observer = rn.getObserver();
							if (observer != null) {
								SSLSocketFactory factory = observer.getSSLSocketFactory();
								if (factory != null) {
                                        DebugLog.debug0(8, "RN: Use custom SSL Socket Factory");
                                        ((HttpsURLConnection) hcon).setSSLSocketFactory(factory);
                            	} //end if
                            } //end if
	                    } //end if

	                    DebugLog.debug0(8, "RN: Connect");
                        hcon.connect();
                        
	                    if (p.post_data != null || post_data_names.size() > 0) {
	                    	DebugLog.debug6(32, "RN: Sending post data: ", p.post_data, " [", (p.post_data != null) ? (p.post_data.length) : 0, " bytes], postDataNames: [", post_data_names.toString(), "]");
	                    	DataOutputStream dos=new DataOutputStream(hcon.getOutputStream());
	                        //write the post data...
	                    	if (p.post_data != null){
	                    		DebugLog.debug0(8, "RN: Sending post data: socket.postData ! null");
	                    		dos.write(post_data);
	                    	}
	                    	else{//vector type
	                    		// Pairs are URL-encoded as UTF-8 and joined with '&'. For example,
	                    		// names a,b with values "x y",1 produce a=x+y&b=1.
	                    		for (int i = 0; i < post_data_names.size(); i++) {
		                            String dataSend="";
		                            if (i > 0) dataSend = "&";
		                            dataSend += URLEncoder.encode(post_data_names.elementAt(i), "UTF-8") + "=" + URLEncoder.encode(post_data_values.elementAt(i), "UTF-8");
		                            DebugLog.debug1(32, "RN: Write PostData: ", dataSend);
			                            dos.writeBytes(dataSend);
		 		                }
	                    	}
	                    }

                        DebugLog.debug0(8, "RN: Get response code");
                        rc = hcon.getResponseCode();
                        // The cancel flag is only checked between steps; a cancel that arrives
                        // while I/O is blocked takes effect when that call returns, and the
                        // finally block then reports code 3.
                        if (!canceling) {
                            DebugLog.debug1(8, "RN: Response code: ", rc);
                            switch (rc) {
                                case HttpURLConnection.HTTP_OK:
                                    DebugLog.debug0(8, "RN: Read data");
                                    InputStream is = hcon.getInputStream();
                                    int len = hcon.getContentLength();
                                    DebugLog.debug1(8, "RN: ContentLength: ", len);
                                    // With a positive Content-Length the buffer is exactly that
                                    // size; otherwise it starts at 64 KiB.
                                    int request = (len > 0) ? len : HTTP_BUF_SIZE;
                                    if (len > 0) {
                                        DebugLog.debug1(8, "RN: Use actual content length of ", len);
                                    } else {
                                        DebugLog.debug0(8, "RN: Use 64k tmp buffer");
                                    }
                                    byte data[] = new byte[request];
                                    int i = 0;
                                    boolean eof = false;
                                    int err = 0;
                                    // The loop keeps err at 0 to continue and sets it to 1 to
                                    // stop, either at end of stream or once i reaches a known
                                    // length. request tracks the space left in data. With no
                                    // length, reading 40000 then 25536 bytes brings request to 0,
                                    // so data grows to 131072 and request resets to 65536.
                                    while (err == 0) {
                                        err = is.read(data, i, request);
                                        if (err < 0)
                                            eof = true;
                                        else {
                                            i += err;
                                        }
                                        if (!eof) {
                                            if (len != i) {
                                                request -= err;
                                                if (request == 0) {
                                                    DebugLog.debug0(8, "RN: allocate another 64k");
                                                    byte temp[] = new byte[data.length + HTTP_BUF_SIZE];
                                                    System.arraycopy(data, 0, temp, 0, data.length);
                                                    data = temp;
                                                    request = HTTP_BUF_SIZE;
                                                }
                                                err = 0;
                                            } else
                                                err = 1;
                                        } else
                                            err = 1;
                                    }
                                    // Zero bytes read gives retval 2, which the finally block
                                    // reports as an empty response.
                                    if (i <= 0) {
                                        retval = 2;
                                    } else {
                                        // Trims the buffer so the listener receives exactly the
                                        // bytes read.
                                        if (i != data.length) {
                                            byte temp[] = new byte[i];
                                            System.arraycopy(data, 0, temp, 0, i);
                                            data = temp;
                                        }
                                        if (!canceling) {
                                            DebugLog.debug1(8, "RN: Done: read ", Integer.toString(i));
                                            p.transactionComplete();
                                            listener.onHttpData(data);
                                            // Returning here still runs the finally block, which
                                            // disconnects and releases the wake lock; retval stays
                                            // -1, so no error is reported as well.
                                            return;
                                        }
                                    }
                                    break;
                                default:
                                    DebugLog.debug1(8, "RN: HttpTransactionFailure: ", rc);
                                    retval = 4;
                                    msg = "HTTP Error";
                                    break;
                            }
                        }
                    }
    			}
    		}
    		catch (SSLException e) {
                DebugLog.debug1 (8, "RN: SSLException: ", e);
                DebugLog.exception(e);
    			retval = 5;
    			msg = e.toString();
    		} catch (SocketTimeoutException e) {
                DebugLog.debug1 (8, "RN: SocketTimeoutException: ", e);
    			retval = 6;
    		} catch (IOException e) {
                DebugLog.debug1 (8, "RN: IOException: ", e);
    			retval = 0;
    			msg = e.toString();
    		}
    		finally {
            	if (hcon != null) hcon.disconnect();

            	// Cancellation takes priority over any other result. retval -1 with no cancel
            	// means success was already reported, or a non-200 path set a code that is
            	// reported here.
            	if (canceling) {
            		p.transactionComplete();
            		listener.onHttpError(3, 0, null);
            	}
            	else if (retval >= 0) {
                    p.transactionComplete();
            		listener.onHttpError(retval, rc, msg);
            	}
            	
            	RealNetwork.Observer observer = rn.getObserver();
	            if (observer != null) {
	            	if (lock != null) {
			        	observer.releaseWakeLock(lock);
			        	// wake_lock is cleared only if it still holds this worker's lock, so a
			        	// lock taken by a newer transaction is left alone.
			        	if (wake_lock == lock) wake_lock = null;
	            	}
	            }
    		}
    	}
    }
	
	final public void registerListener(ConnectionManager.HttpSocket.HttpSocketListener wl)
	{
		listener=wl;
	}
	
	/**
	 * Only sets a flag for the running worker to see. The flag is reset when the next transaction
	 * starts.
	 */
	final public boolean cancelTransaction()
	{
		canceling=true;
		return true;
	}
	
	
	final public boolean startTransaction()
    {
        // Refuses to start while a transaction is in flight; tran is cleared by the worker just
        // before it notifies the listener.
        if (tran != null) return false;

        RealNetwork.Observer observer = rn.getObserver();
        if (observer != null) {
        	wake_lock = observer.acquireWakeLock();
        }

        tran = new Transaction(this);
        // Cleared before the thread starts, so a cancel left over from an earlier request does not
        // affect this one.
        canceling = false;
    	new Thread(tran).start();

        return true;
    }
    
    /**
     * Returns s encoded as UTF-8 form data, or null if the encoding is reported unsupported.
     */
    final public String urlEncodePart(String s)
    {
    	String r = null;
    	
    	try {
    		r = URLEncoder.encode(s, "UTF-8");
    	}
    	catch (UnsupportedEncodingException e) {
    		r = null;
        }
    	
    	return r;
    }
    
    
	/**
	 * Returns false while a transaction runs or if the string does not parse as a URL; after a
	 * failed parse the previous URL is kept.
	 */
	final public boolean setUrl(String url)
	{
		if (tran != null) return false;
		
		try {
			this.url = new URL(url);
		}
		catch (MalformedURLException e) {
            DebugLog.debug1(2, "RN: BAD URL: ", e.toString());
			return false;
		}
		
		DebugLog.debug1(32, "URL: ", this.url);
		
		return true;
	}

	final public boolean setRequestMethod(int method)
	{
		if (tran != null) return false;
		
		this.method = method;
		
		return true;
	}

	final public boolean setProperty(String tag, String s)
	{
		if (tran != null) return false;
		
		// A ninth header is refused, since the arrays hold eight.
		if (c == props.length) return false;
		
		props[c] = tag;
		vals[c] = s;
		c++;
		
		return true;
	}
	
	final public boolean setPostData(byte[] data)
	{
		if (tran != null) return false;
		
		this.post_data = data;
		
		return true;
	}
	
	/**
	 * Unlike the other setters, this has no in-flight check; the worker reads the value when it
	 * configures the connection.
	 */
	final public void setFollowRedirects(boolean follow)
	{
		this.follow_redirect = follow;
	}
	
	private void transactionComplete()
	{
		// Called by the worker before each listener callback, so the listener can configure and
		// start another transaction from inside the callback.
		tran = null;
	}
	
	final  public boolean addPostData(String PreferenceAcessTokenResponse, String data)
	{
		DebugLog.debug3(32, "RN: addPostData: ", PreferenceAcessTokenResponse, ":", data);
		
		// Null name or value is rejected, so the two vectors stay the same length and URLEncoder
		// never receives null.
		if (PreferenceAcessTokenResponse == null || data == null) {
            DebugLog.debug3(32, "RN: Fail addPostData: ", PreferenceAcessTokenResponse, ":", data);
			return false;
		}
		
		try {
			post_data_names.addElement(PreferenceAcessTokenResponse);
			post_data_values.addElement(data);
		}
		catch (Exception e) {
            DebugLog.debug0(1, "RN: failed to set property");
            return false;
        }
		
		return true;
	}
	
	/**
	 * Clears URL, method, headers and both body forms so the socket can be reused.
	 * follow_redirect, the listener and tran are left as they are.
	 */
	final public void reset()
	{
		this.url = null;
		this.method = 0;
		this.canceling = false;
		this.wake_lock = null;
		this.post_data_names.removeAllElements();
	    this.post_data_values.removeAllElements();
	    this.post_data = null;
	    this.c = 0;
	}

}

/*
 * Builds form requests for a configuration web service, queues them on the shared
 * TransactionProcessor, and sends every reply through one inner ResponseListener to the registered
 * ConfigUpdateListener. Before enqueueing, each request method sets or clears the single
 * awaitingOauthToken flag. handleResponse reads that flag to decide whether a reply is parsed as
 * an OAuth access token or as a configuration. Because the flag is one shared field, a reply is
 * read according to the request queued most recently. setListener must be called before any reply
 * or failure arrives, because callbacks are made on the listener directly.
 */
package com.milalia.eptt.core.config;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.WebserviceSerializer;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.util.Hashtable;

public final class ConfigUpdater {

    private IdleCipher keys = null;
    private WebserviceSerializer parser = null;
    private TransactionProcessor transport;
    /**
     * Set true only by requestOauthToken and cleared by every other request method, so the next
     * reply is read as a token reply only when the token request was the last one queued.
     */
    private boolean awaitingOauthToken = false;
    private ConfigUpdateListener listener = null;
    /**
     * One instance is shared by all transactions: successes go to handleResponse and failures go
     * straight to listener.onError with the transport's status and message.
     */
    private ResponseListener responseListener = new ResponseListener();

    /**
     * Which callback fires is decided in handleResponse; onError also receives raw transport
     * failures, where the type is the transport status.
     */
    public interface ConfigUpdateListener {
        public void onOauthConfig(Configuration config);
        public void onOauthToken(OauthAccessToken token);
        public void onProvisioning(Configuration.ProvisionInfo config);
        public void onConfigUpdated(Configuration o);
        public void onFailure(int errorCode, String errorMessage);
        public void onError(int type, String message);
    }

    public ConfigUpdater(IdleCipher keys, WebserviceSerializer parser, TransactionProcessor transport) {
        this.keys = keys;
        this.parser = parser;
        this.transport = transport;
    }

    public void setListener(ConfigUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Sends page=configUpdate with the ECDSA public key as a hex cookie and a PROTOCOL_VERSION
     * cookie of 12. If fetching the key throws or yields null, the request still goes out without
     * the PublicKey cookie. useDeviceToken only decides whether the transaction is retryable.
     */
    public void requestConfigUpdate(String configUrl, String username, String deviceToken, boolean useDeviceToken) {
        Hashtable<String,String> params = new Hashtable<String,String>(2);
        params.put("page", "configUpdate");
        Hashtable<String,String> cookies = new Hashtable<String,String>(2);
        byte[] key = null;
        try {
            key = keys.getEcDsaPublicKey();
        } catch (Exception e) {
        	DebugLog.exception(e);
        }
        if (key != null) {
            cookies.put("PublicKey", Helpers.toHexString(key));
        } else {
            DebugLog.debug0(2, "CU: public key null");
        }
        cookies.put("PROTOCOL_VERSION", Integer.toString(12));
        Hashtable<String,String> headers = new Hashtable<String,String>(1);
        headers.put("ACCEPT", "application/json");
        // Username and device token are set on the shared transport rather than on this
        // transaction; a null deviceToken leaves the transport's current token untouched.
        transport.setUsername(username);
        if (deviceToken != null) {
            transport.setDeviceToken(deviceToken);
        }
        awaitingOauthToken = false;
        TransactionProcessor.FormTransaction txn = new TransactionProcessor.FormTransaction(configUrl, params, cookies, headers, responseListener);
        txn.setRetryable(useDeviceToken);
        txn.setSecure(true);
        transport.enqueue(txn);
    }

    /**
     * Unlike requestConfigUpdate, a missing public key aborts here: nothing is enqueued and the
     * listener gets onFailure(3, null) synchronously instead of a later reply.
     */
    public void updateDeviceToken(String configUrl, String deviceToken) {
        Hashtable<String,String> params = new Hashtable<String,String>(1);
        params.put("deviceToken", deviceToken);
        Hashtable<String,String> cookies = new Hashtable<String,String>(2);
        byte[] key = null;
        try {
            key = keys.getEcDsaPublicKey();
        } catch (Exception e) {
        	DebugLog.exception(e);
        }
        if (key != null) {
            cookies.put("PublicKey", Helpers.toHexString(key));
            Hashtable<String,String> headers = new Hashtable<String,String>(1);
            headers.put("ACCEPT", "application/json");
            transport.setDeviceToken(deviceToken);
            awaitingOauthToken = false;
            TransactionProcessor.FormTransaction txn = new TransactionProcessor.FormTransaction(configUrl, params, cookies, headers, responseListener);
            txn.setRetryable(false);
            transport.enqueue(txn);
        } else {
            DebugLog.debug0(2, "CU: public key null");
            listener.onFailure(3, null);
        }
    }

    /**
     * The activation code goes in a cookie and no public key is attached.
     */
    public void requestConsumerConfig(String configUrl, String acode) {
        Hashtable<String,String> params = new Hashtable<String,String>(1);
        params.put("page", "configUpdateConsumer");
        Hashtable<String,String> cookies = new Hashtable<String,String>(2);
        cookies.put("ActivationCode", acode);
        Hashtable<String,String> headers = new Hashtable<String,String>(1);
        headers.put("ACCEPT", "application/json");
        awaitingOauthToken = false;
        TransactionProcessor.FormTransaction txn = new TransactionProcessor.FormTransaction(configUrl, params, cookies, headers, responseListener);
        txn.setRetryable(false);
        txn.setSecure(true);
        transport.enqueue(txn);
    }

    /**
     * Sends authorization-code grant parameters and raises awaitingOauthToken, so the reply is
     * parsed with parseAccessTokenResponse rather than as a configuration.
     */
    public void requestOauthToken(String url, String authCode, String clientId) {
        Hashtable<String,String> params = new Hashtable<String,String>(4);
        params.put("grant_type", "authorization_code");
        params.put("code", authCode);
        params.put("redirect_uri", "https://localhost");
        params.put("client_id", clientId);
        awaitingOauthToken = true;
        TransactionProcessor.FormTransaction txn = new TransactionProcessor.FormTransaction(url, null, params, responseListener);
        txn.setRetryable(false);
        transport.enqueue(txn);
    }

    /**
     * The flag is cleared, so a reply to this refresh is parsed as a configuration, not by the
     * token parser; it is the only request here always marked retryable.
     */
    public void refreshOauthToken(String url, String deviceToken, String oldToken) {
        Hashtable<String,String> params = new Hashtable<String,String>(2);
        params.put("access_token", oldToken);
        params.put("deviceToken", deviceToken);
        Hashtable<String,String> headers = new Hashtable<String,String>(1);
        headers.put("ACCEPT", "application/json");
        transport.setDeviceToken(deviceToken);
        awaitingOauthToken = false;
        TransactionProcessor.FormTransaction txn = new TransactionProcessor.FormTransaction(url, null, params, headers, responseListener);
        txn.setRetryable(true);
        transport.enqueue(txn);
    }

    private final class ResponseListener implements TransactionProcessor.Listener {

        @Override
        public void onSucceeded(TransactionProcessor.Transaction txn, byte[] response) {
            handleResponse(response);
        }

        @Override
        public void onFailed(TransactionProcessor.Transaction txn, int status, String message) {
            listener.onError(status, message);
        }

    }

    /**
     * Decodes the body with the default encoding, optionally dumps it, then either parses a token
     * or parses a configuration and picks exactly one listener callback.
     */
    private void handleResponse(byte[] response) {
        String s = Helpers.byteArrayToString(response);
        int len = s.length();
        // Dump the body in 1024-character chunks; token replies carry credentials and are not dumped
        if ((DebugLog.getFilter() & 32) == 32 && !awaitingOauthToken) {
            int curr = 0;
            int seglen;
            DebugLog.debug0(32, "CU: Got data: ");
            while (curr < len) {
                // The last chunk is shortened to what remains; a 2500-character body logs chunks
                // of 1024, 1024 and 452 starting at 0, 1024 and 2048.
                seglen = ((curr + 1024) > len) ? len - curr : 1024;
                DebugLog.debug0(32, s.substring(curr, curr + seglen));
                curr += 1024;
            }
        }
        if (awaitingOauthToken) {
            OauthAccessToken ot = parser.parseAccessTokenResponse(s);
            // A parsed token without an access_token counts as failure and is reported with the
            // same error code 5 as a bad configuration.
            if (ot != null && ot.access_token != null) {
                listener.onOauthToken(ot);
            } else {
                listener.onError(5, "Config Update Failure: ERROR_BAD_CONFIG");
            }
        } else {
            Configuration config = new Configuration();
            WebserviceFailureResponse.Failure f = parser.parseConfigurationFile(config, s);
            if (f == null &&
                !config.encoding.equalsIgnoreCase(Helpers.getSystemEncoding())) {
                // The encoding of the received config did not match what
                // we expected. Re-decode it.
                DebugLog.debug3(2, "CU: The encoding of the received config did not match what we expected. Re-decode it. ", config.encoding, " != ", Helpers.getSystemEncoding());
                // The raw bytes are decoded again with the encoding the config declared, and
                // parsing starts over on a fresh Configuration so no fields from the first pass
                // carry over.
                s = Helpers.byteArrayToString(response, 0, response.length, config.encoding);
                config = new Configuration();
                f = parser.parseConfigurationFile(config, s);
            }
            if (f == null && config.provisionInfo != null) {
                DebugLog.debug0(8, "CU: Got provision config");
            }
            // Precedence: a service failure first, then provisioning info that has a configUrl,
            // then OAuth config, then a valid config; anything else ends in error 5.
            if (f != null) {
                listener.onFailure(f.code, f.details != null ? f.details.value : null);
            } else if (config.provisionInfo != null && config.provisionInfo.configUrl != null) {
                listener.onProvisioning(config.provisionInfo);
            } else {
                boolean isValid = config.isValid();
                // OAuth config is reported only when the config itself is invalid and both
                // oauthUrl and configUrl are non-empty; a valid config with OAuth fields still
                // goes to onConfigUpdated.
                if (!isValid && config.oauthConfig != null &&
                    config.oauthConfig.oauthUrl != null && config.oauthConfig.oauthUrl.length() > 0 &&
                    config.oauthConfig.configUrl != null && config.oauthConfig.configUrl.length() > 0) {
                    listener.onOauthConfig(config);
                } else {
                    if (isValid) {
                        // When flag 10 is set, flag 9 is forced off before the listener sees the
                        // config.
                        if (config.featureKeys[10]) {
                            config.featureKeys[9] = false;
                        }
                        listener.onConfigUpdated(config);
                    }
                    if (!isValid) {
                        listener.onError(5, "Config Update Failure: ERROR_BAD_CONFIG");
                    }
                }
            }
        }
    }

}

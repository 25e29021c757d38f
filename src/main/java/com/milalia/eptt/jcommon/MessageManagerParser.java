/*
 * Parses a message service JSON reply into a MessageManagerResponse, with FailureAdapter
 * registered in Gson for Failure objects. A success object is returned directly. A failure object
 * goes to the error listener, and so does a generic failure when the reply can't be read; both
 * cases return null.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public class MessageManagerParser
{
    @SuppressWarnings({"unused", "NullableProblems", "InnerClassMayBeStatic"})
    public class Response
    {
        public WebserviceRequest.Authenticator auth;
        public WebserviceFailureResponse.Failure failure;
        public MessageManagerResponse success;
    }
    private static final String TAG = "MMP";

    private Gson gson;
    private RealJsonParser.ErrorListener errorListener;

    @SuppressWarnings("AccessStaticViaInstance")
    public MessageManagerParser(RealJsonParser.ErrorListener e)
    {
        errorListener = e;

        gson = new GsonBuilder().
            registerTypeAdapter(WebserviceFailureResponse.Failure.class, new FailureAdapter()).
            create();
    }

    @SuppressWarnings("ConstantConditions")
    MessageManagerResponse parseMessageManagerResponse(String json)
    {
        Response response = null;
        try
        {
            // If Gson throws, the exception is only logged and response remains null.
            response = gson.fromJson(json, Response.class);
        }
        catch (Exception e)
        {
            Debugger.e(TAG, "Exception parsing message manager response: " + e.toString());
        }

        // success takes precedence over failure when both are present.
        if (response != null && response.success != null)
        {
            return response.success;
        }
        else if (response != null && response.failure != null)
        {
            errorListener.setFailure(response.failure);
            return null;
        }
        else
        {
            // Falls through here on a parse error, a null Gson result or an empty reply, reporting
            // failure code 32767.
            errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
            return null;
        }
    }
}

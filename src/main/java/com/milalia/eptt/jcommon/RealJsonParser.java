/*
 * Implements the webservice serializer by passing each request to a specialised parser:
 * configuration, lists, list manager, location and message responses. Access-token JSON is the
 * exception and is decoded here with Gson. All the parsers share one ErrorListener, which records
 * the latest failure they set, and getLastError reads that record.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.WebserviceSerializer;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.lists.ListParser;

public class RealJsonParser implements WebserviceSerializer
{
    /**
     * Replaced in the constructor; the constructor's instance is the one handed to every parser
     * and read by getLastError.
     */
    private ErrorListener errorListener = new ErrorListener();
    private RealConfigurationParser configParser;
    private ListParser listParser;
    private ListManagerParser lmParser;
    private LocationManagerParser locmParser;
    private MessageManagerParser mmParser;
    
    public RealJsonParser() 
    {
        errorListener = new ErrorListener();
        configParser = new RealConfigurationParser(errorListener);
        listParser = new ListParser(errorListener);
        lmParser = new ListManagerParser(errorListener);
        locmParser = new LocationManagerParser(errorListener);
        mmParser = new MessageManagerParser(errorListener);
    }
    
    /**************************************  START configuration specific methods **************************************/
    
    @Override
    public WebserviceFailureResponse.Failure parseConfigurationFile(Configuration conf, String data)
    {
        return configParser.parseConfigurationFile(conf, data);
    }
    
    /**************************************  END configuration specific methods **************************************/

    
    
    /**************************************  START token specific methods **************************************/
    
    @Override
    public OauthAccessToken parseAccessTokenResponse(String data)
    {
        // Returns null for null input or if Gson throws for any reason; the exception is logged.
        OauthAccessToken tok = null;
        
        if (data == null)
            return null;
        
        try {
            tok = new Gson().fromJson(data, OauthAccessToken.class);
        } catch (Exception e) {
            DebugLog.exception(e);
            tok = null;
        }
        
        return tok;
    }
    
    
    /**************************************  START List specific methods **************************************/
    
    @Override
    public List parseListResponse(String data, int inst)
    {
        return listParser.parseListResponse(data, inst);
    }

    @Override
    public List parseListFile(String file, int inst)
    {
        return listParser.parseListFile(file, inst);
    }

    @Override
    public String packListFile(List list)
    {
        return listParser.packListFile(list);
    }

    @Override
    public String packWebserviceRequest(WebserviceRequest request)
    {
        // Request packing is handled by the list parser, even for requests that are not list
        // operations.
        return listParser.packWebserviceRequest(request);
    }
    
    @Override
    public WebserviceFailureResponse.Failure getLastError()
    {
        // Returns whatever a parser last passed to setFailure; before any call, this is the
        // Failure created with the listener.
        return this.errorListener.lastFailure;
    }
    
    /**
     * Shared failure sink: each parser holds the same instance, and a newer failure overwrites the
     * previous one.
     */
    public static class ErrorListener
    {
        private WebserviceFailureResponse.Failure lastFailure = new WebserviceFailureResponse.Failure();
        public void setFailure(WebserviceFailureResponse.Failure failure)
        {
            lastFailure = failure;
        }
    }

    @Override
    public ListManagementResponse parseListManagerResponse(String data)
    {
        return lmParser.parseListManagerResponse(data);
    }

    @Override
    public LocationManagerResponse parseLocationManagerResponse(String data)
    {
        return locmParser.parseLocationManagerResponse(data);
    }

    @Override
    public MessageManagerResponse parseMessageManagerResponse(String data)
    {
        return mmParser.parseMessageManagerResponse(data);
    }
    
    public RealConfigurationParser getConfigurationParser()
    {
        return configParser;
    }
}

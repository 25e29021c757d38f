package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Reads the configuration JSON into a Configuration and writes it back. The JSON names are the
 * Configuration field names. Members given in the JSON overlay the defaults, nested objects
 * (parameters, sound profiles, emergencyCall, qosInfo, provisionInfo, oauthConfig) member by
 * member, arrays element by element, so what the JSON leaves out keeps its default. A reply
 * holding a "failure" object, or JSON that cannot be read, gives a Failure instead.
 */
public class RealConfigurationParser {
    private final RealJsonParser.ErrorListener errorListener;
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(WebserviceFailureResponse.Failure.class, new FailureAdapter())
            .create();

    public RealConfigurationParser(RealJsonParser.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Fills conf from data. Returns null on success, else the failure, which also goes to the
     * error listener.
     */
    public WebserviceFailureResponse.Failure parseConfigurationFile(Configuration conf, String data) {
        WebserviceFailureResponse.Failure failure = null;
        try {
            JsonElement root = data == null ? null : JsonParser.parseString(data);
            if (root == null || !root.isJsonObject()) {
                failure = new WebserviceFailureResponse.Failure(WebserviceFailureResponse.FAILURE_BAD_REQUEST_OBJECT,
                        "configuration is not a JSON object");
            } else if (root.getAsJsonObject().has("failure")) {
                failure = gson.fromJson(root.getAsJsonObject().get("failure"), WebserviceFailureResponse.Failure.class);
                if (failure == null) {
                    failure = new WebserviceFailureResponse.Failure(WebserviceFailureResponse.FAILURE_OTHER);
                }
            } else {
                failure = merge(conf, root.getAsJsonObject());
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            failure = new WebserviceFailureResponse.Failure(WebserviceFailureResponse.FAILURE_BAD_REQUEST_OBJECT,
                    String.valueOf(e.getMessage()));
        }
        if (failure != null) {
            errorListener.setFailure(failure);
        }
        return failure;
    }

    /**
     * A new Configuration from data (a stored config.json), or null when it cannot be read.
     */
    public Configuration parseConfigurationFile(String data) {
        Configuration conf = new Configuration();
        return parseConfigurationFile(conf, data) == null ? conf : null;
    }

    /**
     * The ProvisionInfo stored in provision.json, or null when it cannot be read.
     */
    public Configuration.ProvisionInfo parseProvisionConfigFile(String data) {
        try {
            return gson.fromJson(data, Configuration.ProvisionInfo.class);
        } catch (JsonParseException e) {
            errorListener.setFailure(new WebserviceFailureResponse.Failure(
                    WebserviceFailureResponse.FAILURE_BAD_REQUEST_OBJECT, String.valueOf(e.getMessage())));
            return null;
        }
    }

    /**
     * A Configuration or ProvisionInfo as JSON, in the form the two parse methods read.
     */
    public String asJsonString(Object o) {
        return o == null ? null : gson.toJson(o);
    }

    /**
     * Overlays the JSON members on target's public fields of the same names. Returns a failure
     * naming the first member whose value does not fit its field.
     */
    private WebserviceFailureResponse.Failure merge(Object target, JsonObject json) {
        for (Map.Entry<String, JsonElement> member : json.entrySet()) {
            Field f;
            try {
                f = target.getClass().getField(member.getKey());
            } catch (NoSuchFieldException e) {
                continue;   // names the configuration does not hold are left aside
            }
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                continue;
            }
            try {
                WebserviceFailureResponse.Failure failure = set(target, f, member.getValue());
                if (failure != null) {
                    return failure;
                }
            } catch (JsonParseException | IllegalStateException | NumberFormatException
                     | UnsupportedOperationException | ReflectiveOperationException e) {
                return new WebserviceFailureResponse.Failure(WebserviceFailureResponse.FAILURE_BAD_REQUEST_PARAM,
                        new WebserviceFailureResponse.Details(member.getKey(), member.getValue().toString()));
            }
        }
        return null;
    }

    private WebserviceFailureResponse.Failure set(Object target, Field f, JsonElement value)
            throws ReflectiveOperationException {
        Object current = f.get(target);
        Class<?> type = f.getType();
        if (value.isJsonNull()) {
            if (type.isPrimitive()) {
                throw new IllegalStateException("null for " + f.getName());
            }
            f.set(target, null);
        } else if (type.isArray() && current != null && value.isJsonArray()) {
            // element by element, so the array keeps the length the configuration gives it
            JsonArray a = value.getAsJsonArray();
            for (int i = 0; i < a.size() && i < Array.getLength(current); i++) {
                Array.set(current, i, gson.fromJson(a.get(i), type.getComponentType()));
            }
        } else if (value.isJsonObject() && isNested(type)) {
            if (current == null) {
                current = type.getConstructor().newInstance();
                f.set(target, current);
            }
            return merge(current, value.getAsJsonObject());
        } else {
            Object v = gson.fromJson(value, type);
            if (v == null && type.isPrimitive()) {
                throw new IllegalStateException("no value for " + f.getName());
            }
            f.set(target, v);
        }
        return null;
    }

    /** The configuration's own member classes, merged member by member. */
    private static boolean isNested(Class<?> type) {
        return type.getName().startsWith(Configuration.class.getName() + "$");
    }
}

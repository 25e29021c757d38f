/*
 * Converts contact, group and group-member lists between JSON and List objects with Gson, for
 * webservice responses and local files, and packs webservice requests. Each parse first reads the
 * JSON as a failure response; a failure goes to errorListener and the method returns null. The
 * list parse and pack methods store the list type in curType before calling Gson and reset it to
 * -1 afterwards. The entry and list adapters read curType to pick concrete classes, so calls
 * overlapping on one instance would pick each other's classes.
 */
package com.milalia.eptt.jcommon.lists;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageTemplate;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.FailureAdapter;
import com.milalia.eptt.jcommon.RealJsonParser;

import java.lang.reflect.Type;

import org.apache.commons.text.StringEscapeUtils;

public class ListParser {
    private Gson gson;
    private Gson gsonWeb;

    private RealJsonParser.ErrorListener errorListener;
    /**
     * Type of the list being parsed or packed; each list parse or pack sets it first and resets it
     * to -1 when it ends.
     */
    private int curType;

    public ListParser(RealJsonParser.ErrorListener errorListener) {
        this.errorListener = errorListener;

        // Only this instance routes every String through StringAdapter, so lists in files and
        // responses are read and written through the HTML escape pair. gsonWeb writes request
        // strings unchanged.
        gson = (new GsonBuilder())
                .registerTypeAdapter(List.class, new ListAdapter())
                .registerTypeAdapter(List.Entry.class, new ListEntryAdapter())
                .registerTypeAdapter(String.class, new StringAdapter())
                .registerTypeAdapter(MessageTemplate.Variable.class, new MessageTemplateVariableAdapter())
                .create();
        // Only gsonWeb registers FailureAdapter for failure objects.
        gsonWeb = (new GsonBuilder())
                .registerTypeAdapter(List.class, new ListAdapter())
                .registerTypeAdapter(List.Entry.class, new ListEntryAdapter())
                .registerTypeAdapter(WebserviceFailureResponse.Failure.class, new FailureAdapter())
                .registerTypeAdapter(MessageTemplate.Variable.class, new MessageTemplateVariableAdapter())
                .create();
    }

    //**************************************************************************
    // Web responses
    //**************************************************************************
    public List parseListResponse(String response, int listType) {
        // Set before any Gson call so the adapters build entries of this list's class.
        this.curType = listType;
        DebugLog.debug0(32, "LIP: parseListWebResponse: " + listType + ": " + response);
        List list = null;
        if (response != null) {
            // A failure object in the response takes priority over any list content.
            WebserviceFailureResponse.Failure fail = parseFailureResponse(response);
            if (fail != null) {
                DebugLog.debug0(32, "LIP: Fail parseListWebResponse: " + listType + ": " + fail.code + ", " + fail.details + ": " + response);
                errorListener.setFailure(fail);
                // The early return resets curType itself, because it skips the reset at the end.
                this.curType = -1;
                return null;
            } else {
                // Only types 0, 1 and 3 are parsed; any other type, including 2, reports failure
                // 32767 and returns null.
                switch (listType) {
                    case 0:
                        list = parseListContactsResponse(response);
                        break;
                    case 1:
                        list = parseListGroupsResponse(response);
                        break;
                    case 3:
                        list = parseListGroupMembersResponse(response);
                        break;
                    default:
                        errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
                        break;
                }
            }
        } else {
            errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
        }

        this.curType = -1;
        return list;
    }

    //**************************************************************************
    // Local files
    //**************************************************************************
    public List parseListFile(String json, int listType) {
        this.curType = listType;
        DebugLog.debug0(32, "LIP: parseListFile: " + listType + ": " + json);
        List list = null;
        if (json != null) {
            WebserviceFailureResponse.Failure fail = parseFailureResponse(json);
            if (fail != null) {
                DebugLog.debug0(32, "LIP: Fail parseListFile: " + listType + ": " + fail.code + ", " + fail.details + ": " + json);
                errorListener.setFailure(fail);
                this.curType = -1;
                return null;
            } else {
                try {
                    // All three types read through List.class: ListAdapter picks the list class
                    // from the stored "type" field, while entries follow listType through curType.
                    switch (listType) {
                        case 0:
                        case 1:
                            list = gson.fromJson(json, List.class);
                            break;
                        case 3:
                            list = gson.fromJson(json, List.class);
                            break;
                        default:
                            errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
                            break;
                    }
                } catch (JsonSyntaxException jse) {
                    DebugLog.exception(jse);
                }
            }
        } else {
            errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
        }

        this.curType = -1;
        return list;
    }

    public String packListFile(List list) {
        String json = null;
        if (list != null) {
            // list.type picks the branch; the casts only fix the static type, Gson writes the
            // runtime class, and every string is escaped by StringAdapter.
            this.curType = list.type;
            switch (list.type) {
                case 0:
                    json = gson.toJson((ContactList)list);
                    break;
                case 1:
                    json = gson.toJson((GroupList)list);
                    break;
                case 3:
                    json = gson.toJson((GroupMemberList)list);
                    break;
                default:
                    errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
                    break;
            }
        } else {
            errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
        }
        this.curType = -1;

        DebugLog.debug1(32, "LIP: packListFile: ", json);
        return json;
    }

    public String packWebserviceRequest(WebserviceRequest request) {
        String json = null;
        if (request != null) {
            // gsonWeb has no StringAdapter, so request strings are not HTML-escaped.
            json = gsonWeb.toJson(request);
        } else {
            errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
        }
        return json;
    }

    private WebserviceFailureResponse.Failure parseFailureResponse(String json) {
        WebserviceFailureResponse.Failure fail = null;

        if (json != null) {
            try {
                // Read with gson, so failure strings are unescaped like list strings.
                WebserviceFailureResponse response = gson.fromJson(json, WebserviceFailureResponse.class);
                // Three outcomes: a failure field is returned; a null parse result, as Gson gives
                // for empty input, becomes failure 32767; a parsed object without failure returns
                // null so the list parse goes on. A syntax error also returns null; the list parse
                // then hits the same error and returns null without setting a failure.
                if (response != null && response.failure != null) {
                    fail = response.failure;
                } else if (response == null) {
                    fail = new WebserviceFailureResponse.Failure(32767);
                }
            } catch (JsonSyntaxException jse) {
                DebugLog.exception(jse);
            }
        }

        return fail;
    }

    //**************************************************************************
    // ListContactsResponse
    //**************************************************************************
    private List parseListContactsResponse(String response) {
        List list = null;

        if (response != null) {
            try {
                // The list sits under the success field; a response without it yields null without
                // any failure being reported.
                ListContactsResponse lcr = gson.fromJson(response, ListContactsResponse.class);
                if (lcr != null && lcr.success != null) {
                    list = lcr.success;
                }
            } catch (JsonSyntaxException jse) {
                DebugLog.exception(jse);
            }
        }

        return list;
    }

    public class ListContactsResponse {
        public WebserviceRequest.Authenticator auth;
        public WebserviceFailureResponse.Failure failure;
        /**
         * Filled by Gson from the response's success object, with entries built while curType is
         * 0.
         */
        public ContactList success;

        public ListContactsResponse() { }

        /**
         * Wraps a list only when its type is 0; any other list leaves success null.
         */
        public ListContactsResponse(List list) {
            if (list != null && list.type == 0) {
                success = (ContactList) list;
            }
        }
    }

    //**************************************************************************
    // ListGroupsResponse
    //**************************************************************************
    private List parseListGroupsResponse(String response) {
        List list = null;

        if (response != null) {
            try {
                ListGroupsResponse lgr = gson.fromJson(response, ListGroupsResponse.class);
                if (lgr != null && lgr.success != null) {
                    // Group lists, unlike contacts and members, go through updateGroupTypes before
                    // being returned.
                    lgr.success.updateGroupTypes();
                    list = lgr.success;
                }
            } catch (JsonSyntaxException jse) {
                DebugLog.exception(jse);
            }
        }

        return list;
    }

    public class ListGroupsResponse {
        public WebserviceRequest.Authenticator auth;
        public WebserviceFailureResponse.Failure failure;
        public GroupList success;

        public ListGroupsResponse() { }

        public ListGroupsResponse(List list) {
            // Wraps a list only when its type is 1.
            if (list != null && list.type == 1) {
                success = (GroupList) list;
            }
        }
    }

    //**************************************************************************
    // ListGroupMembersResponse
    //**************************************************************************
    private List parseListGroupMembersResponse(String response) {
        List list = null;

        if (response != null) {
            try {
                ListGroupMembersResponse lgmr = gson.fromJson(response, ListGroupMembersResponse.class);
                if (lgmr != null && lgmr.success != null) {
                    list = lgmr.success;
                }
            } catch (JsonSyntaxException jse) {
                DebugLog.exception(jse);
            }
        }

        return list;
    }

    public class ListGroupMembersResponse {
        public WebserviceRequest.Authenticator auth;
        public WebserviceFailureResponse.Failure failure;
        public GroupMemberList success;

        public ListGroupMembersResponse() { }

        public ListGroupMembersResponse(List list) {
            // Wraps a list only when its type is 3.
            if (list != null && list.type == 3) {
                success = (GroupMemberList) list;
            }
        }
    }

    //**************************************************************************
    // List.Entry
    //**************************************************************************
    private class ListEntryAdapter implements InstanceCreator<List.Entry>, JsonDeserializer<List.Entry>, JsonSerializer<List.Entry> {
        @Override
        public JsonElement serialize(List.Entry e, Type t, JsonSerializationContext context) {
            // Passing the runtime class makes Gson write the subclass's own fields, not only those
            // declared on List.Entry.
            return context.serialize(e, e.getClass());
        }

        @Override
        public List.Entry deserialize(JsonElement je, Type t, JsonDeserializationContext context) throws JsonParseException {
            List.Entry e = null;

            JsonObject obj = null;
            // A null element yields a null entry; a non-object element makes getAsJsonObject
            // throw.
            if (je != null) obj = je.getAsJsonObject();

            String className = null;
            // The entry class comes from curType, e.g. curType 1 loads
            // com.milalia.eptt.core.common.GroupList$Entry. Any other curType, such as -1 outside
            // a parse, yields a null entry.
            switch (curType) {
                case 0:
                    className = "ContactList";
                    break;
                case 1:
                    className = "GroupList";
                    break;
                case 3:
                    className = "GroupMemberList";
                    break;
                default:
                    DebugLog.debug0(2, "LIP: Fail Entry deserialize: " + curType);
                    break;
            }
            try {
                if (className != null && obj != null) {
                    Class<?> c = Class.forName("com.milalia.eptt.core.common." + className + "$Entry");
                    e = context.deserialize(obj, c);
                }
            } catch (ClassNotFoundException e_)  {
                DebugLog.debug0(2, "LIP: Fail Entry deserialize: " + curType + ": " + e_);
                throw new JsonParseException( "LIP: Fail Entry deserialize: " + curType + ": " + e_, e_ );
            }
            return e;
        }

        @Override
        public List.Entry createInstance(java.lang.reflect.Type t) {
            // When Gson constructs a List.Entry itself, the class again follows curType; outside
            // 0, 1 and 3 it returns null.
            DebugLog.debug0(8, "LIP: Entry createInstance: " + t);
            List.Entry entry = null;
            switch (curType) {
                case 0:
                    entry = new ContactList.Entry();
                    break;
                case 1:
                    entry = new GroupList.Entry();
                    break;
                case 3:
                    entry = new GroupMemberList.Entry();
                    break;
                default:
                    DebugLog.debug0(2, "LIP: Fail Entry createInstance: " + t + ": " + curType);
                    break;
            }
            return entry;
        }
    }

    //**************************************************************************
    // List
    //**************************************************************************
    private class ListAdapter implements InstanceCreator<List>, JsonDeserializer<List>, JsonSerializer<List> {
        @Override
        public JsonElement serialize(List l, Type t, JsonSerializationContext context) {
            // As with entries, the runtime class is passed so the subclass fields are written.
            return context.serialize(l, l.getClass());
        }

        @Override
        public List deserialize(JsonElement je, Type t, JsonDeserializationContext context) throws JsonParseException {
            List list = null;

            // The element must be a JSON object with an integer "type" field; unlike entries, the
            // list class comes from that stored field and not from curType.
            JsonObject obj = je.getAsJsonObject();
            int lt = obj.get("type").getAsInt();
            String className = null;
            // E.g. type 1 loads com.milalia.eptt.core.common.GroupList; any type other than 0, 1
            // or 3 is logged and gives a null list.
            switch (lt) {
                case 0:
                    className = "ContactList";
                    break;
                case 1:
                    className = "GroupList";
                    break;
                case 3:
                    className = "GroupMemberList";
                    break;
                default:
                    DebugLog.debug0(2, "LIP: Fail List deserialize: " + lt);
                    break;
            }

            DebugLog.debug0(2, "LIP: List deserialize: " + t + ": " + lt + ": " + className);

            try {
                if (className != null) {
                    Class<?> c = Class.forName("com.milalia.eptt.core.common." + className.replace('.', '$'));
                    list = context.deserialize(obj, c);
                }
            } catch (ClassNotFoundException e) {
                DebugLog.debug0(2, "LIP: Fail List deserialize: " + lt + ": " + e);
                throw new JsonParseException( "LIP: Fail List deserialize: " + lt + ": " + e, e );
            }
            return list;
        }

        @Override
        public List createInstance(java.lang.reflect.Type t) {
            DebugLog.debug0(8, "LIP: List createInstance: " + t);
            List list = null;
            // Instance creation follows curType, so it can disagree with the class deserialize
            // chose from the stored type.
            switch (curType) {
                case 0:
                    list = new ContactList();
                    break;
                case 1:
                    list = new GroupList();
                    break;
                case 3:
                    list = new GroupMemberList();
                    break;
                default:
                    DebugLog.debug0(2, "LIP: Fail List createInstance: " + t + ": " + curType);
                    break;
            }
            return list;
        }
    }

    //**************************************************************************
    // String Adapter
    //**************************************************************************
    private class StringAdapter implements JsonDeserializer<String>, JsonSerializer<String> {
        /**
         * Every string in files and responses is written through escapeHtml4 and read back through
         * unescapeHtml4. parseListFile reads what packListFile wrote only through this pair.
         */
        @Override
        public JsonElement serialize(String text, Type t, JsonSerializationContext context) {
            // E.g. "a & b" is stored as "a &amp; b".
            String stringData = StringEscapeUtils.escapeHtml4(text);
            JsonElement jsonData = new JsonPrimitive(stringData);
            return jsonData;
        }

        @Override
        public String deserialize(JsonElement jsonData, Type t, JsonDeserializationContext context) throws JsonParseException {
            String stringData = null;
            // A JSON null or a non-primitive element reaches unescapeHtml4 as null.
            if (jsonData != null && jsonData.isJsonPrimitive()) stringData = jsonData.getAsString();
            // Unescaping also applies to text that was never escaped, so a response string holding
            // "&amp;" is read as "&".
            String text = StringEscapeUtils.unescapeHtml4(stringData);
            return text;
        }
    }

    //**************************************************************************
    // MessageTemplate Adapter
    //**************************************************************************
    private class MessageTemplateVariableAdapter implements InstanceCreator<MessageTemplate.Variable>, JsonDeserializer<MessageTemplate.Variable>, JsonSerializer<MessageTemplate.Variable> {
        @Override
        public JsonElement serialize(MessageTemplate.Variable mtv, Type t, JsonSerializationContext context) {
            // Written with the runtime class so each variable subclass keeps its own fields.
            return context.serialize(mtv, mtv.getClass());
        }

        @Override
        public MessageTemplate.Variable deserialize(JsonElement je, Type t, JsonDeserializationContext context) throws JsonParseException {
            MessageTemplate.Variable mtv = null;

            JsonObject obj = null;
            if (je != null) obj = je.getAsJsonObject();

            int vt = -1;
            // The stored "type" picks the subclass: 0 to 5 map to the String, Integer, Decimal,
            // Enumeration, Date and Time variables. A null element or any other type gives null.
            if (obj != null) vt = obj.get("type").getAsInt();
            String className = null;
            switch (vt) {
                case 0:
                    className = "MessageTemplate.StringVariable";
                    break;
                case 1:
                    className = "MessageTemplate.IntegerVariable";
                    break;
                case 2:
                    className = "MessageTemplate.DecimalVariable";
                    break;
                case 3:
                    className = "MessageTemplate.EnumerationVariable";
                    break;
                case 4:
                    className = "MessageTemplate.DateVariable";
                    break;
                case 5:
                    className = "MessageTemplate.TimeVariable";
                    break;
                default:
                    DebugLog.debug0(2, "LIP: Fail Entry deserialize: " + vt + ", " + curType);
                    break;
            }
            try {
                if (className != null && obj != null) {
                    // replace turns "MessageTemplate.DateVariable" into
                    // "MessageTemplate$DateVariable", the binary name Class.forName needs for a
                    // nested class.
                    Class<?> c = Class.forName("com.milalia.eptt.core.common." + className.replace('.', '$'));
                    mtv = context.deserialize(obj, c);
                }
            } catch (ClassNotFoundException e_)  {
                DebugLog.debug0(2, "LIP: MTV: Fail Entry deserialize: " + curType + ": " + e_);
                throw new JsonParseException( "LIP: MTV: Fail Entry deserialize: " + curType + ": " + e_, e_ );
            }

            DebugLog.debug0(8, "LIP: MTV: deserialize result: " + mtv);
            return mtv;
        }

        @Override
        public MessageTemplate.Variable createInstance(Type t) {
            DebugLog.debug0(8, "LIP: MTV: Entry createInstance: " + t);
            int vt = 0;
            MessageTemplate.Variable mtv = null;
            switch (vt) {
                case 0:
                    mtv = new MessageTemplate.StringVariable();
                    break;
                case 1:
                    mtv = new MessageTemplate.IntegerVariable();
                    break;
                case 2:
                    mtv = new MessageTemplate.DecimalVariable();
                    break;
                case 3:
                    mtv = new MessageTemplate.EnumerationVariable();
                    break;
                case 4:
                    mtv = new MessageTemplate.DateVariable();
                    break;
                case 5:
                    mtv = new MessageTemplate.TimeVariable();
                    break;
                default:
                    DebugLog.debug0(2, "LIP: MTV: Fail Entry createInstance: " + vt + ", " + curType);
                    break;
            }
            return mtv;
        }
    }
}

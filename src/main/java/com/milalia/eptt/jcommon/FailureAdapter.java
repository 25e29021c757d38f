/*
 * Gson deserializer that turns a JSON object into a Failure. It reads an integer "code" and a
 * "details" value that may be either an object with param and value or a plain string. Fields that
 * are absent or of another shape keep the Failure defaults, with the code at FAILURE_NONE.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.lang.reflect.Type;

public class FailureAdapter implements JsonDeserializer<WebserviceFailureResponse.Failure>
{
	@Override
	public WebserviceFailureResponse.Failure deserialize(JsonElement input, Type t, JsonDeserializationContext context) throws JsonParseException
	{
		JsonObject obj=null;
		if(input!=null)
		{
			// This sits outside the try block, so a non-object element makes getAsJsonObject throw
			// to the caller. A null input instead returns a default Failure.
			obj=input.getAsJsonObject();
		}
		WebserviceFailureResponse.Failure output=new WebserviceFailureResponse.Failure();
		DebugLog.debug0(2, "LIP: Failure deserialize: "+t);

		if(obj!=null)
		{
			try
			{
				JsonElement code=obj.get("code");
				if(code!=null)
				{
					// A code that is not a primitive is ignored, and code stays 65535.
					if(code.isJsonPrimitive())
						output.code=code.getAsInt();
				}

				JsonElement details=obj.get("details");
				if(details!=null)
				{
					if(details.isJsonObject())
					{
						JsonObject details2=details.getAsJsonObject();
						JsonElement param=details2.get("param");
						JsonElement value=details2.get("value");
						// Both keys are required, and with either one missing details stays null.
						if((param!=null)&&(value!=null))
						{
							output.details=new WebserviceFailureResponse.Details(param.getAsString(), value.getAsString());
						}
					}
					else if(details.isJsonPrimitive())
					{
						output.detailString=details.getAsString();
					}
				}
			}
			catch(Exception e)
			{
				DebugLog.debug0(2, "LIP: Fail Failure deserialize: "+e);
				// Any failure inside, such as "code":"abc" making getAsInt throw, returns null
				// rather than a partly filled Failure.
				output=null;
			}
		}
		
		return(output);
	}
}

/*
 * Describes a failure sent back by the webservice. It holds the nonce-carrying authenticator and
 * one Failure, whose code defaults to FAILURE_NONE. That Failure may hold a parameter/value pair
 * or a plain detail string, whichever the response carried.
 */
package com.milalia.eptt.core.webservice;

public final class WebserviceFailureResponse
{
	public static final int FAILURE_NONE=65535;
	public static final int FAILURE_OTHER=32767;
	public static final int FAILURE_BAD_REQUEST_OBJECT=0;
	public static final int FAILURE_BAD_REQUEST_PARAM=1;
	
	public static final class Details
	{
		public String param;
		public String value;
		
		public Details()
		{
			
		}
		
		public Details(String param, String value)
		{
			this.param=param;
			this.value=value;
		}			
	}
	
	public static final class Failure
	{
		/**
		 * FAILURE_NONE (65535) stands for "no failure", and reset() returns the code to it.
		 */
		public int code=FAILURE_NONE;
		public String detailString;
		public Details details;
		
		public Failure()
		{
			
		}
		
		public Failure(int error)
		{
			code=error;
		}

		public Failure(int error, Details details)
		{
			set(error,details);
		}
		
		public Failure(int error, String details)
		{
			set(error,details);
		}
				
		public void reset()
		{
			code=FAILURE_NONE;
			details=null;
			detailString=null;
		}
		
		/**
		 * Only the structured details are replaced. Any earlier detailString is left as it was.
		 */
		public void set(int code, Details details)
		{
			this.code=code;
			this.details=details;
		}
		
		/**
		 * Only detailString is replaced. Any earlier Details object is left as it was.
		 */
		public void set(int code, String details)
		{
			this.code=code;
			this.detailString=details;
		}						
	}	
	
	public WebserviceRequest.Authenticator auth;
	public Failure failure;
}

/*
 * Turns the integer error codes used by the client into localized, readable text. Every string is
 * looked up through a static Android Context, which setContext must store before any other method
 * runs. getErrorText and getRemedyText each map a code to a string resource with a switch.
 * getErrorMessage and getErrorDetails combine those two results with ErrorCode.getName and the
 * numeric code into a multi-paragraph message. When getRemedyText has nothing for a code, both
 * combiners fall back to the generic try-again-or-contact-support remedy.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.core.common.ErrorCode;

/**
 * Error messages that can be re-used as needed
 */
public class ErrorMessages {

	/**
	 * Shared by every method below and null until setContext is called, so any lookup made before
	 * that throws a NullPointerException at its getString call. Because the field is static, the
	 * last Context passed in is used for all callers.
	 */
	private static Context context;
	
	/**
	 * Must run before any text lookup; calling it again replaces the Context for every later
	 * message.
	 */
	public static void setContext(Context mContext) {
		context = mContext;
	}
	
	
	/**
	 * Get error message for installation/registration errors
	 * @param provision
	 * @param errorCode
	 * @return error message
	 */
	public static String getErrorMessage(boolean provision, int errorCode) {
		
		// getRemedyText is called twice, once for the null test and once for the value. For a code
		// with no remedy, such as 33 or 7, it returns null and the generic remedy string is used
		// instead.
		String remedyText = getRemedyText(errorCode) != null ?
				getRemedyText(errorCode) :
				context.getString(AppResources.ResourceStrings.remedyTryAgainOrContactSupport);
		
		// The parts are joined in this order: a header chosen by the provision flag
		// (provisionFailure2 when true, configUpdateFailure when false), the error text in
		// parentheses with no space before it, a blank line, the remedy, a blank line, the name
		// from ErrorCode.getName, then a line made of code_prefix, a space, the decimal code and
		// code_suffix. For example, provision false and code 3 gives the configUpdateFailure text,
		// then the errorNetworkTimeout text in parentheses, then the shared network remedy.
		return (provision ? 
				context.getString(AppResources.ResourceStrings.provisionFailure2) :
				context.getString(AppResources.ResourceStrings.configUpdateFailure)) +
				
				"(" + getErrorText(errorCode) + ")" +
				
				"\n\n" + 
				remedyText +
				"\n\n" + 
				ErrorCode.getName(errorCode) +
				"\n" + context.getString(AppResources.ResourceStrings.code_prefix) + " " + errorCode + context.getString(AppResources.ResourceStrings.code_suffix);
	}

	
	/**
	 * Get error text for an error code
	 * @param errorCode
	 * @return String error message
	 */
	public static String getErrorText(int errorCode) {
		// Each listed code returns its own resource string. Codes absent from the list (6, 7, 17,
		// 24, 25, 27, 30, 32, negatives and anything above 56) fall through to default, so this
		// method never returns null.
		switch(errorCode) {
        case 0: return context.getString(AppResources.ResourceStrings.errorAuthFailure);
        case 1: return context.getString(AppResources.ResourceStrings.errorServerBusy);
        case 2: return context.getString(AppResources.ResourceStrings.errorSoftwareInvalid);
        case 3: return context.getString(AppResources.ResourceStrings.errorNetworkTimeout);
        case 4: return context.getString(AppResources.ResourceStrings.errorNetworkFailure);
        case 5: return context.getString(AppResources.ResourceStrings.errorFilesystemFull);
        case 8: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureBusy);
        case 9: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureTimeout);
        case 10: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureNoData);
        case 11: return context.getString(AppResources.ResourceStrings.errorStartupFailure);
        case 12: return context.getString(AppResources.ResourceStrings.errorUpdateServiceStateFailure);
        case 13: return context.getString(AppResources.ResourceStrings.errorUpdatePresenceFailure);
        case 14: return context.getString(AppResources.ResourceStrings.errorGetGroupMemberPresenceFailure);
        case 15: return context.getString(AppResources.ResourceStrings.errorOriginateAdhocCallFailure);
        case 16: return context.getString(AppResources.ResourceStrings.errorOriginateGroupCallFailure);
        case 18: return context.getString(AppResources.ResourceStrings.errorFatal);
        case 19: return context.getString(AppResources.ResourceStrings.errorNetworkOffline);
        case 20: return context.getString(AppResources.ResourceStrings.errorUntrusted);
        case 21: return context.getString(AppResources.ResourceStrings.errorKeyAgreeFailed);
        case 22: return context.getString(AppResources.ResourceStrings.errorVpRequired);
        case 23: return context.getString(AppResources.ResourceStrings.errorSecurity);
        case 26: return context.getString(AppResources.ResourceStrings.errorServerAuthFailure);
        case 28: return context.getString(AppResources.ResourceStrings.errorAnswerCallFailure);
        case 29: return context.getString(AppResources.ResourceStrings.errorSetEntryDndFailue);
        case 31: return context.getString(AppResources.ResourceStrings.errorServerUntrusted);
        case 33: return context.getString(AppResources.ResourceStrings.errorOperationNotAllowed);
        case 34: return context.getString(AppResources.ResourceStrings.errorLocationManagementFailure);
        case 35: return context.getString(AppResources.ResourceStrings.errorMaxCallLimit);
        case 36: return context.getString(AppResources.ResourceStrings.errorCallInvalid);
        case 37: return context.getString(AppResources.ResourceStrings.errorListSyncFailure);
        case 38: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureInternal);
        case 39: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureDeviceNotFound);
        case 40: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureDeviceNotTrusted);
        case 41: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailurePublicKeyRequired);
        case 42: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailurePublicKeyMismatch);
        case 43: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureAccessTokenRequired);
        case 44: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureAccessTokenInvalid);
        case 45: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureUserNotFound);
        case 46: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureUniqueNameMissing);
        case 47: return context.getString(AppResources.ResourceStrings.errorProcessingDelayExceeded);
        case 48: return context.getString(AppResources.ResourceStrings.errorServerTooOld);
        case 49: return context.getString(AppResources.ResourceStrings.errorFeatureNotSupported);
        case 50: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureSecurity);
        case 51: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureSslHandshake);
        case 52: return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureGeneral);
        case 53: return context.getString(AppResources.ResourceStrings.errorServerCertificateNameMismatch);
        case 54: return context.getString(AppResources.ResourceStrings.errorServerCertificateExpired);
        case 55: return context.getString(AppResources.ResourceStrings.errorServerCertificateBad);
        case 56: return context.getString(AppResources.ResourceStrings.errorVpInternalError);

        // Unknown codes still get readable text: the generic error string, a colon and the number,
        // so code 7 yields the error string followed by ":7".
        default:
            return context.getString(AppResources.ResourceStrings.error) + ":" + errorCode;
        }
	}

	
    /**
     * Get remedy text
     * @param errorCode
     * @return String remedy text, or null if there is none for the code
     */
    public static String getRemedyText(int errorCode) {
        // Unlike getErrorText, this returns null for any code it does not handle, and the callers
        // use that null to detect the fallback case. Several codes share one remedy string by
        // falling through grouped case labels.
        switch(errorCode) {
        case 0:
        	return context.getString(AppResources.ResourceStrings.errorAuthFailureRemedy);
        case 1:
        	return context.getString(AppResources.ResourceStrings.errorServerBusyRemedy);
        case 2:
        	return context.getString(AppResources.ResourceStrings.errorSoftwareInvalidRemedy);
        // Codes 3, 4 and 19 share the network-check remedy.
        case 3:
        case 4:
        case 19:
        	return context.getString(AppResources.ResourceStrings.remedyCheckNetworkTryAgainContactSupport);
        case 5:
        	return context.getString(AppResources.ResourceStrings.errorFilesystemFullRemedy);
        // These five codes share the resolve-itself remedy.
        case 8:
        case 9:
        case 12:
        case 29:
        case 37:
        	return context.getString(AppResources.ResourceStrings.remedyResolveItselfOrContactSupport);
        case 10:
        	return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureNoDataRemedy);
        case 11:
            return context.getString(AppResources.ResourceStrings.errorStartupFailureRemedy);
        // These codes return the same string that getErrorMessage and getErrorDetails use as their
        // fallback. Removing one of them here would leave those two messages unchanged, but this
        // method would then return null for that code.
        case 13:
        case 14:
        case 21:
        case 23:
        case 26:
        case 28:
        case 34:
        case 36:
        case 38:
        case 52:
        case 56:
        	return context.getString(AppResources.ResourceStrings.remedyTryAgainOrContactSupport);
        case 15:
        	return context.getString(AppResources.ResourceStrings.errorOriginateAdhocCallFailureRemedy);
        case 16:
        	return context.getString(AppResources.ResourceStrings.errorOriginateGroupCallFailureRemedy);
        case 18:
        	return context.getString(AppResources.ResourceStrings.errorFatalRemedy);
        case 20:
            return context.getString(AppResources.ResourceStrings.errorUntrustedRemedy);
        case 22:
        	return context.getString(AppResources.ResourceStrings.errorVpRequiredRemedy);
        case 31:
        	return context.getString(AppResources.ResourceStrings.errorServerUntrustedRemedy);
        case 35:
        	return context.getString(AppResources.ResourceStrings.errorMaxCallLimitRemedy);
        case 39:
            return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureDeviceNotFoundRemedy);
        case 40:
            return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureDeviceNotTrustedRemedy);
        case 41:
            return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailurePublicKeyRequiredRemedy);
        case 42:
            return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailurePublicKeyMismatchRemedy);
        case 43:
            return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureAccessTokenRequiredRemedy);
        case 44:
            return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureAccessTokenInvalidRemedy);
        case 45:
            return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureUserNotFoundRemedy);
        case 46:
        	return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureUniqueNameMissingRemedy);
        case 47:
        	return context.getString(AppResources.ResourceStrings.errorProcessingDelayExceededRemedy);
        case 48:
        	return context.getString(AppResources.ResourceStrings.errorServerTooOldRemedy);
        case 49:
        	return context.getString(AppResources.ResourceStrings.errorFeatureNotSupportedRemedy);
        case 50:
            return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureSecurityRemedy);
        // Codes 51 and 55 share the SSL handshake remedy, so 55 has no remedy string of its own.
        case 51:
        case 55:
            return context.getString(AppResources.ResourceStrings.errorConfigUpdateFailureSslHandshakeRemedy);
        case 53:
            return context.getString(AppResources.ResourceStrings.errorServerCertificateNameMismatchRemedy);
        case 54:
            return context.getString(AppResources.ResourceStrings.errorServerCertificateExpiredRemedy);

        // Returns null here, not a default string; codes 6, 7, 17, 24, 25, 27, 30, 32, 33 and any
        // other unlisted value reach this line.
        default:
            return null;
        }
    }

    
    
    /**
     * Builds the same text as getErrorMessage but without the provision-dependent header and
     * without parentheses: error text, blank line, remedy, blank line, ErrorCode name, then the
     * prefixed code line. As there, a null from getRemedyText is replaced by the generic try-again
     * remedy. For code 33 this gives the operation-not-allowed text followed by the generic
     * remedy, since 33 has error text but no remedy case.
     */
    public static String getErrorDetails(int errorCode) {
        String remedyText = getRemedyText(errorCode) != null ? 
        		getRemedyText(errorCode) :
				context.getString(AppResources.ResourceStrings.remedyTryAgainOrContactSupport);
		
		return getErrorText(errorCode) + 
				"\n\n" + 
				remedyText +
				"\n\n" + 
				ErrorCode.getName(errorCode) +
				"\n" + context.getString(AppResources.ResourceStrings.code_prefix) + " " + errorCode + context.getString(AppResources.ResourceStrings.code_suffix);
    }
    
    
}

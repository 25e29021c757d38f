package com.milalia.eptt.core.webservice;

import com.milalia.eptt.core.common.LocationInfo;

/**
 * Uploads the locations sampled over one report period.
 */
public final class BulkUploadRequest extends WebserviceRequest.Request {
	public String request = "bulkUpload";
	public LocationInfo[] locations;

	public BulkUploadRequest(LocationInfo[] locations) {
		this.locations = locations;
	}
}

/*
 * Holds the organization list returned by an API call, along with the shared ApiResponse status
 * fields.
 */
package com.valrenex.tokknox.users.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.OrganizationList;

/**
 * Robospice API response data object
 *
 */
public class OrganizationListApiResponse extends ApiResponse {
    public OrganizationList orgs;

}

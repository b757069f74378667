package com.valrenex.tokknox.users.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.GroupsList;

/**
 * Robospice API response data object
 */
public class GroupsListResponse extends ApiResponse {
    /**
     * Filled from the response body; stays null when the server reply has no group list.
     */
    public GroupsList groups;
}

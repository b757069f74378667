package com.valrenex.tokknox.users.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.UsersList;

/**
 * Robospice API response data object
 */
public class UsersListResponse extends ApiResponse {
    /**
     * Filled from the response body; stays null when the server reply has no user list.
     */
    public UsersList users;
}

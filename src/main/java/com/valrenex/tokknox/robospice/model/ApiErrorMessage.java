/*
 * Holds fixed error message strings as public constants, kept exactly as written, including
 * spacing and case. The private constructor stops the class from being instantiated.
 */
package com.valrenex.tokknox.robospice.model;

public class ApiErrorMessage {
	public static final String NOT_LOGGED_IN = "Not Logged In";
	public static final String WRONG_CREDENTIAL = "Email and Password do not match";
	public static final String GROUP_NOT_FOUND = "Group not found";
	public static final String MESSAGE_NOT_FOUND = "Message not found";
	public static final String MESSAGE_NOT_FOUND_2 = "Message not found error";
	public static final String EVENT_NOT_FOUND = "Event Lookup  error";
	public static final String USER_NOT_FOUND = "User not found";
	
	private ApiErrorMessage() {}
}

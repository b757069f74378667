package com.valrenex.tokknox.contacts;

/**
 * Key constants for fragment argument bundles used with the contacts module.
 */
public class FragArgKeys {
	/**
	 * The clients of the contacts module should avoid creating their own keys
	 * but rather use the collection of pre-defined keys.
	 */
	
	/**
	 * The Group object associated with the fragment.
	 */
	public static final String GROUP = "FragArgKeys.theGroup";

	/**
	 * Specifies if a contact list should provide a way for the user to
	 * select individual contacts.
	 */
	public static final String CONTACT_LIST_ENABLE_SELECTION = "FragArgKeys.ContactListEnableSelection";

	/**
	 * A set of contact ids that will be selected in the list.
	 */
	public static final String CONTACT_LIST_SELECTED_CONTACTS = "FragArgKeys.ContactListSelectedContacts";

	/**
	 * Hides the delete option of the contact info.
	 */
	public static final String CONTACT_INFO_HIDE_DELETE_OPTION = "FragArgKeys.hideDelOption";

	/**
	 * Hides the message option of the contact info.
	 */
	public static final String CONTACT_INFO_HIDE_MESSAGE_OPTION = "FragArgKeys.hideMsgOption";

    /**
     * Specifies that the contact list should include group items.
     */
	public static final String CONTACT_LIST_SHOW_GROUPS = "FragArgKeys.ContactListShowGroups";

    /**
     * Specifies that the contact list should only show registered users.
     */
    public static final String CONTACT_LIST_ONLY_REGISTERED_USERS = "FragArgKeys.ContactListOnlyRegisteredUsers";

    /**
     * Specifies that the contact list should not show the calling user.
     */
    public static final String CONTACT_LIST_EXCLUDE_MYSELF = "FragArgKeys.ContactListExcludeMyself";
}

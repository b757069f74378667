package com.valrenex.campustouch.pkp.users.model;

/**
 * Defines string constants for Extras stored in User objects, which are project-specific
 * or organization-specific and may not apply for other projects.
 */

public class UserExtras {
    /**
     * Keys for project-specific values in a User's extras map; readers and writers must use the
     * same spelling.
     */
    public static final String EXTRAS_ROLL_NUMBER = "rollNumber";
    public static final String EXTRAS_SCHOOL = "school";
    public static final String EXTRAS_CHAPTER = "chapter";
    public static final String EXTRAS_INITIATION_YEAR = "initiationYear";
    /**
     * Values stored under the member type and status keys are expected in the protocol form of
     * MembershipType and MembershipStatus.
     */
    public static final String EXTRAS_MEMBER_TYPE = "memberType";
    public static final String EXTRAS_MEMBER_STATUS = "memberStatus";
    public static final String EXTRAS_OFFICE_HELD = "officeHeld";
}

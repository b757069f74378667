package com.valrenex.tokknox.users.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Organization payload with nested types for infrastructure group IDs, display extras and
 * profiles; fields are filled from serialized data rather than set through methods.
 */
public class Organization {
    private static final String DEFAULT_ORG_TYPE = "soccer";

    /**
     * Non-static inner class, so instances can only be made through an enclosing Organization,
     * such as by a deserializer.
     */
    public class Data {
        public String playersGroupId;
        public String staffPlayersGroupId;
        public String familyGroupId;
        public String staffFamilyGroupId;
        public String alertGroupId;
        public String videoGroupId;
        public String documentGroupId;
        public String templateTS;
        public String playerTemplateTS;
        public String sportsType;

        // Team calendar
        public String teamCalendarId;
        public String teamGroupId;
    }

    public class OrgInfo {
        public String id;
        public String name;
    }

    public class AdminInfo {
        public String id;
        public String email;
    }

    public class Extras {
        public String address1;
        public String address2;
        public String city;
        public String state;
        public String zip;
        public String timeZone;

        public UrlInfo news;
        public UrlInfo store;
        public UrlInfo curriculum;

        public Bookmarks bookmarks;
        public EventType event;
        public WallpaperConfig wallpapers;
        public List<RoleLabel> roleLabels;
        public String bannerConf;
        public boolean tournament;

        public Dashboard dashboard;
        public CalendarData calendar;

        public ChapterProfile nationalProfile;

        public ChapterProfile chapterProfile;
    }

    public class Bookmarks {
        public String title;
        public String homeURLString;
        public List<BookmarkUrlInfo> bookmarks;
    }

    public class BookmarkUrlInfo {
        public String title;
        public String urlString;
    }

    public class EventType {
        public String name;
        public String categoryName;
        private String startDate;
        private String endDate;
        public List<LocalizedText> guestMessage;
        public List<LocalizedText> localizedNames;

        private transient DateTime start;
        private transient DateTime end;

        /**
         * Parsed once and cached; a blank or unparsable start date yields the Unix epoch (0 ms)
         * instead of throwing, and that fallback is cached too.
         */
        public DateTime getStartTime() {
            if (this.start == null) {
                if (StringUtils.isNotBlank(this.startDate)) {
                    try {
                        this.start = DateTime.parse(this.startDate);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (this.start == null) {
                    this.start = new DateTime(0L);
                }
            }

            return this.start;
        }

        /**
         * Same rules as getStartTime: blank or unparsable input gives the Unix epoch, cached after
         * the first call.
         */
        public DateTime getEndTime() {
            if (this.end == null) {
                if (StringUtils.isNotBlank(this.endDate)) {
                    try {
                        this.end = DateTime.parse(this.endDate);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (this.end == null) {
                    this.end = new DateTime(0L);
                }
            }

            return this.end;
        }
    }

    public class UrlInfo {
        public String homeURLString;
        public String title;
    }

    public class CalendarData {
        public List<LayoutSection> detailEventView;
    }

    public class LayoutSection {
        public String header;
        public List<Row> rows;

        public class Row {
            public String title;
            public String action;
        }
    }

    /**
     * A class for managing the configuration for wall papers
     */
    public class WallpaperConfig {
        private long rotateInterval;
        private List<String> imageUrls;

        /**
         * Gets the time interval (in milliseconds) in which to rotate
         * the wall papers
         *
         * @return interval in milliseconds
         */
        public long getRotationIntervalMs() {
            return this.rotateInterval;
        }

        /**
         * Gets the list of URLs for each wall paper that can be displayed
         *
         * @return list of wall paper URLs
         */
        public List<String> getImageUrls() {
            return this.imageUrls;
        }
    }

    public static class Dashboard {
        /**
         * Defaults to 1 when built without arguments, keeping the version positive as the other
         * constructor requires.
         */
        private int version = 1;
        private List<Module> modules;

        public Dashboard() {
        }

        /**
         * Rejects zero or negative versions and copies the given modules, so later changes to the
         * caller's list do not affect this dashboard; a null or empty list becomes an empty list.
         */
        public Dashboard(int version, List<Module> modules) {
            if (version <= 0) {
                throw new IllegalArgumentException("Version must be positive");
            }
            this.version = version;
            if (modules != null && modules.size() > 0) {
                this.modules = new ArrayList<>(modules);
            } else {
                this.modules = new ArrayList<>(0);
            }
        }

        public int getVersion() {
            return this.version;
        }

        public List<Module> getModules() {
            // A dashboard made by the no-argument constructor may hold null modules; a fresh empty
            // list is returned then, so additions to it are not kept.
            return this.modules != null ? this.modules : new ArrayList<Module>(0);
        }
    }

    public static class ChapterProfile {
        private String name;
        private boolean active;
        private String district;
        private String address1;
        private String address2;

        private String city;
        private String state;
        private String zip;

        private String description;
        private String phoneNumber;
        private String website;
        private String photo;
        private String facebook;
        private String instagram;
        private String twitter;
        private String linkedIn;
        private String schoolName;
        private String presidentName;
        private String presidentEmail;

        private String vicePresidentName;
        private String vicePresidentEmail;
        private String correspondingSecretaryName;
        private String correspondingSecretaryEmail;
        private String advisorName;
        private String advisorEmail;

        private List<OfficerInfo> officers;

        public String getChapterName() {
            return this.name;
        }

        public boolean isActive() {
            return this.active;
        }

        public String getDistrict() {
            return this.district;
        }

        public String getAddress1() {
            return this.address1;
        }

        public String getAddress2() {
            return this.address2;
        }

        public String getCity() {
            return this.city;
        }

        public String getState() {
            return this.state;
        }

        public String getZip() {
            return this.zip;
        }

        public String getPhoneNumber() {
            return this.phoneNumber;
        }

        public String getDescription() {
            return this.description;
        }

        public String getFacebook() {
            return this.facebook;
        }

        public String getInstagram() {
            return this.instagram;
        }

        public String getLinkedIn() {
            return this.linkedIn;
        }

        public String getSchoolName() {
            return this.schoolName;
        }

        public String getTwitter() {
            return this.twitter;
        }

        public String getWebsiteUrl() {
            return this.website;
        }

        public String getPhotoFileName() {
            return this.photo;
        }

        public String getPresidentEmail() {
            return this.presidentEmail;
        }

        public String getPresidentName() {
            return this.presidentName;
        }

        public String getVicePresidentEmail() {
            return this.vicePresidentEmail;
        }

        public String getVicePresidentName() {
            return this.vicePresidentName;
        }

        public String getCorrespondingSecretaryEmail() {
            return this.correspondingSecretaryEmail;
        }

        public String getCorrespondingSecretaryName() {
            return this.correspondingSecretaryName;
        }

        public String getAdvisorEmail() {
            return this.advisorEmail;
        }

        public String getAdvisorName() {
            return this.advisorName;
        }

        public List<OfficerInfo> getOfficers() {
            // Never returns null; an absent officer list is returned as an empty immutable list.
            return this.officers != null ? this.officers : Collections.<OfficerInfo>emptyList();
        }
    }

    public static class OfficerInfo {
        public String title;
        public String name;
        public String phone;
        public String email;
    }

    private String theme;
    private String name;
    private String displayName;
    private String description;

    private OrgInfo parent;
    private List<OrgInfo> child;

    private String orgId;
    private Extras orgExtras;
    private Data orgData;

    private List<AdminInfo> admin;
    private String lastModified;
    private int unreadCount;

    public Organization() {
    }

    /**
     * Gets the ID of the organization
     *
     * @return organization ID
     */
    public String getId() {
        return this.orgId;
    }

    /**
     * Gets the type of the organization
     *
     * @return organization type
     */
    public String getOrgType() {
        // fall back to the default type when there is no organization data
        return this.orgData != null ? this.orgData.sportsType : Organization.DEFAULT_ORG_TYPE;
    }

    /**
     * Gets the name of the organization (unchanging, intended for programmatic references)
     *
     * @return organization name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the account name / branding name of the organization
     *
     * @return organization account name
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Gets the organization description
     *
     * @return organization description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Gets the parent organization
     *
     * @return Parent organization info
     */
    public OrgInfo getParent() {
        return this.parent;
    }

    /**
     * Gets the list of child organizations
     *
     * @return A collection of child organization info
     */
    public List<OrgInfo> getChildren() {
        return this.child;
    }

    /**
     * Gets the list of organization's administrators.
     *
     * @return List of administrators
     */
    public List<AdminInfo> getAdministrators() {
        return this.admin;
    }

    /**
     * Gets the theme name
     *
     * @return Theme name or null
     */
    public String getTheme() {
        return this.theme;
    }

    /**
     * Gets the organizational data
     *
     * @return organizational data
     */
    public Data getData() {
        return this.orgData;
    }

    /**
     * Gets "extra" data associated with the organization
     *
     * @return EXTRAS data
     */
    public Extras getExtras() {
        return this.orgExtras;
    }

    /**
     * Gets the count of unread alerts for the organization
     *
     * @return number of unread alerts
     */
    public int getUnreadCount() {
        return this.unreadCount;
    }

    /**
     * Gets the last modified time, parsed from the ISO8601 timestamp.
     * Falls back to the Unix epoch when no timestamp is set.
     *
     * @return last modified time
     */
    public DateTime getLastModified() {
        // Parsed on every call with no caching; a non-null but blank or malformed string makes
        // DateTime.parse throw, unlike the null case which gives the epoch.
        return this.lastModified != null ? DateTime.parse(this.lastModified) : new DateTime(0L);
    }

    /**
     * Gets the last modified time that matches the underlying data object
     *
     * @return ISO8601 string
     */
    public String getLastModifiedString() {
        return this.lastModified;
    }
}

/*
 * Shows the profile of one local or national chapter: contact details, social links, a header
 * photo, the four role rows and a list of officers whose rows are filled in with member names and
 * avatars once each email is looked up. onCreate reads the organization id and type from the
 * arguments and builds two data sources with their listeners. onStart registers the listeners,
 * starts the sources and requests the organization and the full users list, and onStop undoes this
 * in reverse. When the organization arrives, its profile is copied into fields, drawn by
 * displayProfile, and every officer email is then looked up; the user callbacks patch the matching
 * rows. The profile fields outlive the view, so a recreated view is redrawn from them without a
 * new request.
 */
package com.valrenex.campustouch.pkp.profiles;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valrenex.campustouch.pkp.R;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.MapUtils;
import com.valrenex.tokknox.utils.PhoneNumberUtils;
import com.valrenex.tokknox.utils.PhoneUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.widget.ObservableScrollViewEx;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Must be created through newInstance or given the same two arguments, because onCreate throws
 * when the organization id is missing or the type is not one of the two constants below.
 */
public class ChapterProfileFragment extends Fragment {

    private static final String TAG = "ChapterProfileFrag";

    /**
     * Accepted values of the type argument; onCreate rejects any other value, including the 0 that
     * getInt returns when the argument is absent.
     */
    public static final int TYPE_LOCAL_CHAPTER = 1;

    /**
     * Selects the national profile from the organization extras and hides the school, the district
     * and all four role rows.
     */
    public static final int TYPE_NATIONAL_CHAPTER = 2;

    /**
     * The organization id travels under the literal key written in newInstance and read in
     * onCreate, so those two strings must change together.
     */
    private static final String ARGS_KEY_TYPE = "ArgsKey.type";

    /**
     * Child 1 is shown once a profile has been drawn; a failed load switches back to child 0
     * before the error is shown.
     */
    private ViewSwitcher viewSwitcher;

    /**
     * Its scroll offset drives the parallax on the photo, but callbacks are attached only when the
     * layout has no split pane.
     */
    private ObservableScrollViewEx scrollView;

    /**
     * Its tag holds the file name of the last preview that finished loading, or null, so
     * displayProfile can skip reloading the same file.
     */
    private ImageView photo;

    /**
     * Only a national chapter toggles this label, showing it when there is at least one officer
     * and hiding it otherwise.
     */
    private View contactUsLabel;

    /**
     * Role rows: displayProfile sets their label and fallback text and clears their click action,
     * and the user lookup callbacks then set name, avatar and click action for the matching email.
     * All four are hidden for a national chapter.
     */
    private View presidentContainer;

    private View vpContainer;

    private View secContainer;

    private View advisorContainer;

    /**
     * Holds one inflated row per officer, each tagged with its OfficerInfo; the user callbacks
     * scan it only while it is visible.
     */
    private LinearLayout officersContainer;

    private View websiteContainer;

    /**
     * Never null once onCreate returns, since a null id throws there.
     */
    private String orgId;

    /**
     * User ids from the most recent users list; null until the first list arrives. It is cleared
     * and refilled in place, and displayUserProfile reads it to choose the hide flags.
     */
    private Set<String> orgUserIds;

    private int type;

    /**
     * Both sources are created in onCreate, but their listeners are attached only between onStart
     * and onStop, so responses outside that window are not seen here.
     */
    private OrgInfoSource orgInfoSource;

    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;

    private UsersSource usersSource;

    private UsersSource.UsersSourceListener usersSourceListener;

    /**
     * Set after the first organization response, not-found or cache-miss callback. While false,
     * onStart passes true to load; once set, later starts pass false and onOrganizationLoaded
     * issues no further follow-up request.
     */
    private boolean cachedOrgLoaded;

    /**
     * Same role for the users list: it limits the follow-up load with false to a single request.
     */
    private boolean cachedUsersLoaded;

    /**
     * Null until an organization carrying the profile for this type arrives, and reset to null
     * when a later response lacks it. onStart uses its null-ness to decide between requesting the
     * organization and reusing what is held.
     */
    @Nullable
    private Organization.ChapterProfile profile;

    /**
     * These address and name fields are copied from the profile or cleared together with it;
     * displayProfile reads them rather than the profile to build the chapter name and address
     * text.
     */
    private String chapterName;

    private String address1;

    private String address2;

    private String city;

    private String state;

    private String zip;

    /**
     * Stores the id and type as arguments, so they are restored with the fragment; type must be
     * TYPE_LOCAL_CHAPTER or TYPE_NATIONAL_CHAPTER or onCreate throws.
     */
    public static ChapterProfileFragment newInstance(@NonNull final String orgId, final int type) {
        final Bundle args = new Bundle();
        args.putString("FragArgKeys.OrgId", orgId);
        args.putInt(ARGS_KEY_TYPE, type);
        final ChapterProfileFragment frag = new ChapterProfileFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments orgId stays null and type stays 0, and both checks below reject that.
        final Bundle args = getArguments();
        if (args != null) {
            orgId = args.getString("FragArgKeys.OrgId");
            type = args.getInt(ARGS_KEY_TYPE);
        }

        if (orgId == null) {
            throw new IllegalArgumentException("Missing ChapterProfile from fragment arguments");
        }

        if ((TYPE_LOCAL_CHAPTER != type) && (TYPE_NATIONAL_CHAPTER != type)) {
            throw new IllegalArgumentException("Unrecognized chapter type " + type);
        }

        orgInfoSource = new SpiceOrgInfoSource(getActivity());
        // Picks the profile for this fragment's type out of the organization, mirrors it into the
        // fields, then shows it or the error, and chains the one follow-up load.
        orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
            @Override
            public void onOrganizationLoaded(@NonNull final OrgInfoSource source,
                                             @NonNull final Organization org) {
                // Missing extras and a missing profile for this type both end on the failure path
                // with every mirrored field cleared, so a later displayProfile never mixes values
                // from an earlier organization.
                final Organization.Extras extras = org.getExtras();
                if (extras != null) {
                    // A national fragment reads nationalProfile; a local one reads chapterProfile
                    // from the same extras.
                    if (TYPE_NATIONAL_CHAPTER == type) {
                        profile = extras.nationalProfile;
                    } else {
                        profile = extras.chapterProfile;
                    }

                    if (profile != null) {
                        chapterName = profile.getChapterName();
                        address1    = profile.getAddress1();
                        address2    = profile.getAddress2();
                        city        = profile.getCity();
                        state       = profile.getState();
                        zip         = profile.getZip();
                    } else {
                        chapterName = null;
                        address1    = null;
                        address2    = null;
                        city        = null;
                        state       = null;
                        zip         = null;
                    }
                } else {
                    chapterName = null;
                    address1    = null;
                    address2    = null;
                    city        = null;
                    state       = null;
                    zip         = null;

                    profile = null;
                }

                // Success draws the profile and starts the user lookups; failure switches back to
                // child 0 and shows a type-specific error.
                if (profile != null) {
                    onProfileLoaded();
                } else {
                    onProfileFailedToLoad();
                }

                // Runs on the first callback whatever its outcome. Example: the first response has
                // no profile, so the error is shown, then one load with false is issued; if that
                // returns a profile, onProfileLoaded draws it and switches to child 1.
                if (!cachedOrgLoaded) {
                    cachedOrgLoaded = true;
                    // Uses the id from the returned organization rather than orgId for the
                    // follow-up request.
                    source.load(org.getId(), false);
                }
            }

            @Override
            public void onOrganizationNotFound(@NonNull final OrgInfoSource source,
                                               @NonNull final String id) {
                // Marks the first response as seen, so onOrganizationLoaded will not chain another
                // request and later onStart calls pass false.
                cachedOrgLoaded = true;
                onProfileFailedToLoad();
            }

            @Override
            public void onOrganizationNotFoundInCache(@NonNull final OrgInfoSource source,
                                                      @NonNull final String id) {
                // A cache miss goes straight to the false request; setting the flag first stops
                // onOrganizationLoaded from issuing a second one when that response arrives.
                cachedOrgLoaded = true;
                source.load(id, false);
            }
        };
        usersSource = new SpiceUsersSource(getActivity());
        // Tracks which user ids belong to the loaded list and fills the role and officer rows as
        // individual lookups by email return.
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUsersLoaded(final UsersSource source, final UsersList users) {
                // Reusing and clearing the set keeps one instance across reloads; duplicate ids in
                // the list collapse to one entry.
                if (orgUserIds == null) {
                    orgUserIds = new StringSet();
                } else {
                    orgUserIds.clear();
                }
                for (final User u : users) {
                    orgUserIds.add(u.getUserId());
                }

                // Same one-time chain as for the organization: the first list, whatever its
                // origin, triggers a single load with false. It calls the field, which is the same
                // object as source.
                if (!cachedUsersLoaded) {
                    cachedUsersLoaded = true;
                    usersSource.load(false);
                }
            }

            @Override
            public void onUsersNotFoundInCache(final UsersSource source) {
                // Setting the flag before the false request stops onUsersLoaded from chaining
                // another request when that list arrives.
                cachedUsersLoaded = true;
                source.load(false);
            }

            @Override
            public void onUserLoaded(final UsersSource source, final User user) {
                // Both values are captured as finals so the click listeners below can use them
                // later.
                final String email  = user.getEmail();
                final String userId = user.getUserId();
                // The four checks are independent, so one member whose email matches several roles
                // fills each of those rows; for a national chapter the rows are hidden and
                // skipped.
                if (TYPE_NATIONAL_CHAPTER != type) {
                    if (StringUtils.equals(profile.getPresidentEmail(), email)) {
                        ((TextView) presidentContainer.findViewById(R.id.name))
                                .setText(UserFormatter.formatName(user));
                        presidentContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                displayUserProfile(userId);
                            }
                        });

                        ThumbnailUtils.loadUserAvatar(getActivity(), userId, (ImageView) presidentContainer.findViewById(R.id.avatar));
                    }

                    if (StringUtils.equals(profile.getVicePresidentEmail(), email)) {
                        ((TextView) vpContainer.findViewById(R.id.name))
                                .setText(UserFormatter.formatName(user));
                        vpContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                displayUserProfile(userId);
                            }
                        });

                        ThumbnailUtils.loadUserAvatar(getActivity(), userId, (ImageView) vpContainer.findViewById(R.id.avatar));
                    }

                    if (StringUtils.equals(profile.getCorrespondingSecretaryEmail(), email)) {
                        ((TextView) secContainer.findViewById(R.id.name))
                                .setText(UserFormatter.formatName(user));
                        secContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                displayUserProfile(userId);
                            }
                        });

                        ThumbnailUtils.loadUserAvatar(getActivity(), userId, (ImageView) secContainer.findViewById(R.id.avatar));
                    }

                    if (StringUtils.equals(profile.getAdvisorEmail(), email)) {
                        ((TextView) advisorContainer.findViewById(R.id.name))
                                .setText(UserFormatter.formatName(user));
                        advisorContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                displayUserProfile(userId);
                            }
                        });

                        ThumbnailUtils.loadUserAvatar(getActivity(), userId, (ImageView) advisorContainer.findViewById(R.id.avatar));
                    }
                }

                // The container is visible only when displayProfile drew at least one officer, so
                // the scan is skipped for an empty list.
                if (officersContainer.getVisibility() == View.VISIBLE) {
                    for (int i = officersContainer.getChildCount() - 1; i >= 0; i--) {
                        final View v = officersContainer.getChildAt(i);
                        final Organization.OfficerInfo officer =
                                (Organization.OfficerInfo) v.getTag();
                        // Matches by the OfficerInfo tag set in displayProfile; every row with
                        // this email is updated, so duplicate officer entries all get the name and
                        // avatar.
                        if ((officer != null) && StringUtils.equals(officer.email, email)) {
                            // text1 is shown again because createOfficerLayout hides it when the
                            // officer's own name is blank; the member's formatted name replaces
                            // it.
                            final TextView name = (TextView) v.findViewById(android.R.id.text1);
                            name.setText(UserFormatter.formatName(user));
                            name.setVisibility(View.VISIBLE);

                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    displayUserProfile(userId);
                                }
                            });

                            ThumbnailUtils.loadUserAvatar(getActivity(), userId, (ImageView) v.findViewById(android.R.id.icon1));
                        }
                    }
                }
            }

            @Override
            public void onUserNotFoundByEmail(@NonNull final UsersSource source, @NonNull final String email) {
                // When no member has the email, each matching role row logs it, falls back to
                // opening a mail composer for that address and shows the default avatar.
                if (TYPE_NATIONAL_CHAPTER != type) {
                    if (StringUtils.equals(profile.getPresidentEmail(), email)) {
                        TokKnoxLog.e(TAG,
                                "President with email %s not found!",
                                email);

                        presidentContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Reads the profile when clicked, so the address comes from the
                                // profile held at that moment.
                                composeEmail(profile.getPresidentEmail());
                            }
                        });

                        ((ImageView) presidentContainer.findViewById(R.id.avatar))
                                .setImageResource(R.drawable.default_user_avatar_small);
                    }

                    if (StringUtils.equals(profile.getVicePresidentEmail(), email)) {
                        TokKnoxLog.e(TAG,
                                "Vice-president with email %s not found!",
                                email);

                        vpContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                composeEmail(profile.getVicePresidentEmail());
                            }
                        });

                        ((ImageView) vpContainer.findViewById(R.id.avatar))
                                .setImageResource(R.drawable.default_user_avatar_small);
                    }

                    if (StringUtils.equals(profile.getCorrespondingSecretaryEmail(), email)) {
                        TokKnoxLog.e(TAG,
                                "Corresponding secretary with email %s not found!",
                                email);

                        secContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                composeEmail(profile.getCorrespondingSecretaryEmail());
                            }
                        });

                        ((ImageView) secContainer.findViewById(R.id.avatar))
                                .setImageResource(R.drawable.default_user_avatar_small);
                    }

                    if (StringUtils.equals(profile.getAdvisorEmail(), email)) {
                        TokKnoxLog.e(TAG,
                                "Advisor with email %s not found!",
                                email);

                        advisorContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                composeEmail(profile.getAdvisorEmail());
                            }
                        });

                        ((ImageView) advisorContainer.findViewById(R.id.avatar))
                                .setImageResource(R.drawable.default_user_avatar_small);
                    }
                }

                // Officer rows matching the email get the same fallback: a mail composer on click
                // and the default avatar, with the officer name left as drawn.
                if (officersContainer.getVisibility() == View.VISIBLE) {
                    for (int i = officersContainer.getChildCount() - 1; i >= 0; i--) {
                        final View v = officersContainer.getChildAt(i);
                        final Organization.OfficerInfo officer =
                                (Organization.OfficerInfo) v.getTag();
                        if ((officer != null) && StringUtils.equals(officer.email, email)) {
                            // Copied into a final so the click listener keeps this officer's
                            // address.
                            final String officerEmail = officer.email;
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    composeEmail(officerEmail);
                                }
                            });

                            ((ImageView) v.findViewById(android.R.id.icon1))
                                    .setImageResource(R.drawable.default_user_avatar_small);
                        }
                    }
                }
            }

            @Override
            public void onUserNotFoundInCacheByEmail(@NonNull final UsersSource source,
                                                     @NonNull final String email) {
                // Retries each missed email with false; there is no flag here, so every cache miss
                // produces exactly one further request for that email.
                source.loadByEmail(email, false);
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chapter_profile, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewSwitcher       = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        scrollView         = (ObservableScrollViewEx) view.findViewById(R.id.scrollView);
        contactUsLabel     = view.findViewById(R.id.contactUsLabel);
        presidentContainer = view.findViewById(R.id.presidentContainer);
        vpContainer        = view.findViewById(R.id.vicePresidentContainer);
        secContainer       = view.findViewById(R.id.secretaryContainer);
        advisorContainer   = view.findViewById(R.id.advisorContainer);
        officersContainer  = (LinearLayout) view.findViewById(R.id.officersContainer);
        websiteContainer   = view.findViewById(R.id.websiteContainer);
        photo              = (ImageView) view.findViewById(R.id.avatar);

        // Only layouts without a split pane get the parallax; in the split layout the photo keeps
        // its position while scrolling.
        if (view.findViewById(R.id.splitPane) == null) {
            setUpParallaxEffect();
        }
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The profile fields outlive the view, so a new view is filled from them at once instead
        // of waiting for onStart or a response.
        if (profile != null) {
            displayProfile();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are added before each source starts and before any load call, so the responses
        // to the requests below reach them.
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).start();

        usersSource.addListener(usersSourceListener);
        ((SpiceUsersSource) usersSource).start();

        // The full users list is requested only while none has been received; once orgUserIds
        // exists it is kept across restarts.
        if (orgUserIds == null) {
            usersSource.load(true);
        }

        // With no profile held, the organization is requested, passing true only until
        // cachedOrgLoaded is set. With a profile, the user lookups are repeated and child 1 is
        // made visible without drawing again, since onViewStateRestored already drew it.
        if (profile == null) {
            orgInfoSource.load(orgId, !cachedOrgLoaded);
        } else {
            loadUsers();

            if (viewSwitcher.getDisplayedChild() == 0) {
                viewSwitcher.showNext();
            }
        }
    }

    @Override
    public void onStop() {
        ((SpiceUsersSource) usersSource).stop();
        usersSource.removeListener(usersSourceListener);

        ((SpiceOrgInfoSource) orgInfoSource).stop();
        orgInfoSource.removeListener(orgInfoSourceListener);

        super.onStop();
    }

    private void setUpParallaxEffect() {
        scrollView.setScrollViewCallbacks(new ObservableScrollViewEx.ObservableScrollViewExCallbacks() {
            @Override
            public void onScrollChanged(final int scrollY, final boolean firstScroll, final boolean dragging) {
                // Shifting right by one halves the offset: at scrollY 300 the photo moves down
                // 150, so it appears to scroll at half the speed of the content.
                photo.setTranslationY(scrollY >> 1);
            }

            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent(final ObservableScrollViewEx.ScrollState scrollState) {
            }
        });
    }

    private void displayUserProfile(@NonNull final String userId) {
        // Both hide flags are true when the users list has not arrived or does not contain this
        // id; for example, with orgUserIds null the profile opens with both options hidden.
        startActivity(new Intent(getActivity(), UserProfileActivity.class)
                        .putExtra("FragArgKeys.UserId", userId)
                        .putExtra("FragArgKeys.hideMsgOption", (orgUserIds == null) || !orgUserIds.contains(userId))
                        .putExtra("FragArgKeys.hideDelOption", (orgUserIds == null) || !orgUserIds.contains(userId))
        );
    }

    private void composeEmail(@NonNull final String email) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", email, null));
        // The composer starts only if at least one activity can handle the mailto intent;
        // otherwise the click does nothing.
        if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
        }
    }

    private void onProfileLoaded() {
        // displayProfile runs first because it clears the role rows' click actions; if loadUsers
        // ran first, any callback arriving in between would have its listener wiped.
        displayProfile();
        loadUsers();

        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    private void onProfileFailedToLoad() {
        // Leaves child 1 only if it is showing, so repeated failures do not step back past child
        // 0.
        if (1 == viewSwitcher.getDisplayedChild()) {
            viewSwitcher.showPrevious();
        }

        ProgressUtils.showError(getActivity(),
                (TYPE_NATIONAL_CHAPTER == type) ?
                        R.string.error_msg_load_national_chapter_profile :
                        R.string.error_msg_load_local_chapter_profile
        );
    }

    private void displayProfile() {
        // With no view the method logs and returns without drawing; the profile is kept, and
        // onViewStateRestored draws it when a view exists.
        final View view = getView();
        if (view == null) {
            TokKnoxLog.e(TAG, "How come I cannot obtain the layout from getView() in displayProfile()?");
            return;
        }

        // Each social link follows the same pattern: a non-blank handle gets the normal logo and a
        // click that opens that profile, a blank one gets the disabled logo.
        final String facebook = profile.getFacebook();
        if (StringUtils.isNotBlank(facebook)) {
            final ImageView img = (ImageView) view.findViewById(R.id.facebook);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SocialUtils.displayFacebookProfile(getActivity(), facebook);
                }
            });

            img.setImageResource(R.drawable.logo_facebook_normal_40dp);
        } else {
            ((ImageView) view.findViewById(R.id.facebook))
                    .setImageResource(R.drawable.logo_facebook_disabled_40dp);
        }

        final String twitter = profile.getTwitter();
        if (StringUtils.isNotBlank(twitter)) {
            final ImageView img = (ImageView) view.findViewById(R.id.twitter);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SocialUtils.displayTwitterProfile(getActivity(), twitter);
                }
            });

            img.setImageResource(R.drawable.logo_twitter_normal_40dp);
        } else {
            ((ImageView) view.findViewById(R.id.twitter))
                    .setImageResource(R.drawable.logo_twitter_disabled_40dp);
        }

        final String instagram = profile.getInstagram();
        if (StringUtils.isNotBlank(instagram)) {
            final ImageView img = (ImageView) view.findViewById(R.id.instagram);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SocialUtils.displayInstagramProfile(getActivity(), instagram);
                }
            });

            img.setImageResource(R.drawable.logo_instagram_normal_40dp);
        } else {
            ((ImageView) view.findViewById(R.id.instagram))
                    .setImageResource(R.drawable.logo_instagram_disabled_40dp);
        }

        final String linkedin = profile.getLinkedIn();
        if (StringUtils.isNotBlank(linkedin)) {
            final ImageView img = (ImageView) view.findViewById(R.id.linkedIn);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SocialUtils.displayLinkedInProfile(getActivity(), linkedin);
                }
            });

            img.setImageResource(R.drawable.logo_linkedin_normal_40dp);
        } else {
            ((ImageView) view.findViewById(R.id.linkedIn))
                    .setImageResource(R.drawable.logo_linkedin_disabled_40dp);
        }

        // The separate website view is always hidden; the address, when present, is shown inside
        // websiteContainer instead.
        view.findViewById(R.id.website).setVisibility(View.GONE);
        final String website = profile.getWebsiteUrl();
        if (StringUtils.isNotBlank(website)) {
            // A present URL is shown in the primary color and opens the page on click; a blank one
            // shows the placeholder string and removes any earlier click action.
            final TextView tv = (TextView) websiteContainer.findViewById(android.R.id.text1);
            tv.setText(website);
            tv.setTextIsSelectable(false);
            tv.setTextColor(getResources().getColor(R.color.color_primary));

            websiteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SocialUtils.displayWebpage(getActivity(), website);
                }
            });
        } else {
            final TextView tv = (TextView) websiteContainer.findViewById(android.R.id.text1);
            tv.setText(R.string.fragment_chapter_profile_website);
            tv.setTextIsSelectable(false);
            // 1107296256 is a faint translucent black for missing info, -570425344 a dark one for present info
            tv.setTextColor(1107296256);
            websiteContainer.setOnClickListener(null);
        }

        // Falls back to a placeholder string in the faint color when the chapter name is blank.
        if (StringUtils.isNotBlank(chapterName)) {
            final TextView tv = (TextView) view.findViewById(R.id.chapterName);
            tv.setText(chapterName);
            tv.setTextColor(getResources().getColor(R.color.color_primary));
        } else {
            final TextView tv = (TextView) view.findViewById(R.id.chapterName);
            tv.setText(R.string.fragment_personal_profile_chapter);
            tv.setTextColor(1107296256);
        }

        // National chapters have no school, so the view is hidden; a local chapter shows the
        // school name or a placeholder.
        if (TYPE_NATIONAL_CHAPTER == type) {
            view.findViewById(R.id.schoolName).setVisibility(View.GONE);
        } else {
            final String school = profile.getSchoolName();
            if (StringUtils.isNotBlank(school)) {
                final TextView tv = (TextView) view.findViewById(R.id.schoolName);
                tv.setText(school);
                tv.setTextColor(getResources().getColor(R.color.color_primary));
            } else {
                final TextView tv = (TextView) view.findViewById(R.id.schoolName);
                tv.setText(R.string.fragment_personal_profile_school);
                tv.setTextColor(1107296256);
            }
        }

        final View districtContainer = view.findViewById(R.id.districtContainer);
        if (TYPE_NATIONAL_CHAPTER == type) {
            districtContainer.setVisibility(View.GONE);
        } else {
            final String district = profile.getDistrict();
            if (StringUtils.isNotBlank(district)) {
                final TextView tv = (TextView) districtContainer.findViewById(android.R.id.text1);
                // Joins the district label string, one space and the value; with no district only
                // the label is shown, in the faint color.
                tv.setText(getString(R.string.fragment_chapter_profile_district) + ' ' + district);
                tv.setTextColor(-570425344);
            } else {
                final TextView tv = (TextView) districtContainer.findViewById(android.R.id.text1);
                tv.setText(R.string.fragment_chapter_profile_district);
                tv.setTextColor(1107296256);
            }
        }

        final View addressContainer = view.findViewById(R.id.addressContainer);
        // Builds the address in postal order, skipping blank parts. Example: address1 "A1",
        // address2 blank, city "C", state "S", zip "Z" gives "A1\nC, S Z".
        final StringBuilder sb      = new StringBuilder();
        if (StringUtils.isNotBlank(address1)) {
            sb.append(address1).append('\n');
        }

        if (StringUtils.isNotBlank(address2)) {
            sb.append(address2).append('\n');
        }

        if (StringUtils.isNotBlank(city)) {
            sb.append(city).append(", ");
        }

        if (StringUtils.isNotBlank(state)) {
            sb.append(state).append(" ");
        }

        if (StringUtils.isNotBlank(zip)) {
            sb.append(zip);
        }

        // Trims a trailing separator left when later parts are blank. Example: only address1 "A1"
        // gives "A1\n", and the newline is removed; address1 "A1" and city "C" give "A1\nC, ", and
        // the final comma and space are removed.
        if (sb.length() > 0) {
            if ('\n' == sb.charAt(sb.length() - 1)) {
                sb.delete(sb.length() - 1, sb.length());
            } else if (',' == sb.charAt(sb.length() - 2) && ' ' == sb.charAt(sb.length() - 1)) {
                sb.delete(sb.length() - 2, sb.length());
            }

            final String address = sb.toString();
            final TextView tv    = (TextView) addressContainer.findViewById(android.R.id.text1);
            tv.setText(address);
            tv.setTextColor(-570425344);
            tv.setTextIsSelectable(false);
            ((ImageView) addressContainer.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_place_primary_24dp);
            // A click opens a map search with exactly the text shown.
            addressContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    MapUtils.displayMap(getActivity(), address);
                }
            });
        } else {
            // With no address parts, the placeholder is shown, the icon is made transparent and
            // the click action removed, so no map opens.
            final TextView tv = (TextView) addressContainer.findViewById(android.R.id.text1);
            tv.setText(R.string.fragment_account_contact_address);
            tv.setTextColor(1107296256);
            ((ImageView) addressContainer.findViewById(android.R.id.icon1)).setImageResource(android.R.color.transparent);
            addressContainer.setOnClickListener(null);
        }

        final View phoneContainer = view.findViewById(R.id.phoneContainer);
        final String phone        = profile.getPhoneNumber();
        // The number is formatted for display only; the call and SMS actions use the raw stored
        // string.
        if (StringUtils.isNotBlank(phone)) {
            TextView tv = (TextView) phoneContainer.findViewById(android.R.id.text1);
            tv.setText(PhoneNumberUtils.format(phone, null));
            tv.setTextColor(-570425344);
            tv.setTextIsSelectable(false);

            ((ImageView) phoneContainer.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_phone_primary_24dp);
            phoneContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PhoneUtils.makePhoneCall(getActivity(), phone);
                }
            });

            final ImageView sms = (ImageView) phoneContainer.findViewById(android.R.id.icon2);
            sms.setImageResource(R.drawable.ic_sms_grey600_24dp);
            sms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PhoneUtils.sendSms(getActivity(), phone);
                }
            });
        } else {
            TextView tv = (TextView) phoneContainer.findViewById(android.R.id.text1);
            tv.setText(R.string.fragment_chapter_profile_phone);
            tv.setTextColor(1107296256);
            tv.setTextIsSelectable(false);

            ((ImageView) phoneContainer.findViewById(android.R.id.icon1)).setImageResource(android.R.color.transparent);
            phoneContainer.setOnClickListener(null);

            final ImageView sms = (ImageView) phoneContainer.findViewById(android.R.id.icon2);
            sms.setImageResource(android.R.color.transparent);
            sms.setOnClickListener(null);
        }

        final View descContainer = view.findViewById(R.id.descriptionContainer);
        final String desc        = profile.getDescription();
        // The description block appears only when there is text, and is hidden rather than given a
        // placeholder.
        if (StringUtils.isNotBlank(desc)) {
            descContainer.setVisibility(View.VISIBLE);
            ((TextView) descContainer.findViewById(android.R.id.text1)).setText(desc);
        } else {
            descContainer.setVisibility(View.GONE);
        }

        // Each of the four role rows follows this pattern for a local chapter: set the role label,
        // hide the newcomer and selection indicators, then show the name or, failing that, the
        // email.
        if (TYPE_NATIONAL_CHAPTER == type) {
            presidentContainer.setVisibility(View.GONE);
        } else {
            ((TextView) presidentContainer.findViewById(R.id.description)).setText(R.string.title_president);
            presidentContainer.findViewById(R.id.newcomerStatus).setVisibility(View.GONE);
            presidentContainer.findViewById(R.id.selectionIndicator).setVisibility(View.GONE);
            final String presidentName  = profile.getPresidentName();
            final String presidentEmail = profile.getPresidentEmail();
            // When both name and email are blank, the placeholder and default avatar are shown;
            // loadUsers skips the blank email, so this row never gets a callback.
            if (StringUtils.isBlank(presidentName) && StringUtils.isBlank(presidentEmail)) {
                TextView tv = (TextView) presidentContainer.findViewById(R.id.name);
                tv.setText(R.string.general_info_missing);
                tv.setTextColor(1107296256);
                ((ImageView) presidentContainer.findViewById(R.id.avatar)).setImageResource(R.drawable.default_user_avatar_small);
                presidentContainer.setOnClickListener(null);
            } else {
                TextView tv = (TextView) presidentContainer.findViewById(R.id.name);
                tv.setText(StringUtils.isNotBlank(presidentName) ? presidentName : presidentEmail);
                tv.setTextColor(-570425344);
                // The click action is cleared here and set again by onUserLoaded or
                // onUserNotFoundByEmail once the email lookup returns; the avatar is left for that
                // callback too.
                presidentContainer.setOnClickListener(null);
            }
        }

        if (TYPE_NATIONAL_CHAPTER == type) {
            vpContainer.setVisibility(View.GONE);
        } else {
            ((TextView) vpContainer.findViewById(R.id.description)).setText(R.string.title_vice_president);
            vpContainer.findViewById(R.id.newcomerStatus).setVisibility(View.GONE);
            vpContainer.findViewById(R.id.selectionIndicator).setVisibility(View.GONE);
            final String vpName  = profile.getVicePresidentName();
            final String vpEmail = profile.getVicePresidentEmail();
            if (StringUtils.isBlank(vpName) && StringUtils.isBlank(vpEmail)) {
                TextView tv = (TextView) vpContainer.findViewById(R.id.name);
                tv.setText(R.string.general_info_missing);
                tv.setTextColor(1107296256);
                ((ImageView) vpContainer.findViewById(R.id.avatar)).setImageResource(R.drawable.default_user_avatar_small);
                vpContainer.setOnClickListener(null);
            } else {
                TextView tv = (TextView) vpContainer.findViewById(R.id.name);
                tv.setText(StringUtils.isNotBlank(vpName) ? vpName : vpEmail);
                tv.setTextColor(-570425344);
                vpContainer.setOnClickListener(null);
            }
        }

        if (TYPE_NATIONAL_CHAPTER == type) {
            secContainer.setVisibility(View.GONE);
        } else {
            ((TextView) secContainer.findViewById(R.id.description)).setText(R.string.title_corresponding_secretary);
            secContainer.findViewById(R.id.newcomerStatus).setVisibility(View.GONE);
            secContainer.findViewById(R.id.selectionIndicator).setVisibility(View.GONE);
            final String secName  = profile.getCorrespondingSecretaryName();
            final String secEmail = profile.getCorrespondingSecretaryEmail();
            if (StringUtils.isBlank(secName) && StringUtils.isBlank(secEmail)) {
                TextView tv = (TextView) secContainer.findViewById(R.id.name);
                tv.setText(R.string.general_info_missing);
                tv.setTextColor(1107296256);
                ((ImageView) secContainer.findViewById(R.id.avatar)).setImageResource(R.drawable.default_user_avatar_small);
                secContainer.setOnClickListener(null);
            } else {
                TextView tv = (TextView) secContainer.findViewById(R.id.name);
                tv.setText(StringUtils.isNotBlank(secName) ? secName : secEmail);
                tv.setTextColor(-570425344);
                secContainer.setOnClickListener(null);
            }
        }

        if (TYPE_NATIONAL_CHAPTER == type) {
            advisorContainer.setVisibility(View.GONE);
        } else {
            ((TextView) advisorContainer.findViewById(R.id.description)).setText(R.string.title_chapter_advisor);
            advisorContainer.findViewById(R.id.newcomerStatus).setVisibility(View.GONE);
            advisorContainer.findViewById(R.id.selectionIndicator).setVisibility(View.GONE);
            final String advisorName  = profile.getAdvisorName();
            final String advisorEmail = profile.getAdvisorEmail();
            if (StringUtils.isBlank(advisorName) && StringUtils.isBlank(advisorEmail)) {
                TextView tv = (TextView) advisorContainer.findViewById(R.id.name);
                tv.setText(R.string.general_info_missing);
                tv.setTextColor(1107296256);
                ((ImageView) advisorContainer.findViewById(R.id.avatar)).setImageResource(R.drawable.default_user_avatar_small);
                advisorContainer.setOnClickListener(null);
            } else {
                TextView tv = (TextView) advisorContainer.findViewById(R.id.name);
                tv.setText(StringUtils.isNotBlank(advisorName) ? advisorName : advisorEmail);
                tv.setTextColor(-570425344);
                advisorContainer.setOnClickListener(null);
            }
        }

        final List<Organization.OfficerInfo> officers = profile.getOfficers();
        // For an empty officer list the container is hidden, and for a national chapter so is the
        // contact label above it.
        if (officers.isEmpty()) {
            if (TYPE_NATIONAL_CHAPTER == type) {
                contactUsLabel.setVisibility(View.GONE);
            }

            officersContainer.setVisibility(View.GONE);
        } else {
            if (TYPE_NATIONAL_CHAPTER == type) {
                contactUsLabel.setVisibility(View.VISIBLE);
            }

            officersContainer.setVisibility(View.VISIBLE);
            // Old rows are removed before rebuilding, so redrawing the same profile does not
            // duplicate officers.
            officersContainer.removeAllViews();

            final LayoutInflater inflater = getLayoutInflater(null);
            for (final Organization.OfficerInfo officer : officers) {
                final View v = createOfficerLayout(inflater, officersContainer, officer);
                // The tag is what the user callbacks compare by email, so it must be set on every
                // row.
                v.setTag(officer);
                officersContainer.addView(v);
            }
        }

        // The tag records the file already shown, so an unchanged photo is not reloaded on every
        // redraw.
        final String photoFileName = profile.getPhotoFileName();
        final String tag           = (String) photo.getTag();

        if (StringUtils.isBlank(photoFileName)) {
            // With no photo, the default image is set only when a loaded photo is showing (tag
            // set) or nothing is showing; otherwise the current image is kept.
            if ((tag != null) || (photo.getDrawable() == null)) {
                photo.setImageResource(R.drawable.default_chapter_photo);
            }

            photo.setTag(null);
        } else if (!StringUtils.equals(tag, photoFileName)) {
            // The tag is cleared before the load starts, so a load that never completes leaves it
            // null and the next redraw tries again.
            photo.setTag(null);

            ThumbnailUtils.loadPreview(getActivity(), photoFileName, photo,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                            // The file name is recorded only after the preview has finished
                            // loading.
                            photo.setTag(photoFileName);
                        }
                    }
            );
        }
    }

    private void loadUsers() {
        // Role emails are looked up only for a local chapter, whose role rows are shown; officer
        // emails are looked up for both types. Blank emails are skipped, and each request passes
        // true, with cache misses retried by onUserNotFoundInCacheByEmail.
        if (TYPE_NATIONAL_CHAPTER != type) {
            String email = profile.getPresidentEmail();
            if (StringUtils.isNotBlank(email)) {
                usersSource.loadByEmail(email, true);
            }

            email = profile.getVicePresidentEmail();
            if (StringUtils.isNotBlank(email)) {
                usersSource.loadByEmail(email, true);
            }

            email = profile.getCorrespondingSecretaryEmail();
            if (StringUtils.isNotBlank(email)) {
                usersSource.loadByEmail(email, true);
            }

            email = profile.getAdvisorEmail();
            if (StringUtils.isNotBlank(email)) {
                usersSource.loadByEmail(email, true);
            }
        }

        // An email listed twice is requested twice; each answer updates every matching row.
        for (final Organization.OfficerInfo officer : profile.getOfficers()) {
            if (StringUtils.isNotBlank(officer.email)) {
                usersSource.loadByEmail(officer.email, true);
            }
        }
    }

    /**
     * Inflates one officer row without attaching it, so the caller can tag it and add it to the
     * container.
     */
    private View createOfficerLayout(final LayoutInflater inflater, final ViewGroup parent, final Organization.OfficerInfo officer) {
        final View layout =
                inflater.inflate(R.layout.fragment_chapter_profile_officer_entry, parent, false);
        // A blank name or title hides its text view; a later member lookup can still make the name
        // visible with the member's own name.
        if (StringUtils.isNotBlank(officer.name)) {
            ((TextView) layout.findViewById(android.R.id.text1)).setText(officer.name);
        } else {
            layout.findViewById(android.R.id.text1).setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(officer.title)) {
            ((TextView) layout.findViewById(android.R.id.text2)).setText(officer.title);
        } else {
            layout.findViewById(android.R.id.text2).setVisibility(View.GONE);
        }

        final String phone = officer.phone;
        // The phone icon gets an image and a call action only when a phone is present; otherwise
        // icon2 keeps whatever the row layout defines.
        if (StringUtils.isNotBlank(phone)) {
            final ImageView v = (ImageView) layout.findViewById(android.R.id.icon2);
            v.setImageResource(R.drawable.ic_phone_grey_24dp);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PhoneUtils.makePhoneCall(getActivity(), phone);
                }
            });
        }

        // A blank email is never looked up, so the default avatar is set now; otherwise the avatar
        // is left for the lookup callbacks to fill.
        if (StringUtils.isBlank(officer.email)) {
            ((ImageView) layout.findViewById(android.R.id.icon1)).setImageResource(R.drawable.default_user_avatar_small);
        }

        return layout;
    }

}

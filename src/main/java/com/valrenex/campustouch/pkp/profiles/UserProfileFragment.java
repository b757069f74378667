/*
 * Shows one user's profile: avatar, full name and grouped rows of personal, contact, chapter,
 * company and social details inside a two-child ViewSwitcher. onViewCreated binds every row view
 * and starts the avatar load. When the base fragment reports the user loaded, displayUserInfo asks
 * UserProfilePrivacyPolicy which fields may be shown, runs the five display methods in turn, then
 * flips the switcher to its second child. Each display method sets every row it owns to VISIBLE or
 * GONE and gives the group icon only to the first shown row, so a reload with fewer fields leaves
 * no stale rows. A host activity that implements OnLayoutCompletedListener is told once the avatar
 * has a real size, and can then reach the avatar and scroll views through the getters.
 */
package com.valrenex.campustouch.pkp.profiles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valrenex.campustouch.pkp.R;
import com.valrenex.campustouch.pkp.users.model.MembershipStatus;
import com.valrenex.campustouch.pkp.users.model.MembershipType;
import com.valrenex.gps.contacts.BaseUserInfoFragment;
import com.valrenex.tokknox.utils.MapUtils;
import com.valrenex.tokknox.utils.PhoneNumberUtils;
import com.valrenex.tokknox.utils.PhoneUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.widget.ObservableScrollViewEx;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * The user, userId and hideMessageOption fields used below belong to BaseUserInfoFragment. The
 * display methods read user without a null check, so they must run only after a user has been
 * loaded, which onUserLoaded guarantees.
 */
public class UserProfileFragment extends BaseUserInfoFragment {
    private static final String TAG = "UserProfileFragment";

    /**
     * The host activity implements this to learn when the profile views have been measured;
     * onAttach detects it by type check, and the callback receives the fragment together with its
     * root view.
     */
    public static interface OnLayoutCompletedListener {
        void onLayoutCompleted(@NonNull UserProfileFragment frag, @NonNull View layoutRoot);
    }

    /**
     * The user id and both hide flags are packed by the base class into the arguments Bundle,
     * which the framework keeps across fragment recreation, unlike constructor parameters.
     */
    public static UserProfileFragment newInstance(@NonNull String userId, boolean hideMessageOption, boolean hideDeleteOption) {
        Bundle args = new Bundle();
        addFragmentArguments(args, userId, hideMessageOption, hideDeleteOption);
        UserProfileFragment frag = new UserProfileFragment();
        frag.setArguments(args);

        return frag;
    }

    /**
     * Floating button that opens a chat; its visibility is decided in onPrepareOptionsMenu rather
     * than here, because that depends on the loaded user.
     */
    private FloatingActionButton messageButton;

    private ObservableScrollViewEx scrollView;
    private View scrollViewContent;

    /**
     * Each row container below holds text1 (value), text2 (label) and icon1 (group icon); the
     * display methods fill these by id.
     */
    private ImageView avatar;
    private TextView fullName;
    private ViewGroup nicknameContainer;
    private View nicknameDivider;
    private ViewGroup titleContainer;

    private ViewGroup aboutMeContainer;

    private ViewGroup mobilePhoneContainer;
    private ViewGroup homePhoneContainer;
    private ViewGroup officePhoneContainer;
    private ViewGroup addressContainer;
    private ViewGroup emailContainer;
    private ViewGroup altEmailContainer;

    private ViewGroup chapterContainer;
    private ViewGroup schoolContainer;
    private ViewGroup rollNumberContainer;
    private ViewGroup initiationContainer;
    private ViewGroup membershipContainer;
    private View chapterDivider;
    private ViewGroup officeHeldContainer;

    private ViewGroup companyContainer;
    private ViewGroup companyPositionContainer;
    private View companyDivider;

    private ViewGroup socialContainer;
    private View socialLabel;
    private View facebookShortcut;
    private View twitterShortcut;
    private View instagramShortcut;
    private View linkedInShortcut;

    /**
     * Child 0 is shown until the user is displayed; child 1 holds the filled profile. Both switch
     * directions are guarded by the displayed index.
     */
    private ViewSwitcher viewSwitcher;

    /**
     * Non-null only while attached to an activity that implements the interface; onViewCreated
     * reads it to decide whether to watch the avatar layout.
     */
    private OnLayoutCompletedListener onLayoutCompletedListener;

    /**
     * onAttach runs before onCreateView and onViewCreated, so the listener is already known when
     * the avatar layout watcher is registered.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnLayoutCompletedListener) {
            onLayoutCompletedListener = (OnLayoutCompletedListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (null != onLayoutCompletedListener) {
            onLayoutCompletedListener = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);

        messageButton = (FloatingActionButton) view.findViewById(R.id.fab);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChatActivity();
            }
        });

        avatar = (ImageView) view.findViewById(R.id.avatar);

        // The layout watcher is installed only when a host listener exists, so hosts that do not
        // implement the interface pay no per-layout cost.
        if (null != onLayoutCompletedListener) {
            avatar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Global layout fires on every layout pass; waiting for a positive width and
                    // height ensures the host is told only once the avatar has actually been
                    // measured.
                    if (avatar.getHeight() > 0 && avatar.getWidth() > 0) {
                        // removeOnGlobalLayoutListener exists only from Jelly Bean; older
                        // platforms need the deprecated name. Removing the listener makes the
                        // callback fire a single time.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            avatar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            avatar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        onLayoutCompletedListener.onLayoutCompleted(UserProfileFragment.this, view);
                    }
                }
            });
        }

        // The avatar loads asynchronously; the listener decides whether the avatar becomes
        // tappable, based on whether loading succeeded.
        ThumbnailUtils.loadUserAvatar(
                getActivity(),
                userId,
                avatar,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        avatar.setOnClickListener(null);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                        File f = ThumbnailUtils.getCachedUserAvatar(getActivity(), userId);
                        if (null != f) {
                            startActivity(
                                    new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "image/*")
                            );
                        }
                    }
                        });
                    }
                }
        );
        fullName = (TextView) view.findViewById(R.id.fullName);

        nicknameContainer = (ViewGroup) view.findViewById(R.id.nicknameContainer);
        nicknameDivider = view.findViewById(R.id.nicknameDivider);
        titleContainer = (ViewGroup) view.findViewById(R.id.titleContainer);

        mobilePhoneContainer = (ViewGroup) view.findViewById(R.id.mobilePhoneContainer);
        homePhoneContainer = (ViewGroup) view.findViewById(R.id.homePhoneContainer);
        officePhoneContainer = (ViewGroup) view.findViewById(R.id.workPhoneContainer);
        addressContainer = (ViewGroup) view.findViewById(R.id.addressContainer);
        emailContainer = (ViewGroup) view.findViewById(R.id.emailContainer);
        altEmailContainer = (ViewGroup) view.findViewById(R.id.altEmailContainer);

        chapterContainer = (ViewGroup) view.findViewById(R.id.chapterContainer);
        schoolContainer = (ViewGroup) view.findViewById(R.id.schoolContainer);
        rollNumberContainer = (ViewGroup) view.findViewById(R.id.rollNumberContainer);
        initiationContainer = (ViewGroup) view.findViewById(R.id.initiationContainer);
        membershipContainer = (ViewGroup) view.findViewById(R.id.membershipContainer);
        officeHeldContainer = (ViewGroup) view.findViewById(R.id.officeHeldContainer);
        chapterDivider = view.findViewById(R.id.chapterDivider);

        companyContainer = (ViewGroup) view.findViewById(R.id.companyContainer);
        companyPositionContainer = (ViewGroup) view.findViewById(R.id.companyPositionContainer);
        companyDivider = view.findViewById(R.id.companyDivider);


        aboutMeContainer = (ViewGroup) view.findViewById(R.id.aboutMeContainer);

        socialContainer = (ViewGroup) view.findViewById(R.id.socialContainer);

        // hide website info
        socialContainer.findViewById(R.id.website).setVisibility(View.GONE);

        // The "follow me" label sits outside socialContainer, so displaySocialInfo toggles it
        // separately.
        socialLabel = view.findViewById(R.id.followMeLabel);
        facebookShortcut = socialContainer.findViewById(R.id.facebook);
        twitterShortcut = socialContainer.findViewById(R.id.twitter);
        instagramShortcut = socialContainer.findViewById(R.id.instagram);
        linkedInShortcut = socialContainer.findViewById(R.id.linkedIn);

        // The scroll view and its content are exposed through getters for the host.
        scrollView = (ObservableScrollViewEx) view.findViewById(R.id.scrollView);
        scrollViewContent = view.findViewById(R.id.scrollViewContent);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (null != messageButton) {
            if (null == user || hideMessageOption || !user.isRegistered()) {
                messageButton.setVisibility(View.INVISIBLE);
            } else {
                messageButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onUserLoaded() {
        super.onUserLoaded();

        displayUserInfo();
    }

    @Override
    protected void onUserNotFound() {
        super.onUserNotFound();

        if (1 == viewSwitcher.getDisplayedChild()) {
            viewSwitcher.showPrevious();
        }
    }

    /**
     * The layout check guards against calls before onViewCreated or after the view is destroyed,
     * when the row fields would point at missing views. The log records that case and the method
     * returns without touching the UI.
     */
    protected void displayUserInfo() {
        final View layout = getView();
        if (null == layout) {
            TokKnoxLog.e(TAG, "Cannot obtain fragment layout when displaying user info!");
            return;
        }

        // One policy object is built per display and shared by all sections; fields read through
        // it may come back blank, which hides the row just like a missing value.
        final UserProfilePrivacyPolicy policy = UserProfilePrivacyPolicy.forUser(getActivity(), user);

        displayBasicInfo(policy);

        displayContactInfo(policy);
        displayChapterInfo(policy);
        displayCompanyInfo(policy);
        displaySocialInfo(policy);

        // Same wrap-around guard as onUserNotFound: a reload while child 1 is already shown must
        // not flip back to child 0.
        if (0 == viewSwitcher.getDisplayedChild()) {
            viewSwitcher.showNext();
        }
    }

    private void displayBasicInfo(@NonNull UserProfilePrivacyPolicy policy) {
        // The middle name is read straight from user extras, not through the policy. A blank
        // middle name gives "First Last"; otherwise "First Middle Last".
        String s = user.getStringExtras("middleName");
        if (StringUtils.isNotBlank(s)) {
            fullName.setText(String.format("%s %s %s", user.getFirstName(), s, user.getLastName()));
        } else {
            fullName.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));
        }

        // firstInfo tracks the first visible row in this group; only that row gets the person icon
        // at the end.
        ViewGroup firstInfo = null;
        final String nickname;
        // The nickname row is the first candidate; when it shows, it becomes firstInfo and its
        // icon is set at the end.
        if (StringUtils.isNotBlank(nickname = user.getDisplayName())) {
            ((TextView) nicknameContainer.findViewById(android.R.id.text1)).setText(nickname);
            ((TextView) nicknameContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_account_nickname);
            nicknameContainer.setVisibility(View.VISIBLE);
            firstInfo = nicknameContainer;
        } else {
            nicknameContainer.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(s = policy.getStringField(user, "note"))) {
            TextView tv = (TextView) aboutMeContainer.findViewById(android.R.id.text1);
            tv.setTextIsSelectable(false);
            // Web URLs in the note become clickable links, while text selection is turned off.
            tv.setAutoLinkMask(Linkify.WEB_URLS);
            tv.setText(s);
            ((TextView) aboutMeContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_account_about_me);
            aboutMeContainer.setVisibility(View.VISIBLE);
            // The note row takes the group icon only when the nickname is hidden; otherwise its
            // icon is cleared so rows stay aligned without a repeated icon.
            if (null == firstInfo) {
                firstInfo = aboutMeContainer;
            } else {
                ((ImageView) aboutMeContainer.findViewById(android.R.id.icon1)).setImageResource(android.R.color.transparent);
            }
        } else {
            aboutMeContainer.setVisibility(View.GONE);
        }

        // The divider after this group shows only when at least one of nickname or note is
        // visible.
        if (null != firstInfo) {
            ((ImageView) firstInfo.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_person_primary_24dp);
            nicknameDivider.setVisibility(View.VISIBLE);
        } else {
            nicknameDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Fills mobile, home and office phone rows, then address, email and alternate email.
     * firstInGroup makes the first visible phone row carry the phone icon; with only home and
     * office set, home gets the icon and office a transparent one.
     */
    private void displayContactInfo(@NonNull UserProfilePrivacyPolicy policy) {
        boolean firstInGroup = true;
        String s;
        // Mobile is checked first, so when present it always carries the phone icon.
        if (StringUtils.isNotBlank(s = policy.getStringField(user, "phoneNumber"))) {
            fillInPhoneEntry(mobilePhoneContainer, s, R.string.fragment_account_contact_mobile, true);
            mobilePhoneContainer.setVisibility(View.VISIBLE);
            firstInGroup = false;
        } else {
            mobilePhoneContainer.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(s = policy.getStringField(user, "homePhoneNumber"))) {
            if (firstInGroup) {
                fillInPhoneEntry(homePhoneContainer, s, R.string.fragment_account_contact_home, true);
                firstInGroup = false;
            } else {
                fillInPhoneEntry(homePhoneContainer, s, R.string.fragment_account_contact_home, false);
            }
            homePhoneContainer.setVisibility(View.VISIBLE);
        } else {
            homePhoneContainer.setVisibility(View.GONE);
        }

        // Office is the last phone row, so firstInGroup need not be updated after it.
        if (StringUtils.isNotBlank(s = policy.getStringField(user, "workPhoneNumber"))) {
            if (firstInGroup) {
                fillInPhoneEntry(officePhoneContainer, s, R.string.fragment_account_contact_office, true);
            } else {
                fillInPhoneEntry(officePhoneContainer, s, R.string.fragment_account_contact_office, false);
            }
            officePhoneContainer.setVisibility(View.VISIBLE);
        } else {
            officePhoneContainer.setVisibility(View.GONE);
        }

        // The address is stored as four parts joined by "=//="; a value that is only the
        // separators, four empty parts, would print nothing, so the row is hidden.
        if (StringUtils.isNotBlank(s = policy.getStringField(user, "address")) && !StringUtils.equals(s, "=//==//==//=")) {
            // Limit 4 keeps trailing empty parts and leaves any further separators inside the
            // fourth part. For example "A=//=B=//=C=//=D" gives [A, B, C, D].
            final String addrParts[] = s.split("=//=", 4);
            StringBuilder sb = new StringBuilder();

            // Parts 0 and 1 end with a comma and line break, part 2 with a space and part 3 with
            // nothing. [A, B, C, D] gives "A,\nB,\nC D", and [A, "", C, ""] gives "A,\nC ". Blank
            // parts are skipped.
            if (StringUtils.isNotBlank(addrParts[0]))
                sb.append(addrParts[0]).append(",\n");

            if (addrParts.length > 1 && StringUtils.isNotBlank(addrParts[1]))
                sb.append(addrParts[1]).append(",\n");

            if (addrParts.length > 2 && StringUtils.isNotBlank(addrParts[2]))
                sb.append(addrParts[2]).append(' ');

            if (addrParts.length > 3 && StringUtils.isNotBlank(addrParts[3]))
                sb.append(addrParts[3]);

            TextView tv = (TextView) addressContainer.findViewById(android.R.id.text1);
            tv.setText(sb.toString());
            // The row is tapped to open the map, so the text is made non-selectable, keeping the
            // click on the container.
            tv.setTextIsSelectable(false);

            ((TextView) addressContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_account_contact_address);
            ((ImageView) addressContainer.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_home_primary_24dp);
            addressContainer.setVisibility(View.VISIBLE);

            // The map query is the same text on one line, so "A,\nB,\nC D" becomes "A, B, C D".
            final String mapAddr = sb.toString().replace('\n', ' ');
            addressContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapUtils.displayMap(UserProfileFragment.this.getActivity(), mapAddr);
                }
            });
        } else {
            addressContainer.setVisibility(View.GONE);
        }

        // The address is final because the click handler captures it; the handler is replaced on
        // each display, so it always targets the current value.
        final String emailAddr = policy.getStringField(user, "email");
        if (StringUtils.isNotBlank(emailAddr)) {
            ((TextView) emailContainer.findViewById(android.R.id.text1)).setText(emailAddr);
            ((TextView) emailContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_account_contact_email);
            ((ImageView) emailContainer.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_mail_primary_24dp);

            emailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    composeEmail(emailAddr);
                }
            });
            emailContainer.setVisibility(View.VISIBLE);

        } else {
            emailContainer.setVisibility(View.GONE);
        }

        final String altEmailAddr = policy.getStringField(user, "email2");
        if (StringUtils.isNotBlank(altEmailAddr)) {
            ((TextView) altEmailContainer.findViewById(android.R.id.text1)).setText(altEmailAddr);
            ((TextView) altEmailContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_personal_profile_alternate_email);
            ((ImageView) altEmailContainer.findViewById(android.R.id.icon1)).setImageResource(View.VISIBLE == emailContainer.getVisibility() ? android.R.color.transparent : R.drawable.ic_mail_primary_24dp);

            altEmailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    composeEmail(altEmailAddr);
                }
            });
            altEmailContainer.setVisibility(View.VISIBLE);
        } else {
            altEmailContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Decides the company rows from the four combinations of company and position being blank or
     * not. The divider shows whenever at least one of them is visible.
     */
    private void displayCompanyInfo(@NonNull UserProfilePrivacyPolicy policy) {
        final String company = policy.getStringField(user, "company");
        final String companyPos = policy.getStringField(user, "companyPosition");
        final boolean hasCompany = StringUtils.isNotBlank(company);
        final boolean hasCompanyPos = StringUtils.isNotBlank(companyPos);

        // Both present: company carries the work icon and the position row below it gets a
        // transparent icon.
        if (hasCompany && hasCompanyPos) {
            ((TextView) companyContainer.findViewById(android.R.id.text1)).setText(company);
            ((TextView) companyContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_personal_profile_company);
            ((ImageView) companyContainer.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_work_primary_24dp);
            companyContainer.setVisibility(View.VISIBLE);

            ((TextView) companyPositionContainer.findViewById(android.R.id.text1)).setText(companyPos);
            ((TextView) companyPositionContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_personal_profile_company_position);
            ((ImageView) companyPositionContainer.findViewById(android.R.id.icon1)).setImageResource(android.R.color.transparent);
            companyPositionContainer.setVisibility(View.VISIBLE);

            companyDivider.setVisibility(View.VISIBLE);

        } else if (hasCompany) {
            ((TextView) companyContainer.findViewById(android.R.id.text1)).setText(company);
            ((TextView) companyContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_personal_profile_company);
            ((ImageView) companyContainer.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_work_primary_24dp);
            // Company alone: the position row is hidden but the divider stays, since the company
            // row is visible.
            companyContainer.setVisibility(View.VISIBLE);

            companyPositionContainer.setVisibility(View.GONE);
            companyDivider.setVisibility(View.VISIBLE);

        } else if (hasCompanyPos) {
            ((TextView) companyPositionContainer.findViewById(android.R.id.text1)).setText(companyPos);
            ((TextView) companyPositionContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_personal_profile_company_position);
            ((ImageView) companyPositionContainer.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_work_primary_24dp);
            // Position alone: it moves into the lead spot, so it takes the work icon itself
            // instead of the transparent one used in the first case.
            companyPositionContainer.setVisibility(View.VISIBLE);

            companyContainer.setVisibility(View.GONE);
            companyDivider.setVisibility(View.VISIBLE);

        } else {
            companyContainer.setVisibility(View.GONE);
            companyPositionContainer.setVisibility(View.GONE);
            companyDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the chapter group in this order: chapter, school, title, roll number, initiation
     * year, membership, office held. The first visible row becomes firstInfo and gets the
     * account-balance icon at the end, and later rows get transparent icons.
     */
    private void displayChapterInfo(@NonNull UserProfilePrivacyPolicy policy) {
        String s;
        ViewGroup firstInfo = null;

        // note: currently, no privacy policy impact for this fields
        if (StringUtils.isNotBlank(s = user.getStringExtras("chapter"))) {
            ((TextView) chapterContainer.findViewById(android.R.id.text1)).setText(s);
            ((TextView) chapterContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_personal_profile_chapter);
            chapterContainer.setVisibility(View.VISIBLE);

            // Chapter is the first candidate, so when present it always heads the group.
            firstInfo = chapterContainer;

        } else {
            chapterContainer.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(s = user.getStringExtras("school"))) {
            ((TextView) schoolContainer.findViewById(android.R.id.text1)).setText(s);
            ((TextView) schoolContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_personal_profile_school);
            schoolContainer.setVisibility(View.VISIBLE);

            if (null == firstInfo) {
                firstInfo = schoolContainer;
            } else {
                ((ImageView) schoolContainer.findViewById(android.R.id.icon1)).setImageResource(android.R.color.transparent);
            }
        } else {
            schoolContainer.setVisibility(View.GONE);
        }

        // The title row lives in the basic-info part of the layout but is ordered here within the
        // chapter group for icon purposes.
        if (StringUtils.isNotBlank(s = user.getStringExtras("title"))) {
            ((TextView) titleContainer.findViewById(android.R.id.text1)).setText(s);
            ((TextView) titleContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_account_role_title);
            titleContainer.setVisibility(View.VISIBLE);

            if (null == firstInfo) {
                firstInfo = titleContainer;
            } else {
                ((ImageView) titleContainer.findViewById(android.R.id.icon1)).setImageResource(android.R.color.transparent);
            }
        } else {
            titleContainer.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(s = user.getStringExtras("rollNumber"))) {
            ((TextView) rollNumberContainer.findViewById(android.R.id.text1)).setText(s);
            ((TextView) rollNumberContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_personal_profile_roll_number);
            rollNumberContainer.setVisibility(View.VISIBLE);

            if (null == firstInfo) {
                firstInfo = rollNumberContainer;
            } else {
                ((ImageView) rollNumberContainer.findViewById(android.R.id.icon1)).setImageResource(android.R.color.transparent);
            }
        } else {
            rollNumberContainer.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(s = user.getStringExtras("initiationYear"))) {
            ((TextView) initiationContainer.findViewById(android.R.id.text1)).setText(s);
            ((TextView) initiationContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_personal_profile_initiation);
            initiationContainer.setVisibility(View.VISIBLE);

            if (null == firstInfo) {
                firstInfo = initiationContainer;
            } else {
                ((ImageView) initiationContainer.findViewById(android.R.id.icon1)).setImageResource(android.R.color.transparent);
            }
        } else {
            initiationContainer.setVisibility(View.GONE);
        }

        // we'll always display membership info in the chapter section
        final MembershipType memberType = MembershipType.from(user.getStringExtras("memberType"), MembershipType.OTHERS);
        // Type and status strings from the extras are parsed with OTHERS and ACTIVE passed as
        // fallback arguments, then shown as "type (status)" using their resource strings.
        final MembershipStatus memberStatus = MembershipStatus.from(user.getStringExtras("memberStatus"), MembershipStatus.ACTIVE);
        ((TextView) membershipContainer.findViewById(android.R.id.text1)).setText(
                String.format("%s (%s)", memberType.toResourceString(getActivity()), memberStatus.toResourceString(getActivity()))
        );
        ((TextView) membershipContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_user_profile_membership);
        // The membership row is always filled, so it becomes firstInfo whenever none of the five
        // rows above it is visible.
        if (null == firstInfo) {
            firstInfo = membershipContainer;
        } else {
            ((ImageView) membershipContainer.findViewById(android.R.id.icon1)).setImageResource(android.R.color.transparent);
        }

        // Office held is read through the policy, unlike the other chapter fields, so the policy
        // can blank it and hide the row.
        if (StringUtils.isNotBlank(s = policy.getStringField(user, "officeHeld"))) {
            ((TextView) officeHeldContainer.findViewById(android.R.id.text1)).setText(s);
            ((TextView) officeHeldContainer.findViewById(android.R.id.text2)).setText(R.string.fragment_personal_profile_office_held);
            officeHeldContainer.setVisibility(View.VISIBLE);

            if (null == firstInfo) {
                firstInfo = officeHeldContainer;
            } else {
                ((ImageView) officeHeldContainer.findViewById(android.R.id.icon1)).setImageResource(android.R.color.transparent);
            }
        } else {
            officeHeldContainer.setVisibility(View.GONE);
        }

        // membership info is always shown, so `firstInfo` is set by now
        ((ImageView) firstInfo.findViewById(android.R.id.icon1)).setImageResource(R.drawable.ic_account_balance_primary_24dp);
        // The divider is set visible without a condition, matching the membership row that is
        // always filled.
        chapterDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Each of the four shortcuts shows only with a non-blank handle from the policy, and its click
     * opens that profile. hasSocial records whether any shortcut is visible.
     */
    private void displaySocialInfo(@NonNull UserProfilePrivacyPolicy policy) {
        boolean hasSocial = false;
        final String facebook = policy.getStringField(user, "facebook");
        if (StringUtils.isNotBlank(facebook)) {
            facebookShortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialUtils.displayFacebookProfile(UserProfileFragment.this.getActivity(), facebook);
                }
            });
            facebookShortcut.setVisibility(View.VISIBLE);
            hasSocial = true;
        } else {
            facebookShortcut.setVisibility(View.GONE);
        }
        final String twitter = policy.getStringField(user, "twitter");
        if (StringUtils.isNotBlank(twitter)) {
            twitterShortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialUtils.displayTwitterProfile(UserProfileFragment.this.getActivity(), twitter);
                }
            });
            twitterShortcut.setVisibility(View.VISIBLE);
            hasSocial = true;
        } else {
            twitterShortcut.setVisibility(View.GONE);
        }
        final String instagram = policy.getStringField(user, "instagram");
        if (StringUtils.isNotBlank(instagram)) {
            instagramShortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialUtils.displayInstagramProfile(UserProfileFragment.this.getActivity(), instagram);
                }
            });
            instagramShortcut.setVisibility(View.VISIBLE);
            hasSocial = true;
        } else {
            instagramShortcut.setVisibility(View.GONE);
        }
        final String linkedIn = policy.getStringField(user, "linkedIn");
        if (StringUtils.isNotBlank(linkedIn)) {
            linkedInShortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialUtils.displayLinkedInProfile(UserProfileFragment.this.getActivity(), linkedIn);
                }
            });
            linkedInShortcut.setVisibility(View.VISIBLE);
            hasSocial = true;
        } else {
            linkedInShortcut.setVisibility(View.GONE);
        }

        // The container and its outside label are hidden together when no handle exists, so an
        // empty "follow me" section never shows.
        if (hasSocial) {
            socialContainer.setVisibility(View.VISIBLE);
            socialLabel.setVisibility(View.VISIBLE);
        } else {
            socialContainer.setVisibility(View.GONE);
            socialLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The displayed text is the formatted number, while the call and SMS handlers use the raw
     * number passed in. The label and both handlers are reset on every call, so a reused row never
     * keeps an earlier number.
     */
    private void fillInPhoneEntry(@NonNull View entryLayout, @NonNull final String number, int descResId, boolean showGroupIcon) {
        ((TextView) entryLayout.findViewById(android.R.id.text1)).setText(PhoneNumberUtils.format(number, null));
        ((TextView) entryLayout.findViewById(android.R.id.text2)).setText(descResId);
        // Only the first phone row shows the group icon; the others are cleared, as a reload may
        // have given them the icon before.
        ((ImageView) entryLayout.findViewById(android.R.id.icon1)).setImageResource(showGroupIcon ? R.drawable.ic_phone_primary_24dp : android.R.color.transparent);

        // icon2 is the SMS action; its click listener is separate from the row's, so tapping it
        // sends a message instead of placing a call.
        ImageView icon2 = (ImageView) entryLayout.findViewById(android.R.id.icon2);
        icon2.setImageResource(R.drawable.ic_sms_grey600_24dp);
        icon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneUtils.sendSms(getActivity(), number);
            }
        });

        // Tapping anywhere else on the row places a call to the same raw number.
        entryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneUtils.makePhoneCall(getActivity(), number);
            }
        });
    }

    /**
     * Builds a mailto SENDTO intent for the address and starts it only when at least one activity
     * can handle it; otherwise the tap does nothing, which avoids an ActivityNotFoundException.
     */
    private void composeEmail(@NonNull String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));

        if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            startActivity(intent);
        }
    }

    /**
     * Null until onViewCreated has run; the host can read it once onLayoutCompleted has fired.
     */
    public ImageView getAvatarView() {
        return avatar;
    }

    /**
     * Same lifetime as getAvatarView: set in onViewCreated.
     */
    public ObservableScrollViewEx getScrollView() {
        return scrollView;
    }

    /**
     * The content view inside the scroll view, bound in onViewCreated together with the scroll
     * view.
     */
    public View getScrollViewContent() {
        return scrollViewContent;
    }

}

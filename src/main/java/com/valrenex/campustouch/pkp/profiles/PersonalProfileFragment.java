/*
 * Shows the signed-in user's profile in an editable form and sends the edits, with an optional new
 * avatar, to the server. On start the fragment asks a users source for the current user. A loaded
 * user fills the form, flips the view switcher to the form and makes the Done item visible. An
 * avatar change goes through a source dialog, then the camera or gallery, then a local resize task
 * whose Uri becomes newAvatarUri. Done builds a User from the form and runs an update request
 * carrying that Uri. Both requests use fixed RoboSpice cache keys saved in instance state, so
 * after recreation onStart can reattach to a pending request or read a finished result from the
 * cache.
 */
package com.valrenex.campustouch.pkp.profiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.campustouch.pkp.R;
import com.valrenex.campustouch.pkp.users.model.MembershipStatus;
import com.valrenex.campustouch.pkp.users.model.MembershipType;
import com.valrenex.tokknox.media.robospice.request.ResizePhotoRequest;
import com.valrenex.tokknox.robospice.LocalTaskService;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.ui.AvatarSourceDialog;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.robospice.request.UpdateMyInfoRequest;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class PersonalProfileFragment extends Fragment implements AvatarSourceDialog.SourceSelectionListener {
    private static final String TAG = "PersonalProfileFrag";
    /**
     * Bundle keys for the state restored in onCreate. The resize listener is not saved itself;
     * only its delete flag is, under STATE_KEY_DELETE_PROCESSED_PHOTO.
     */
    private static final String STATE_KEY_NEW_AVATAR_URI = "AcctFrag.newAvatarUri";
    private static final String STATE_KEY_USER_LOADED = "StateKey.UserLoaded";
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";
    private static final String STATE_KEY_PROCESSING_PHOTO_URI = "StateKey.processingPhotoUri";
    private static final String STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY = "StateKey.resizePhotoReqCacheKey";
    private static final String STATE_KEY_DELETE_PROCESSED_PHOTO = "StateKey.delProcessedPhoto";
    /**
     * Request codes for startActivityForResult. Code 2 is only used as the target request code of
     * the avatar source dialog, whose choice arrives through onSourceSelected.
     */
    private static final int ACTIVITY_REQ_TAKE_PHOTO = 0;
    private static final int ACTIVITY_REQ_CHOOSE_PHOTO = 1;
    private static final int ACTIVITY_REQ_CHOOSE_AVATAR_SOURCE = 2;
    /**
     * localTaskMgr runs the photo resize and spiceMgr runs the profile update. Both are started in
     * onStart and told to stop in onStop, so requests and cache reads only work while the fragment
     * is started.
     */
    private SpiceManager localTaskMgr = new SpiceManager(LocalTaskService.class);
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    private UsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    private ViewSwitcher viewSwitcher;
    private ImageView avatar;
    private EditText firstName;
    private EditText middleName;
    private EditText lastName;
    private EditText displayName;
    private EditText mobilePhone;
    private EditText homePhone;
    private EditText officePhone;
    private EditText addressLine1;
    private EditText addressLine2;
    private EditText addressCity;
    private EditText addressZip;
    private EditText email;
    private EditText altEmail;
    private EditText chapter;
    private EditText school;
    private EditText title;
    private EditText initYear;
    private EditText rollNumber;
    private EditText memberType;
    private EditText memberStatus;
    private EditText officeHeld;
    private EditText facebook;
    private EditText twitter;
    private EditText linkedin;
    private EditText instagram;
    private EditText company;
    private EditText companyPosition;
    private EditText notes;
    /**
     * Set to true only by onUserLoaded. It controls the Done item's visibility, which switcher
     * child is shown, and whether onStart loads the user again.
     */
    private boolean userLoaded;
    /**
     * Result of the last successful resize, or null when the avatar is unchanged. It is shown in
     * place of the stored avatar and sent with the next update.
     */
    private Uri newAvatarUri;
    /**
     * File the camera writes to. After that capture's resize finishes, the file is deleted and
     * this field is reset to null.
     */
    private Uri processingPhotoUri;
    /**
     * Non-null from the moment updateInfo starts until the update's result or failure is handled.
     * While it is set, onStart reattaches instead of reloading the user.
     */
    private String spiceReqCacheKey;
    private PendingRequestListener<ApiResponse> spiceReqListener;
    /**
     * Non-null while a resize is pending. While it is set, onEditAvatar ignores new avatar edits.
     */
    private String resizePhotoReqCacheKey;
    private ResizePhotoRequestListener resizePhotoListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            userLoaded = savedInstanceState.getBoolean(STATE_KEY_USER_LOADED);
            newAvatarUri = savedInstanceState.getParcelable(STATE_KEY_NEW_AVATAR_URI);
            processingPhotoUri = savedInstanceState.getParcelable(STATE_KEY_PROCESSING_PHOTO_URI);
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
            resizePhotoReqCacheKey = savedInstanceState.getString(STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY);
            if (resizePhotoReqCacheKey != null) {
                // A new listener is built from the saved delete flag, so a resize started before
                // recreation still deletes the camera file when it completes.
                resizePhotoListener = new ResizePhotoRequestListener(savedInstanceState.getBoolean(STATE_KEY_DELETE_PROCESSED_PHOTO));
            }
        }
        usersSource = new SpiceUsersSource(getActivity());
        // Results of loadUser arrive here. A missing user clears userLoaded so that Done hides and
        // the next onStart tries again.
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUserLoaded(UsersSource source, User user) {
                userLoaded = true;
                displayUserInfo(user);
            }

            @Override
            public void onUserNotFound(UsersSource source, String userId) {
                userLoaded = false;
                displayError();
            }
        };
        spiceReqListener = new PendingRequestListener<ApiResponse>() {

            @Override
            public void onRequestSuccess(ApiResponse result) {
                if (result != null) {
                    // Clearing the key first marks the update as handled, so a later onStart will
                    // not reattach to it.
                    spiceReqCacheKey = null;
                    ProgressUtils.dismissProgressDialog(PersonalProfileFragment.this);
                    if (result.isSucceeded()) {
                        ProgressUtils.showResult(getActivity(), R.string.info_msg_update_account);
                        // The cached copy of the current user is dropped only after a successful
                        // update. A failed update leaves the cache as it was.
                        usersSource.removeUserCache(Session.getCurrent().getUserId());
                    } else {
                        ProgressUtils.showError(getActivity(), R.string.error_msg_update_failure);
                    }
                } else {
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.", spiceReqCacheKey);
                    // A cache entry with no data is routed to onRequestFailure, which clears the
                    // key, dismisses the dialog and shows the error once.
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                spiceReqCacheKey = null;
                ProgressUtils.dismissProgressDialog(PersonalProfileFragment.this);
                if (exception != null) {
                    exception.printStackTrace();
                }
                ProgressUtils.showError(getActivity(), R.string.error_msg_update_failure);
            }

            // The request finished while no listener was attached, so the result is read from the
            // cache instead. ALWAYS_RETURNED takes the cached data whatever its age.
            @Override
            public void onRequestNotFound() {
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written. On restore, absent keys read back as null from
        // getParcelable and getString, and as false from getBoolean.
        outState.putBoolean(STATE_KEY_USER_LOADED, userLoaded);
        if (newAvatarUri != null) {
            outState.putParcelable(STATE_KEY_NEW_AVATAR_URI, newAvatarUri);
        }
        if (processingPhotoUri != null) {
            outState.putParcelable(STATE_KEY_PROCESSING_PHOTO_URI, processingPhotoUri);
        }
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
        if (resizePhotoReqCacheKey != null) {
            outState.putString(STATE_KEY_RESIZE_PHOTO_REQ_CACHE_KEY, resizePhotoReqCacheKey);
        }
        if (resizePhotoListener != null) {
            // The flag is saved only when a listener exists. This matches onCreate, which rebuilds
            // the listener only when a resize key was restored.
            outState.putBoolean(STATE_KEY_DELETE_PROCESSED_PHOTO, resizePhotoListener.isDeleteOnDone());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        // A resized avatar that has not been uploaded yet is shown instead of the stored one, so
        // the preview survives recreation.
        if (newAvatarUri == null) {
            ThumbnailUtils.loadUserAvatar(getActivity(), Session.getCurrent().getUserId(), avatar);
        } else {
            ThumbnailUtils.getImageLoader(getActivity()).displayImage(newAvatarUri.toString(), avatar);
        }
        Toolbar avatarToolbar = (Toolbar) view.findViewById(R.id.avatarToolbar);
        avatarToolbar.inflateMenu(R.menu.menu_avatar_toolbar);
        // Only action_edit is handled. Any other item returns false and is left to other handlers.
        avatarToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (R.id.action_edit == itemId) {
                    onEditAvatar();
                    return true;
                }
                return false;
            }
        });
        firstName = (EditText) view.findViewById(R.id.firstName);
        middleName = (EditText) view.findViewById(R.id.middleName);
        lastName = (EditText) view.findViewById(R.id.lastName);
        displayName = (EditText) view.findViewById(R.id.nickname);
        mobilePhone = (EditText) view.findViewById(R.id.mobilePhone);
        homePhone = (EditText) view.findViewById(R.id.homePhone);
        officePhone = (EditText) view.findViewById(R.id.workPhone);
        addressLine1 = (EditText) view.findViewById(R.id.addressLine1);
        addressLine2 = (EditText) view.findViewById(R.id.addressLine2);
        addressCity = (EditText) view.findViewById(R.id.addressCity);
        addressZip = (EditText) view.findViewById(R.id.addressZip);
        email = (EditText) view.findViewById(R.id.email);
        altEmail = (EditText) view.findViewById(R.id.alternateEmail);
        chapter = (EditText) view.findViewById(R.id.chapter);
        school = (EditText) view.findViewById(R.id.school);
        title = (EditText) view.findViewById(R.id.title);
        rollNumber = (EditText) view.findViewById(R.id.rollNumber);
        initYear = (EditText) view.findViewById(R.id.initiation);
        memberType = (EditText) view.findViewById(R.id.memberType);
        memberStatus = (EditText) view.findViewById(R.id.memberStatus);
        officeHeld = (EditText) view.findViewById(R.id.officeHeld);
        facebook = (EditText) view.findViewById(R.id.facebook);
        twitter = (EditText) view.findViewById(R.id.twitter);
        linkedin = (EditText) view.findViewById(R.id.linkedIn);
        instagram = (EditText) view.findViewById(R.id.instagram);
        company = (EditText) view.findViewById(R.id.company);
        companyPosition = (EditText) view.findViewById(R.id.companyPosition);
        notes = (EditText) view.findViewById(R.id.aboutMe);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Child 0 is the one shown before loading and on error; child 1 is the form. After
        // recreation, a user that was already loaded goes straight to the form.
        if (userLoaded && viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for options menu callbacks so that the Done item from simple_done is added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Done stays hidden until a user is loaded. displayUserInfo and displayError invalidate
        // the menu so that this runs again.
        menu.findItem(R.id.action_done).setVisible(userLoaded);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_done == item.getItemId()) {
            updateInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Listeners are attached before the managers start so that no callback is missed. The branches
     * are ordered: a pending update takes precedence, then an unloaded user triggers a load. A
     * pending resize is reattached in every case.
     */
    @Override
    public void onStart() {
        super.onStart();
        usersSource.addListener(usersSourceListener);
        ((SpiceUsersSource) usersSource).start();
        spiceMgr.start(getActivity());
        localTaskMgr.start(getActivity());
        if (spiceReqCacheKey != null) {
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        } else if (!userLoaded) {
            // Clears any retry snackbar left by an earlier displayError before loading again.
            ProgressUtils.dismissCurrentSnackbar();
            loadUser();
        } else {
            // The user is already loaded and no update is pending, so the form is only made
            // visible.
            if (viewSwitcher.getDisplayedChild() == 0) {
                viewSwitcher.showNext();
            }
        }
        // Independent of the branches above, since a resize and an update can both be pending at
        // once.
        if (resizePhotoReqCacheKey != null) {
            localTaskMgr.addListenerIfPending(Uri.class, resizePhotoReqCacheKey, resizePhotoListener);
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart in reverse order. The users listener is removed last, after its source is
        // stopped.
        localTaskMgr.shouldStop();
        spiceMgr.shouldStop();
        ((SpiceUsersSource) usersSource).stop();
        usersSource.removeListener(usersSourceListener);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQ_TAKE_PHOTO:
                if (Activity.RESULT_OK == resultCode) {
                    // Both sources share the fixed key "ResizePhoto", which onSourceSelected
                    // clears from the cache first. ALWAYS_EXPIRED means the result is never read
                    // back from an earlier cache entry.
                    resizePhotoReqCacheKey = "ResizePhoto";
                    // Photos from the camera are temporary files, so deleteOnDone is true. A
                    // gallery pick, handled below, belongs to its provider and gets false.
                    resizePhotoListener = new ResizePhotoRequestListener(true);
                    localTaskMgr.execute(
                            new ResizePhotoRequest(getActivity(), processingPhotoUri, getResources().getDimensionPixelSize(R.dimen.avatar_large_width)),
                            resizePhotoReqCacheKey,
                            DurationInMillis.ALWAYS_EXPIRED,
                            resizePhotoListener);
                } else {
                    // For a cancelled capture no resize runs, so the planned target Uri is
                    // forgotten.
                    processingPhotoUri = null;
                }
                break;
            case ACTIVITY_REQ_CHOOSE_PHOTO:
                if (Activity.RESULT_OK == resultCode) {
                    resizePhotoReqCacheKey = "ResizePhoto";
                    resizePhotoListener = new ResizePhotoRequestListener(false);
                    localTaskMgr.execute(
                            new ResizePhotoRequest(getActivity(), data.getData(), getResources().getDimensionPixelSize(R.dimen.avatar_large_width)),
                            resizePhotoReqCacheKey,
                            DurationInMillis.ALWAYS_EXPIRED,
                            resizePhotoListener);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSourceSelected(DialogFragment dialog, AvatarSourceDialog.AvatarSource source) {
        switch (source) {
            case CAMERA:
                File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(getActivity());
                // The file is named by the current time in milliseconds, so each capture gets a
                // fresh name inside the temporary directory.
                File tempFile = (tempDir != null) ? new File(tempDir, String.valueOf(System.currentTimeMillis())) : null;
                if (tempFile != null) {
                    // Removing the old "ResizePhoto" entry ensures that a later onRequestNotFound
                    // lookup cannot return the previous photo. The wait is capped at one second,
                    // and a timeout or error is only printed before the flow continues.
                    Future<?> future = localTaskMgr.removeDataFromCache(Uri.class, "ResizePhoto");
                    try {
                        future.get(1, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    processingPhotoUri = Uri.fromFile(tempFile);
                    // EXTRA_OUTPUT makes the camera write the image to processingPhotoUri. That is
                    // why the TAKE_PHOTO result resizes that Uri instead of reading the result
                    // intent.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    .putExtra(MediaStore.EXTRA_OUTPUT, processingPhotoUri),
                            ACTIVITY_REQ_TAKE_PHOTO);
                } else {
                    // Without a temporary directory there is nowhere for the camera to write, so
                    // no capture starts.
                    ProgressUtils.showError(getActivity(), R.string.error_msg_access_temp_dir);
                }
                break;
            case GALLERY:
                Future<?> future = localTaskMgr.removeDataFromCache(Uri.class, "ResizePhoto");
                try {
                    future.get(1, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                startActivityForResult(intent.setType("image/*").setAction(Intent.ACTION_GET_CONTENT),
                        ACTIVITY_REQ_CHOOSE_PHOTO);
                break;
        }
    }

    private void loadUser() {
        // The result comes back through usersSourceListener, as either onUserLoaded or
        // onUserNotFound.
        usersSource.load(Session.getCurrent().getUserId(), false);
    }

    private void displayUserInfo(@NonNull User user) {
        // Fields without a built-in User getter are read from string extras by key. createNewInfo
        // writes to those same keys.
        firstName.setText(user.getFirstName());
        middleName.setText(user.getStringExtras("middleName"));
        lastName.setText(user.getLastName());
        displayName.setText(user.getDisplayName());
        mobilePhone.setText(user.getMobilePhoneNumber());
        homePhone.setText(user.getHomePhoneNumber());
        officePhone.setText(user.getWorkPhoneNumber());
        email.setText(user.getEmail());
        altEmail.setText(user.getStringExtras("email2"));
        chapter.setText(user.getStringExtras("chapter"));
        school.setText(user.getStringExtras("school"));
        title.setText(user.getStringExtras("title"));
        initYear.setText(user.getStringExtras("initiationYear"));
        rollNumber.setText(user.getStringExtras("rollNumber"));
        memberType.setText(MembershipType.from(user.getStringExtras("memberType"), MembershipType.OTHERS)
                .toResourceString(getActivity()));
        memberStatus.setText(MembershipStatus.from(user.getStringExtras("memberStatus"), MembershipStatus.ACTIVE)
                .toResourceString(getActivity()));
        officeHeld.setText(user.getStringExtras("officeHeld"));
        facebook.setText(user.getStringExtras("facebook"));
        twitter.setText(user.getStringExtras("twitter"));
        linkedin.setText(user.getStringExtras("linkedIn"));
        instagram.setText(user.getStringExtras("instagram"));
        company.setText(user.getStringExtras("company"));
        companyPosition.setText(user.getStringExtras("companyPosition"));
        notes.setText(user.getStringExtras("note"));
        // Address is stored as line 1, line 2, city and zip joined by "=//="
        String s = user.getAddress();
        if (StringUtils.isNotBlank(s)) {
            // With a limit of 4, at most four tokens come back and trailing empty ones are kept.
            // For example, "12 Elm St=//==//=Springfield=//=12345" yields "12 Elm St", "",
            // "Springfield", "12345". A later separator would stay inside the zip token, and with
            // fewer tokens the remaining fields keep their text.
            String[] tokens = s.split("=//=", 4);
            if (tokens.length > 0) {
                addressLine1.setText(tokens[0]);
            }
            if (tokens.length > 1) {
                addressLine2.setText(tokens[1]);
            }
            if (tokens.length > 2) {
                addressCity.setText(tokens[2]);
            }
            if (tokens.length > 3) {
                addressZip.setText(tokens[3]);
            }
        }
        // Shows the form only if it is not already on screen, so a repeated load does not toggle
        // back to child 0.
        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
        // Re-runs onPrepareOptionsMenu so Done becomes visible now that userLoaded is true.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void displayError() {
        // Returns to child 0 so the form is hidden while the user is missing.
        if (1 == viewSwitcher.getDisplayedChild()) {
            viewSwitcher.showPrevious();
        }
        // The snackbar's retry action calls loadUser again, and the outcome arrives through the
        // same listener.
        ProgressUtils.showError(getActivity(), R.string.error_msg_user_not_found,
                R.string.action_retry, new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        loadUser();
                    }
                });
        getActivity().supportInvalidateOptionsMenu();
    }

    private void onEditAvatar() {
        // Only one resize runs at a time. A second one would share the fixed "ResizePhoto" key
        // with the one in flight.
        if (resizePhotoReqCacheKey != null) {
            TokKnoxLog.w(TAG, "Resizing photo in progress. Ignored avatar click.");
        } else {
            AvatarSourceDialog dialog = AvatarSourceDialog.newInstance(AvatarSourceDialog.Type.DEFAULT);
            // Setting the target fragment is how the dialog reaches onSourceSelected on this
            // fragment.
            dialog.setTargetFragment(this, ACTIVITY_REQ_CHOOSE_AVATAR_SOURCE);
            dialog.show(getChildFragmentManager(), "AvatarSourceDialog");
        }
    }

    private void updateInfo() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(viewSwitcher.getWindowToken(), 0);
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_account);
        spiceReqCacheKey = "UpdateMyInfo";
        // Clears the previous update response first, so a later onRequestNotFound reads this
        // request's result. The wait is capped at one second, and failures are only printed.
        Future<?> future = spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
        try {
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // newAvatarUri is passed as is: null when no photo was resized, otherwise the resize
        // output.
        spiceMgr.execute(new UpdateMyInfoRequest(getActivity(), createNewInfo(), newAvatarUri),
                spiceReqCacheKey,
                DurationInMillis.ALWAYS_EXPIRED,
                spiceReqListener);
    }

    private User createNewInfo() {
        // A fresh User holding only the fields set here. Chapter, school, initiation year, roll
        // number, member type and member status are shown in the form but are not copied into it.
        User u = new User();
        u.setUserId(Session.getCurrent().getUserId());
        // Every value is trimmed, so a field holding only spaces is sent as an empty string.
        u.setFirstName(firstName.getText().toString().trim());
        u.setLastName(lastName.getText().toString().trim());
        u.setDisplayName(displayName.getText().toString().trim());
        u.setExtras("middleName", middleName.getText().toString().trim());
        u.setMobilePhoneNumber(mobilePhone.getText().toString().trim());
        u.setHomePhoneNumber(homePhone.getText().toString().trim());
        u.setWorkPhoneNumber(officePhone.getText().toString().trim());
        // The address uses the format that displayUserInfo splits. For example, "12 Elm St", "",
        // "", "12345" becomes "12 Elm St=//==//==//=12345" and splits back into the same four
        // values. All-empty fields give "=//==//==//=", which is not blank and restores four empty
        // fields.
        u.setAddress(String.format("%s=//=%s=//=%s=//=%s",
                addressLine1.getText().toString().trim(),
                addressLine2.getText().toString().trim(),
                addressCity.getText().toString().trim(),
                addressZip.getText().toString().trim()));
        u.setExtras("email2", altEmail.getText().toString().trim());
        u.setExtras("title", title.getText().toString().trim());
        u.setExtras("officeHeld", officeHeld.getText().toString().trim());
        u.setExtras("facebook", facebook.getText().toString().trim());
        u.setExtras("twitter", twitter.getText().toString().trim());
        u.setExtras("linkedIn", linkedin.getText().toString().trim());
        u.setExtras("instagram", instagram.getText().toString().trim());
        u.setExtras("company", company.getText().toString().trim());
        u.setExtras("companyPosition", companyPosition.getText().toString().trim());
        u.setExtras("note", notes.getText().toString().trim());
        return u;
    }

    private class ResizePhotoRequestListener implements PendingRequestListener<Uri> {
        /**
         * True when the resized source is the camera's temporary file, which is deleted once the
         * resize succeeds or fails.
         */
        private boolean deleteOnDone;

        public ResizePhotoRequestListener(boolean deleteOnDone) {
            this.deleteOnDone = deleteOnDone;
        }

        public boolean isDeleteOnDone() {
            return deleteOnDone;
        }

        @Override
        public void onRequestFailure(SpiceException exception) {
            // Clearing the key allows a new avatar edit and keeps onStart from reattaching to this
            // resize.
            resizePhotoReqCacheKey = null;
            if (deleteOnDone) {
                deleteProcessedPhoto();
            }
            if (exception != null) {
                exception.printStackTrace();
            }
            // Any resize failure, including a cache entry without data, shows the temporary
            // directory error message.
            ProgressUtils.showError(getActivity(), R.string.error_msg_access_temp_dir);
        }

        @Override
        public void onRequestSuccess(Uri result) {
            if (result != null) {
                resizePhotoReqCacheKey = null;
                if (deleteOnDone) {
                    deleteProcessedPhoto();
                }
                // The resized Uri replaces the preview and is uploaded only when Done is pressed.
                // Until then, onSaveInstanceState keeps it across recreation.
                newAvatarUri = result;
                ThumbnailUtils.getImageLoader(getActivity()).displayImage(newAvatarUri.toString(), avatar);
            } else {
                TokKnoxLog.w(TAG, "Cache key %s found for request but result not found. Treat as error.", resizePhotoReqCacheKey);
                onRequestFailure(null);
            }
        }

        @Override
        public void onRequestNotFound() {
            // Recovers a result that finished while no listener was attached. ALWAYS_RETURNED
            // accepts any age.
            localTaskMgr.getFromCache(Uri.class, resizePhotoReqCacheKey, DurationInMillis.ALWAYS_RETURNED, this);
        }

        private void deleteProcessedPhoto() {
            // Only file-scheme Uris can be removed through File. Any other scheme is logged, and
            // the field is cleared in both cases.
            if (StringUtils.equalsIgnoreCase(processingPhotoUri.getScheme(), "file")) {
                String path = processingPhotoUri.getPath();
                if (new File(path).delete()) {
                    TokKnoxLog.i(TAG, "Processed photo at %s deleted.", path);
                } else {
                    TokKnoxLog.w(TAG, "Failed to delete processed photo at %s", path);
                }
            } else {
                TokKnoxLog.e(TAG, "Deletion of processed photo is only supported when it is a local file!");
            }
            processingPhotoUri = null;
        }
    }
}

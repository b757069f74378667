/*
 * Hosts UserProfileFragment for the user id given in the intent and reports outcomes to the caller
 * through result codes. Code 1 means the user was removed, and the activity finishes at once. Code
 * 2 means the user leaves with Back after the newcomer status was cleared. Both results carry the
 * same user id. Removal happens when the remove-user dialog's positive button is pressed, which
 * calls the fragment found by tag. Once the fragment reports its layout, the transparent app bar
 * fades to the primary color and the avatar scrolls at half speed.
 */
package com.valrenex.campustouch.pkp.profiles;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.gps.contacts.BaseUserInfoFragment;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.widget.ObservableScrollViewEx;

//-----------------------------------//
// Activity to display a user's      //
// profile                           //
//-----------------------------------//

public class UserProfileActivity extends TokKnoxActivity
  implements BaseUserInfoFragment.OnNewcomerStatusClearedListener,
             BaseUserInfoFragment.OnUserRemovedListener,
             AlertDialogFragment.OnClickListener,
             UserProfileFragment.OnLayoutCompletedListener {

  /**
   * Bundle key for newcomerStatusCleared.
   */
  private static final String STATE_KEY_NEWCOMER_STATUS_CLEARED = "StateKey.newcomerStatusCleared";

  /**
   * Set by the fragment callback and saved across recreation, so Back still reports result code 2
   * after a rotation.
   */
  private boolean newcomerStatusCleared;
  private Toolbar appBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_profile);
    setUpAppBar(R.id.appBar);

    appBar = (Toolbar) findViewById(R.id.appBar);
    // The app bar starts transparent, and onLayoutCompleted adds the color fade.
    appBar.setBackgroundColor(Color.TRANSPARENT);

    // The fragment is added only on first creation. On recreation the fragment manager restores
    // the existing one under the tag "ContentFragment", and adding it again would create a second
    // copy.
    if (null == savedInstanceState) {
      getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragmentContainer,
            UserProfileFragment.newInstance(
                getIntent().getStringExtra("FragArgKeys.UserId"),
                getIntent().getBooleanExtra("FragArgKeys.hideMsgOption", false),
                getIntent().getBooleanExtra("FragArgKeys.hideDelOption", false)),
            "ContentFragment")
        .commit();
    } else {
      newcomerStatusCleared = savedInstanceState.getBoolean(STATE_KEY_NEWCOMER_STATUS_CLEARED);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(STATE_KEY_NEWCOMER_STATUS_CLEARED, newcomerStatusCleared);
  }

  @Override
  public void onBackPressed() {
    // setResult has to come before super.onBackPressed, which finishes the activity and delivers
    // whatever result was set.
    if (newcomerStatusCleared) {
      Intent intent = new Intent().putExtra("FragArgKeys.UserId", getIntent().getStringExtra("FragArgKeys.UserId"));
      setResult(2, intent);
    }
    super.onBackPressed();
  }

  @Override
  public void onNewcomerStatusCleared(@NonNull BaseUserInfoFragment fragment, @NonNull User user) {
    newcomerStatusCleared = true;
  }

  @Override
  public void onUserRemoved(@NonNull BaseUserInfoFragment fragment, @NonNull User user) {
    Intent intent = new Intent().putExtra("FragArgKeys.UserId", getIntent().getStringExtra("FragArgKeys.UserId"));
    // Result code 1 carries the same user id as code 2.
    setResult(1, intent);
    finish();
  }

  @Override
  public void onClick(AlertDialogFragment fragment, int button) {
    // The dialog is identified by its title resource. Only the positive button of the remove-user
    // dialog acts, and every other dialog or button is ignored.
    if (R.string.dialog_remove_org_user_title == fragment.getTitleResId()
      && DialogInterface.BUTTON_POSITIVE == button) {
      // This is the fragment added under the tag "ContentFragment" in onCreate.
      BaseUserInfoFragment frag = (BaseUserInfoFragment)
        getSupportFragmentManager().findFragmentByTag("ContentFragment");
      frag.removeUserFromOrganization();
    }
  }

  @Override
  public void onLayoutCompleted(@NonNull UserProfileFragment fragment, @NonNull View layout) {

    final ObservableScrollViewEx scrollView = fragment.getScrollView();

    final int scrollViewHeight = scrollView.getHeight();
    final int scrollContentHeight = fragment.getScrollViewContent().getHeight();

    // The effect is set up only when the content is taller than the viewport. Otherwise the view
    // cannot scroll and the app bar stays transparent.
    if (scrollContentHeight > scrollViewHeight) {

      final ImageView avatar = fragment.getAvatarView();

      final int appBarHeight = appBar.getHeight();
      final int avatarHeight = fragment.getAvatarView().getHeight();
      // This is the scroll distance at which the app bar becomes fully opaque: the smaller of the
      // part of the avatar below the app bar and the maximum possible scroll. For example, avatar
      // 600, app bar 150, content 2000 and viewport 1200 give min(450, 800) = 450.
      final int maxTravel = Math.min(avatarHeight - appBarHeight, scrollContentHeight - scrollViewHeight);

      final int primaryColor = getResources().getColor(R.color.color_primary);

      scrollView.setScrollViewCallbacks(new ObservableScrollViewEx.ObservableScrollViewExCallbacks() {
        @Override
        public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
          // Alpha grows linearly and is capped at 1. For example, scrollY 225 with maxTravel 450
          // gives 0.5.
          float alpha = Math.min(1f, (float) scrollY / maxTravel);
          appBar.setBackgroundColor(getColorWithAlpha(alpha, primaryColor));
          // Shifting the avatar down by half the scroll offset makes it move up at half the
          // content speed.
          avatar.setTranslationY(scrollY >> 1);
        }

        @Override
        public void onDownMotionEvent() {
          /* Do nothing */
        }

        @Override
        public void onUpOrCancelMotionEvent(ObservableScrollViewEx.ScrollState scrollState) {
          /* Do nothing */
        }

        private int getColorWithAlpha(float alpha, int baseColor) {
          // With alpha 0.5, (int)(255 * 0.5) = 127, which is clamped to 0..255 and moved into the
          // top byte. The mask removes the base color's own alpha, so adding the two parts equals
          // combining their bits.
          int alphaBits = Math.min(255, Math.max(0, (int) (0xFF * alpha))) << 24;
          int rgb = 0x00FFFFFF & baseColor;
          return alphaBits + rgb;
        }
      });
    }
  }

} // End of class

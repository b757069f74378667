/*
 * Decides which profile fields of a user are shown to others. forUser starts from a default set
 * based on membership type: all fourteen fields for undergraduates and none for anyone else. It
 * then applies per-field overrides stored in the user's extras as Boolean values under the key
 * "<field>Visible". getStringField returns a value only for a field in the set. update writes a
 * flag for every listed field back into the extras, so a later forUser rebuilds the same set.
 */
package com.valrenex.campustouch.pkp.profiles;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.campustouch.pkp.users.model.MembershipType;
import com.valrenex.tokknox.privacy.PrivacyPolicy;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

//--------------------------------------------------------------//
// Represents the privacy policy of a user when sharing profile  //
// information                                                   //
//--------------------------------------------------------------//

public class UserProfilePrivacyPolicy implements PrivacyPolicy<User> {

  /**
   * Each field key also forms its visibility extra's name, and for the fields read from extras it
   * is the name of the extra holding the value.
   */
  public static final String FIELD_MOBILE_NUMBER = "phoneNumber";
  public static final String FIELD_OFFICE_NUMBER = "workPhoneNumber";
  public static final String FIELD_HOME_NUMBER = "homePhoneNumber";
  public static final String FIELD_EMAIL = "email";
  public static final String FIELD_ALTERNATE_EMAIL = "email2";
  public static final String FIELD_ADDRESS = "address";
  public static final String FIELD_OFFICE_HELD = "officeHeld";
  public static final String FIELD_FACEBOOK = "facebook";
  public static final String FIELD_TWITTER = "twitter";
  public static final String FIELD_LINKED_IN = "linkedIn";
  public static final String FIELD_INSTAGRAM = "instagram";
  public static final String FIELD_COMPANY = "company";
  public static final String FIELD_COMPANY_POSITION = "companyPosition";
  public static final String FIELD_NOTES = "note";

  /**
   * For example, FIELD_TWITTER's flag is stored under "twitterVisible".
   */
  private static final String VISIBILITY_FIELD_SUFFIX = "Visible";
  /**
   * Sets the order that getFields returns. Entry i pairs with AVAILABLE_FIELDS_DESCRIPTIONS[i], so
   * both arrays must keep the same length and order.
   */
  private static final String[] AVAILABLE_FIELDS = {
      FIELD_MOBILE_NUMBER,
      FIELD_OFFICE_NUMBER,
      FIELD_HOME_NUMBER,
      FIELD_ADDRESS,
      FIELD_EMAIL,
      FIELD_ALTERNATE_EMAIL,
      FIELD_OFFICE_HELD,
      FIELD_FACEBOOK,
      FIELD_TWITTER,
      FIELD_LINKED_IN,
      FIELD_INSTAGRAM,
      FIELD_COMPANY,
      FIELD_COMPANY_POSITION,
      FIELD_NOTES
  };
  private static final int[] AVAILABLE_FIELDS_DESCRIPTIONS = {
      R.string.fragment_account_contact_mobile,
      R.string.fragment_account_contact_office,
      R.string.fragment_account_contact_home,
      R.string.fragment_account_contact_address,
      R.string.fragment_account_contact_email,
      R.string.fragment_personal_profile_alternate_email,
      R.string.fragment_personal_profile_office_held,
      R.string.fragment_personal_profile_facebook,
      R.string.fragment_personal_profile_twitter,
      R.string.fragment_personal_profile_linkedin,
      R.string.fragment_personal_profile_instagram,
      R.string.fragment_personal_profile_company,
      R.string.fragment_personal_profile_company_position,
      R.string.fragment_personal_profile_notes
  };

  /**
   * Both fields are set only in forUser, so getFields and the visibility methods need an instance
   * built there.
   */
  private Context context;
  private Set<String> visibleFields;

  @NonNull
  public static UserProfilePrivacyPolicy forUser(@NonNull Context context, @NonNull User user) {
    // A missing or unrecognized memberType falls back to OTHERS, which starts with no visible
    // fields.
    MembershipType memberType = MembershipType.from(user.getStringExtras("memberType"), MembershipType.OTHERS);
    UserProfilePrivacyPolicy policy = new UserProfilePrivacyPolicy();
    if (MembershipType.UNDERGRADUATES == memberType) {
      policy.visibleFields = new StringSet();
      // All fields are visible by default for undergraduates
      policy.visibleFields.add(FIELD_MOBILE_NUMBER);
      policy.visibleFields.add(FIELD_OFFICE_NUMBER);
      policy.visibleFields.add(FIELD_HOME_NUMBER);
      policy.visibleFields.add(FIELD_ADDRESS);
      policy.visibleFields.add(FIELD_EMAIL);
      policy.visibleFields.add(FIELD_ALTERNATE_EMAIL);
      policy.visibleFields.add(FIELD_OFFICE_HELD);
      policy.visibleFields.add(FIELD_FACEBOOK);
      policy.visibleFields.add(FIELD_TWITTER);
      policy.visibleFields.add(FIELD_LINKED_IN);
      policy.visibleFields.add(FIELD_INSTAGRAM);
      policy.visibleFields.add(FIELD_COMPANY);
      policy.visibleFields.add(FIELD_COMPANY_POSITION);
      policy.visibleFields.add(FIELD_NOTES);
    } else {
      /* No fields will be visible by default */
      policy.visibleFields = new StringSet();
    }
    Map<String, Object> allExtras = user.getAllExtras();
    if (null != allExtras) {
      // Stored flags override the defaults. For example, "emailVisible" = false hides email even
      // for an undergraduate. Keys without the suffix, and values that are not Boolean, are
      // skipped.
      for (String key : allExtras.keySet()) {
        Object value = allExtras.get(key);
        if (StringUtils.endsWith(key, VISIBILITY_FIELD_SUFFIX)
          && value instanceof Boolean) {
          // Removes the suffix, so "twitterVisible" gives "twitter". A key such as "fooVisible"
          // adds "foo", which getFields and update ignore because they iterate only
          // AVAILABLE_FIELDS.
          String field = key.substring(0, key.length() - VISIBILITY_FIELD_SUFFIX.length());
          if (((boolean) value)
              && !policy.visibleFields.contains(field)) {
            policy.visibleFields.add(field);
          } else if (!((boolean) value)
              && policy.visibleFields.contains(field)) {
            policy.visibleFields.remove(field);
          }
        }
      }
    }
    // Keeping the application context means the policy does not hold on to a shorter-lived
    // activity.
    policy.context = context.getApplicationContext();
    return policy;
  }

  @Override
  public List<Pair<String, String>> getFields() {
    int size = AVAILABLE_FIELDS.length;
    List<Pair<String, String>> result = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      result.add(new Pair<>(AVAILABLE_FIELDS[i], context.getString(AVAILABLE_FIELDS_DESCRIPTIONS[i])));
    }
    return result;
  }

  @Override
  public boolean isVisible(@NonNull User user, @NonNull String field) {
    // Any field not in the set is reported as hidden, including names that are not known fields.
    return visibleFields.contains(field);
  }

  @Override
  public void setVisible(@NonNull User user, @NonNull String field, boolean value) {
    if (value) {
      visibleFields.add(field);
    } else {
      visibleFields.remove(field);
    }
  }

  public String getStringField(@NonNull User user, @NonNull String field) {
    String value = null;
    // Returns null for a hidden or unknown field, the same as for a visible field the user left
    // empty.
    if (visibleFields.contains(field)) {
      switch (field) {
        case FIELD_MOBILE_NUMBER:
          value = user.getMobilePhoneNumber();
          break;
        case FIELD_OFFICE_NUMBER:
          value = user.getWorkPhoneNumber();
          break;
        case FIELD_HOME_NUMBER:
          value = user.getHomePhoneNumber();
          break;
        case FIELD_ADDRESS:
          value = user.getAddress();
          break;
        case FIELD_EMAIL:
          value = user.getEmail();
          break;
        case FIELD_ALTERNATE_EMAIL:
          // The extras keys read here are the same strings as the FIELD constants.
          value = user.getStringExtras("email2");
          break;
        case FIELD_OFFICE_HELD:
          value = user.getStringExtras("officeHeld");
          break;
        case FIELD_FACEBOOK:
          value = user.getStringExtras("facebook");
          break;
        case FIELD_TWITTER:
          value = user.getStringExtras("twitter");
          break;
        case FIELD_LINKED_IN:
          value = user.getStringExtras("linkedIn");
          break;
        case FIELD_INSTAGRAM:
          value = user.getStringExtras("instagram");
          break;
        case FIELD_COMPANY:
          value = user.getStringExtras("company");
          break;
        case FIELD_COMPANY_POSITION:
          value = user.getStringExtras("companyPosition");
          break;
        case FIELD_NOTES:
          value = user.getStringExtras("note");
          break;
      }
    }
    return value;
  }

  public void update(@NonNull User user) {
    for (String field : AVAILABLE_FIELDS) {
      // Writes an explicit true or false for every listed field, so defaults that came from the
      // membership type are stored as flags from then on.
      user.setExtras(field + VISIBILITY_FIELD_SUFFIX, visibleFields.contains(field));
    }
  }

} // End of class

/*
 * Posts the user's profile privacy choices to the server and parses the reply. buildRequest first
 * applies the policy to the user, then posts the user's extras (serialized to JSON) and role as a
 * form to the updateUserOrgInfo endpoint. loadDataFromNetwork runs the request and turns the whole
 * response body into one ApiResponse.
 */
package com.valrenex.campustouch.pkp.profiles.robospice.request;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.valrenex.campustouch.pkp.profiles.UserProfilePrivacyPolicy;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.User;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

public class UpdateProfilePrivacyRequest extends TokKnoxApiRequest<ApiResponse> {
  private static final String TAG = "UpdatePrivacyReq";

  /**
   * Appended directly to serverBaseUrl to form the endpoint URL.
   */
  private static final String API_NAME = "updateUserOrgInfo";

  private User user;
  private UserProfilePrivacyPolicy policy;

  public UpdateProfilePrivacyRequest(@NonNull User user, @NonNull UserProfilePrivacyPolicy policy) {
    super(ApiResponse.class);

    this.user = user;
    this.policy = policy;
  }

  @Override
  protected void buildRequest(Request.Builder builder) {
    // Runs before the extras are read, so whatever the policy changes on the user is included in
    // the form; moving it below the form builder would post the old extras.
    policy.update(user);

    FormEncodingBuilder formBuilder = new FormEncodingBuilder()
        .add("extras", new Gson().toJson(user.getAllExtras()))
        .add("role", user.getRole());

    builder
      .url(serverBaseUrl + API_NAME)
      .post(formBuilder.build());
  }

  @Override
  public ApiResponse loadDataFromNetwork() throws Exception {
    Response response = executeRequest();

    // Parses the whole body as one ApiResponse; a body that is not valid JSON surfaces as a
    // request failure. The body is closed either way.
    try {
      return new Gson().fromJson(response.body().charStream(), ApiResponse.class);
    } finally {
      response.body().close();
    }
  }
}

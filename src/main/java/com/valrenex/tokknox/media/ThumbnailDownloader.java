/*
 * Turns custom image URIs into image streams by sending a server request chosen by the URI prefix.
 * The id is the URI's last path segment. Each request carries the stored user agent and the
 * current session's cookies and runs synchronously. Thumbnails pass the response body straight
 * through. User, group and org replies are JSON holding a base64 image, which is decoded into
 * memory, with a bundled drawable used when no image comes back. File URIs are read from disk
 * without any request.
 */
package com.valrenex.tokknox.media;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.network.HttpClientFactory;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.UserAgentGenerator;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Downloads thumbnails and profile pictures from Tokknox servers.
 */
public class ThumbnailDownloader extends BaseImageDownloader {
    /**
     * Obtained once from HttpClientFactory and reused for every request this downloader makes.
     */
    private OkHttpClient httpClient;
    /**
     * Computed once at construction and sent as the User-Agent header on each server request.
     */
    private String userAgent;


    public ThumbnailDownloader(Context context) {
        super(context);
        this.httpClient = HttpClientFactory.get();
        this.userAgent = UserAgentGenerator.generate(context);
    }

    /**
     * Throws UnsupportedOperationException for prefixes not handled below, and IOException when
     * the server answers with a non-success status.
     */
    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        InputStream is;
        Request.Builder requestBuilder = new Request.Builder();

        if (imageUri.startsWith("tokknox://thumbnail/")) {
            requestBuilder.url(String.format("%sgetFile?fileName=%s",
                    context.getResources().getString(R.string.appconfig_server_base_url), imageUri.substring(imageUri.lastIndexOf('/') + 1)));
        } else if (imageUri.startsWith("tokknox://user/")) {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("userId", imageUri.substring(imageUri.lastIndexOf('/') + 1))
                    .add("returnPicture", "true")
                    .build();
            requestBuilder.url(context.getResources().getString(R.string.appconfig_server_base_url) + "getUserInfo").post(requestBody);
        } else if (StringUtils.startsWithIgnoreCase(imageUri, "tokknox://group/")) {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("groupId", imageUri.substring(imageUri.lastIndexOf('/') + 1))
                    .build();
            requestBuilder.url(context.getResources().getString(R.string.appconfig_server_base_url) + "getGroupInfo").post(requestBody);
        } else if (imageUri.startsWith("tokknox://org/")) {
            // The id is wrapped as a one-element JSON array: id 7 is sent as ["7"] in orgIds.
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("orgIds", String.format("[\"%s\"]", imageUri.substring(imageUri.lastIndexOf('/') + 1)))
                    .add("returnIcon", "true")
                    .build();
            requestBuilder.url(context.getResources().getString(R.string.appconfig_server_base_url) + "queryOrgs").post(requestBody);
        } else if (StringUtils.startsWithIgnoreCase(imageUri, "file://")) {
            // Returns before any header or network work is done.
            return new BufferedInputStream(new FileInputStream(imageUri.substring("file://".length())));
        } else {
            throw new UnsupportedOperationException("Unsupported image URI!");
        }

        // The cookie header is added only when a session exists and has authentication parameters.
        requestBuilder.header("User-Agent", this.userAgent);
        Session session = Session.getCurrent();
        if (session != null) {
            String authenticationCookies = session.getAuthenticationParameters();
            if (authenticationCookies != null) {
                requestBuilder.header("Cookie", authenticationCookies);
            }
        }
        Request request = requestBuilder.build();
        Response response = this.httpClient.newCall(request).execute();

        // Closing the body before throwing releases the connection held by the failed response.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected response code " + response);
        }

        // The prefix tests repeat those above. File and unsupported URIs have already left the
        // method, so the final else is the org case. The thumbnail stream is returned open, and
        // the caller must close it.
        if (imageUri.startsWith("tokknox://thumbnail/")) { // Regular thumbnail
            is = response.body().byteStream();
        } else if (imageUri.startsWith("tokknox://user/")) { // Profile picture
            // The JSON is parsed and the body closed before decoding, so the returned stream no
            // longer depends on the connection.
            Gson gson = new Gson();
            UserAvatarResponse userInfo = gson.fromJson(response.body().charStream(), UserAvatarResponse.class);
            response.body().close();
            if (userInfo.profilePicture != null) {
                is = new ByteArrayInputStream(Base64.decode(userInfo.profilePicture, Base64.DEFAULT));
            } else {
                is = this.context.getResources().openRawResource(R.drawable.default_user_avatar_large);
            }
        } else if (StringUtils.startsWithIgnoreCase(imageUri, "tokknox://group/")) { // Group avatar
            Gson gson = new Gson();
            GroupAvatarResponse groupInfo = gson.fromJson(response.body().charStream(), GroupAvatarResponse.class);
            response.body().close();
            // A blank picture and the no-picture marker (compared ignoring case) both select the
            // default group avatar.
            if (StringUtils.isBlank(groupInfo.profilePicture) || StringUtils.equalsIgnoreCase("__NO_GROUP_PROFILE_PICTURE__", groupInfo.profilePicture)) {
                is = context.getResources().openRawResource(R.drawable.default_group_avatar_large);
            } else {
                is = new ByteArrayInputStream(Base64.decode(groupInfo.profilePicture, Base64.DEFAULT));
            }
        } else { // Org icon
            Gson gson = new Gson();
            OrgIconResponse orgIconResponse = gson.fromJson(response.body().charStream(), OrgIconResponse.class);
            response.body().close();
            // Only the first org in the reply is used. A missing or empty list, or a null icon,
            // falls back to the launcher icon.
            if (orgIconResponse.orgs != null && orgIconResponse.orgs.size() > 0) {
                String iconString = orgIconResponse.orgs.get(0).icon;
                if (iconString != null) {
                    is = new ByteArrayInputStream(Base64.decode(iconString, Base64.DEFAULT));
                } else {
                    is = context.getResources().openRawResource(R.drawable.ic_launcher);
                }
            } else {
                is = context.getResources().openRawResource(R.drawable.ic_launcher);
            }
        }

        return is;
    }

    /**
     * Gson target for the user reply; JSON fields other than profilePicture are ignored.
     */
    private static class UserAvatarResponse {
        public String profilePicture;
    }

    private static class GroupAvatarResponse {
        public String profilePicture;
    }

    /**
     * Gson target for the org query; each entry of the orgs array exposes just its icon.
     */
    private static class OrgIconResponse {
        List<OrgData> orgs;

        private static class OrgData {
            public String icon;
        }
    }
}

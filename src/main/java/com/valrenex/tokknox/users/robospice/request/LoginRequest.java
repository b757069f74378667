/*
 * Logs in with an email and password and builds a Session from up to three calls made in order on
 * one OkHttpClient. The first call posts the credentials to the login API and takes the
 * connect.sid cookie from its Set-Cookie headers. That cookie is sent as the Cookie header on the
 * later calls. The second call, made only if DeviceTokenStore yields a token, registers the device
 * for push notifications. The third call fetches the user's ID and names for the Session. A
 * special retry policy is in force during the login step. An HTTP failure on any of the calls, or
 * an API error on login or user info, throws a TokKnoxApiException.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.RetryPolicy;
import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeader;

/**
 * 用指定的用户名和密码登录的请求。
 *
 * 成功登录后，将返回一个session。
 * 失败登录将抛出TokKnoxApiException来表示API错误。
 */
public class LoginRequest extends TokKnoxApiRequest<Session>
{
    /**
     * Each name is appended to serverBaseUrl to form the URL of one of the three calls.
     */
    private static final String LOGIN_API_NAME     = "login";
    private static final String REG_DEVICE_API_NAME = "setPhoneId";
    private static final String USER_INFO_API_NAME  = "getUserInfo";

    private static final String TAG = "LoginRequest";

    // 连接到服务器时使用的cookie的名字。
    private static final String CONNECTION_ID_NAME = "connect.sid";

    /**
     * One instance per request. It holds the retry count and delay, and retry() changes them, so
     * each login starts with its own full retries.
     */
    private final RetryPolicy loginRequestRetryPolicy =
        new LoginRequestRetryPolicy();

    private DeviceTokenStore deviceTokenStore;

    private String username;
    private String password;

    public LoginRequest(@NonNull DeviceTokenStore deviceTokenStore,
                        @NonNull String username,
                        @NonNull String password)
    {
        super(Session.class, false);

        this.deviceTokenStore = deviceTokenStore;

        this.username = username;
        this.password = password;
    }

    @Override
    protected void buildRequest(Request.Builder builder)
    {
        RequestBody body = new FormEncodingBuilder()
                .add("email", username)
                .add("password", password)
                .build();

        builder.url(serverBaseUrl + LOGIN_API_NAME).post(body);
    }

    @Override
    public Session loadDataFromNetwork() throws Exception
    {
        // 登录请求。
        OkHttpClient client = getOkHttpClient();
        Request request = createRequest();

        // The login policy is swapped in before the call and put back only after the cookie is
        // found. A failure in the login step therefore leaves it in place to govern the retries of
        // this request.
        RetryPolicy originalRetryPolicy = getRetryPolicy();
        setRetryPolicy(loginRequestRetryPolicy);
        // The call is run directly on the client instead of through executeRequest, so its HTTP
        // status is checked here.
        Response response = client.newCall(request).execute();
        if (response.isSuccessful() == false) {
            String errMsg = String.format("Unexpected HTTP response code %s of API %s", response, LOGIN_API_NAME);
            TokKnoxLog.e(TAG, "Failed to login: " + errMsg);
            // The body is closed before throwing, so the unread response does not keep its
            // connection.
            response.body().close();
            throw new TokKnoxApiException(LOGIN_API_NAME, response.code(), errMsg);
        }

        // 检查响应
        ApiResponse resp = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        if (resp.isSucceeded()) {
            // 登录成功
        } else {
            // 登录失败，尝试获取原因。
            TokKnoxLog.e(TAG, "Failed to login. Username: %s, error code: %d, error message: %s", username, resp.errorCode, resp.errorMessage);
            throw new TokKnoxApiException(LOGIN_API_NAME, resp.errorCode, resp.errorMessage);
        }

        // 获取用于标识每一个连接的HTTP cookie。
        String cookies = getConnectionId(response.headers("Set-Cookie"));
        if (cookies == null) {
            // 登录失败。此情况不应该发生。
            TokKnoxLog.e(TAG, "Missing cookies in login response of user %s!", username);
            throw new TokKnoxApiException(LOGIN_API_NAME, resp.errorCode, resp.errorMessage);
        }

        // 恢复正常的重试策略
        setRetryPolicy(originalRetryPolicy);

        // 尝试注册设备id以便接收推送通知。
        String gcmId = null;
        // A failure to get a token does not stop the login: gcmId stays null and device
        // registration is skipped.
        try {
            gcmId = deviceTokenStore.getToken();
        } catch (Exception e) {
            e.printStackTrace();

            TokKnoxLog.e(TAG, "Failed to obtain device token. Push notification will be unavailable.");
        }

        if (gcmId != null) {
            RequestBody body = new FormEncodingBuilder()
                .add("deviceType", "android")
                .add("deviceId",   gcmId)
                .add("appId",      deviceTokenStore.getAppId())
                .add("appVersion", deviceTokenStore.getAppVersion())
                // 硬编码的设备特性
                .add("features", "[\"alert\", \"video\", \"document\"]")
                .build();

            request = new Request.Builder()
                .url(serverBaseUrl + REG_DEVICE_API_NAME)
                .post(body)
                .addHeader("Cookie", cookies)
                .addHeader("User-Agent", userAgent)
                .build();

            response = client.newCall(request).execute();

            // An HTTP failure here aborts the whole login, while an API-level failure below only
            // logs a warning.
            if (response.isSuccessful() == false) {
                String errMsg = String.format("Unexpected HTTP response code %s of API %s", response, REG_DEVICE_API_NAME);
                TokKnoxLog.e(TAG, "Failed to login: " + errMsg);
                response.body().close();
                throw new TokKnoxApiException(REG_DEVICE_API_NAME, response.code(), errMsg);
            }

            resp = getGson().fromJson(response.body().charStream(), ApiResponse.class);
            if (resp.isSucceeded()) {
                // 设置设备ID成功。
            } else {
                // 设置设备ID失败。服务器可能不
                // 支持推送通知。
                TokKnoxLog.w(TAG, "Failed to register device ID with server. Push notification may not be available!");
            }
        }

        // 获取用户信息
        RequestBody body = new FormEncodingBuilder()
            .add("email", username)
            .add("returnPicture", "false")
            .build();

        request = new Request.Builder()
            .url(serverBaseUrl + USER_INFO_API_NAME)
            .post(body)
            .addHeader("Cookie", cookies)
            .addHeader("User-Agent", userAgent)
            .build();

        // User info is fetched after registration, with the same cookie, to get the user ID that
        // the Session needs.
        response = client.newCall(request).execute();
        if (response.isSuccessful() == false) {
            String errMsg = String.format("Unexpected HTTP response code %s of API %s", response, USER_INFO_API_NAME);
            TokKnoxLog.e(TAG, "Failed to login: " + errMsg);
            response.body().close();
            throw new TokKnoxApiException(USER_INFO_API_NAME, response.code(), errMsg);
        }

        GetUserInfoResponse infoResp = getGson().fromJson(response.body().charStream(), GetUserInfoResponse.class);
        if (infoResp.isSucceeded() == false) {
            TokKnoxLog.e(TAG, "Failed to get user info. Username: %s, error code: %d, error message: %s", username, infoResp.errorCode, infoResp.errorMessage);
            throw new TokKnoxApiException(USER_INFO_API_NAME, infoResp.errorCode, infoResp.errorMessage);
        }

        // A blank user ID is rejected even though the reply reported success, because the Session
        // cannot be built without it.
        if (StringUtils.isBlank(infoResp.userId)) {
            TokKnoxLog.e(TAG, "Missing userId field in %s response of user %s!", USER_INFO_API_NAME, username);
            throw new TokKnoxApiException(USER_INFO_API_NAME, infoResp.errorCode, infoResp.errorMessage);
        }

        // 返回Session对象
        Session s = new Session(infoResp.userId,
            username,
            UserFormatter.formatName(infoResp.displayName, infoResp.firstName, infoResp.lastName, username),
            cookies);
        // The server's changePassword flag is passed on so the caller can require a new password.
        s.setRequiredToChangePassword(infoResp.changePassword);
        return s;
    }

    /**
     * Scans the Set-Cookie values in order and uses BasicHeader's parser to split each into
     * elements. It returns the first one whose name matches connect.sid, ignoring case, as a
     * name=value pair ready for a Cookie header. For example, the value "connect.sid=abc123;
     * Path=/; HttpOnly" gives "connect.sid=abc123". It returns null if the list is null or no
     * element matches.
     */
    private static String getConnectionId(List<String> cookies)
    {
        String id = null;
        if (cookies != null) {
            // The loop stops at the first header that gives a value.
            for (int i = 0, n = cookies.size(); id == null && i < n; ++i) {
                // 如果在response中有多个Set-Cookie字段，它们的值将在
                // list中作为单独的元素。
                String  cookie    = cookies.get(i);
                // 创建一个虚拟的BasicHeader来使用它的解析逻辑。
                BasicHeader setCookieHdr = new BasicHeader("Set-Cookie", cookie);
                try {
                    HeaderElement[] eles = setCookieHdr.getElements();
                    if (eles != null) {
                        for (HeaderElement ele : eles) {
                            if (CONNECTION_ID_NAME.equalsIgnoreCase(ele.getName())) {
                                id = ele.getValue();
                                break;
                            }
                        }
                    }
                } catch (ParseException pe) {
                    // A header that cannot be parsed is logged and skipped, and the scan goes on
                    // with the next one.
                    TokKnoxLog.e(TAG, "Failed to parse Set-Cookie header value %s. Exception: %s", cookie, pe);
                }
            }
        }

        return id != null ? CONNECTION_ID_NAME + '=' + id : null;
    }

    // 成员类

    /** GetUserInfo API响应 */
    private static class GetUserInfoResponse extends ApiResponse
    {
        /**
         * Gson fills these fields from the JSON keys of the same names. A missing key leaves a
         * field null, or false for changePassword.
         */
        public String userId;
        public String firstName;
        public String lastName;
        public String displayName;
        public boolean changePassword;
    }

    /**
     * Allows up to 3 retries, each after 2500 ms. Each ordinary failure lowers the count: 3, then
     * 2, 1 and 0. A cause whose message is "Email and Password do not match", compared ignoring
     * case, sets the count to 0 and the delay to 0 at once, so wrong credentials are not retried.
     */
    private static class LoginRequestRetryPolicy implements RetryPolicy {
        private int  retryCount = 3;
        private long delayBeforeRetry = 2500L;

        @Override
        public void retry(SpiceException ex) {
            boolean retry = true;
            if (ex != null) {
                // 检查导致SpiceRequest失败的原因。
                // 如果我们有用户名和密码不匹配的错误，我们就不用再尝试了。
                Throwable cause = ex.getCause();
                if (cause != null && cause instanceof TokKnoxApiException) {
                    TokKnoxApiException tke = (TokKnoxApiException) cause;
                    if (StringUtils.equalsIgnoreCase(tke.getErrorMessage(), "Email and Password do not match")) {
                        retry = false;
                        delayBeforeRetry = 0L;
                    }
                }
            }

            if (retry) {
                --retryCount;
                // Multiplying by 1.0f keeps the delay at 2500 ms. The compound assignment converts
                // the result back to long.
                delayBeforeRetry *= 1.0f;
            } else {
                retryCount = 0;
            }
        }

        @Override
        public long getDelayBeforeRetry() {
            return delayBeforeRetry;
        }

        @Override
        public int getRetryCount() {
            return retryCount;
        }
    }
}

/*
 * A lazily created, process-wide singleton that talks to the app's JSON web API through Retrofit
 * and keeps account state in private SharedPreferences and a local ORMLite database of packets.
 * Account, payment, license, update and feedback methods build a request body and pass it, with
 * the shared headers map, to a WebApi call. executeCall then turns the response envelope into a
 * Result. Those methods block the calling thread, except checkForUpdate, which runs through an
 * AsyncTask and reports to a callback. The security token and user info are cached in fields and
 * read lazily from preferences; activate writes both, and isLoggedIn and the access checks read
 * them. Activation and license outcomes are also posted on the default EventBus.
 */
package com.fendenia.ar.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.fendenia.ar.app.AppConfig;
import com.fendenia.ar.app.FileStorage;
import com.fendenia.ar.app.DarsyarProduct;
import com.fendenia.ar.io.AccessKeys;
import com.fendenia.ar.io.DeviceInfo;
import com.fendenia.ar.service.WebApi.ResponseEnvelope;
import com.fendenia.ar.service.packet.Packet;
import com.fendenia.ar.service.packet.PacketContent;
import com.fendenia.ar.task.Result;
import com.fendenia.ar.task.ResultCallback;
import com.fendenia.core.AppContext;
import com.fendenia.util.StringUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.greenrobot.event.EventBus;


import java.io.File;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiService {

    /**
     * Created once, by the first getInstance call, and kept for the life of the process.
     */
    private static ApiService instance;
    /**
     * Passed to every WebApi call; the map is public and shared, so a change made by any caller
     * applies to all later requests.
     */
    public Map<String, String> headers = new HashMap<>();
    private Context context;
    private SharedPreferences preferences;
    private OrmLiteSqliteOpenHelper dbHelper;
    private WebApi api;
    /**
     * Cache of the stored user JSON; null until getUserInfo parses it or setUserInfo or activate
     * assigns it.
     */
    private transient UserInfo userInfo;
    /**
     * Cache of the stored token; a failed activate clears it together with its preference entry.
     */
    private transient String securityToken;
    private String serverUrl;

    private ApiService(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("service_preferences", Context.MODE_PRIVATE);
        dbHelper = new AppDbHelper(context);

        Log.i("Service", "init service");

        // Each phase may take up to 20 seconds; a call that exceeds this throws inside
        // call.execute, and executeCall turns that into a failure Result.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();

        // The base URL ends in "/" so that Retrofit resolves relative endpoint paths below it. The
        // "darsyar.server.url" system property points the app at another server.
        serverUrl = System.getProperty("darsyar.server.url", "https://app-server.example/core/v2/index.php/");
        // The same Gson from GsonProvider converts request and response bodies and also parses
        // error bodies in executeCall, so both paths share one field mapping.
        Retrofit retro = new Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
                .client(client)
                .build();
        api = retro.create(WebApi.class);

        // The client id string "6" and the version 4 are also passed as separate arguments to
        // several endpoints and URLs below, so a change here has to be matched there.
        headers.put("clientid", "6");
        headers.put("clientversion", String.valueOf(4));
        try {
            // Encoded so that a device name with spaces or non-ASCII characters fits in an HTTP
            // header. If UTF-8 encoding throws, ASCII encoding is tried, and the raw name is the
            // last fallback.
            headers.put("devicename", URLEncoder.encode(DeviceInfo.getDeviceName(), "UTF-8"));
        } catch (Exception e1) {
            try {
                headers.put("devicename", URLEncoder.encode(DeviceInfo.getDeviceName(), "ASCII"));
            } catch (Exception ignored) {
                headers.put("devicename", DeviceInfo.getDeviceName());
            }
        }
        headers.put("devicesdkversion", String.valueOf(Build.VERSION.SDK_INT));
        // Read once, when the singleton is built.
        headers.put("accesskey", AccessKeys.getAccessKey(context));
    }

    /**
     * Synchronized so that threads racing on the first call still share a single instance built
     * from the application context.
     */
    public static synchronized ApiService getInstance() {
        if (instance == null) {
            instance = new ApiService(AppContext.getContext());
        }
        return instance;
    }

    //////////////////////////////////////////////////////////
    //region Data Model
    public List<Packet> getPackets() {
        List<Packet> result;
        try {
            // Sorts every stored packet ascending by the "order" column; on SQLException the trace
            // is printed and an immutable empty list is returned, so callers cannot add to the
            // result.
            result = dbHelper.getDao(Packet.class)
                    .queryBuilder()
                    .orderBy("order", true)
                    .orderBy("order", true)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            result = Collections.emptyList();
        }
        return result;
    }

    public Packet findPacketByUid(String packetUid) {
        Packet packet = null;
        try {
            // Returns the first row whose packet_uid column equals the argument, or null when
            // there is none or the query throws.
            packet = dbHelper.getDao(Packet.class).queryBuilder()
                    .where()
                    .eq("packet_uid", packetUid)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return packet;
    }

    public PacketManager createPacketManager(Packet packet) {
        // Returns a new manager on each call, so separate managers do not share their cached
        // content list or database helper.
        return new PacketManager(context, packet);
    }

    public String getUserMobile() {
        // Empty until requestActivationCode succeeds and stores the number.
        return preferences.getString("user_mobile", "");
    }

    public UserInfo getUserInfo() {
        if (userInfo == null) {
            // Gson returns null for the empty default string, so before any user info is saved
            // this returns null and retries the read on the next call.
            userInfo = GsonProvider.getGson().fromJson(preferences.getString("user_info", ""), UserInfo.class);
        }
        return userInfo;
    }

    public void setUserInfo(UserInfo info) {
        // commit writes synchronously, so the preference is on disk before the in-memory cache
        // changes.
        preferences.edit()
                .putString("user_info", GsonProvider.getGson().toJson(info))
                .commit();
        userInfo = info;
    }

    public String getSecurityToken() {
        // Both null and empty count as not loaded; the result is null when no token was ever
        // stored.
        if (StringUtils.isEmpty(securityToken))
            securityToken = preferences.getString("security_token", null);
        return securityToken;
    }

    public synchronized boolean isLoggedIn() {
        // Logged in means only that a non-empty token exists, in memory or in preferences.
        return StringUtils.isNotEmpty(getSecurityToken());
    }
    //endregion

    //////////////////////////////////////////////////////////
    //region Access checks
    public boolean hasAccess(DarsyarProduct product) {
        // The && short-circuits, so getUserInfo is not read while logged out.
        return isLoggedIn() && getUserInfo().canAccess(product);
    }

    /**
     * Empty when logged out. Otherwise products are added in DarsyarProduct.values() order.
     */
    public List<DarsyarProduct> getAccessibleFeatures() {
        List<DarsyarProduct> result = new ArrayList<>();
        if (isLoggedIn()) {
            UserInfo user = getUserInfo();
            for (DarsyarProduct feature : DarsyarProduct.values()) {
                if (user.canAccess(feature)) {
                    result.add(feature);
                }
            }
        }
        return result;
    }
    //endregion

    //////////////////////////////////////////////////////////
    //region Account Services
    public Result<ActivationCodeInfo> requestActivationCode(String mobileNumber) {
        WebApi.ActivationCodeBody body = new WebApi.ActivationCodeBody(mobileNumber, "6");
        Result<ActivationCodeInfo> result = executeCall(api.requestActivationCode(headers, body));
        if (result.isSuccess()) {
            // Saved only on success, so getUserMobile keeps the previous number when the request
            // fails.
            preferences.edit().putString("user_mobile", mobileNumber).commit();
        }
        return result;
    }

    public Result<UserInfo> activate(String mobileNumber, String pinCode) {
        WebApi.ActivationBody body = new WebApi.ActivationBody(mobileNumber, pinCode,
                4,
                DeviceInfo.getDeviceName(), Build.VERSION.SDK_INT);
        // The token comes from the returned UserInfo. On success both the token and the user JSON
        // are persisted; on any failure the stored token is removed, which makes isLoggedIn false.
        Result<UserInfo> result = executeCall(api.activate(headers, body));
        if (result.isSuccess()) {
            securityToken = result.getData().getToken();
            setUserInfo(result.getData());
            preferences.edit().putString("security_token", securityToken).commit();
        } else {
            securityToken = null;
            preferences.edit().remove("security_token").commit();
        }
        return result;
    }

    public void setActivation(ActivationCodeInfo activation) {
        // Serialized under the "activation_time" key, which getActivation reads back, before the
        // event is posted.
        preferences.edit()
                .putString("activation_time", GsonProvider.getGson().toJson(activation))
                .commit();
        EventBus.getDefault().post(new ActivationEvent(activation));
    }

    /**
     * A non-static inner class, so each event also holds a reference to this service; the info
     * sits in a package-private field.
     */
    public class ActivationEvent {
        ActivationCodeInfo packet;

        public ActivationEvent(ActivationCodeInfo packet) {
            this.packet = packet;
        }
    }
    //endregion

    //////////////////////////////////////////////////////////
    //region Activation Info
    public ActivationCodeInfo getActivation() {
        ActivationCodeInfo activation = null;
        // Returns null when nothing has been saved by setActivation.
        String activationValue = preferences.getString("activation_time", "");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(activationValue)) {
            activation = GsonProvider.getGson().fromJson(activationValue, ActivationCodeInfo.class);
        }
        return activation;
    }
    //endregion

    //////////////////////////////////////////////////////////
    //region Payment
    public Result<UserInfo> submitPayment(String paymentInfo, String transactionId) {
        // The body carries the current token, which may have been loaded from preferences just
        // now; the result is returned as it came back.
        WebApi.PaymentBody body = new WebApi.PaymentBody(getSecurityToken(), 0, transactionId);
        Result<UserInfo> result = executeCall(api.savePayment(headers, "6", paymentInfo, body));
        if (result.isSuccess()) {
        }
        return result;
    }

    public Result<UserInfo> activateChargeCode(String code) {
        // Sends the token and the code in the body and returns the call's Result unchanged.
        WebApi.ChargeCodeBody body = new WebApi.ChargeCodeBody(getSecurityToken(), code);
        Result<UserInfo> result = executeCall(api.activateChargeCode(headers, "6", body));
        if (result.isSuccess()) {
        }
        return result;
    }
    //endregion

    //////////////////////////////////////////////////////////
    //region Update
    public void checkForUpdate(ResultCallback<UpdateCheckResponse> callback) {
        // Runs in the background; ApiCallTask delivers the result to the callback in
        // onPostExecute, on the main thread.
        executeAsync(api.checkUpdate(headers, "6", 4), callback);
    }
    //endregion

    //////////////////////////////////////////////////////////
    //region Url Generator
    public String getFileUrl(String id) {
        // Example: for id "abc" the result is the base URL followed by "files/abc?token=" and the
        // value of the securityToken field as it currently stands.
        return serverUrl + "files/" + id + "?token=" + securityToken;
    }

    public String getVideoUrl(Packet packet, PacketContent video) {
        DarsyarProduct product = DarsyarProduct.fromPacket(packet);
        // Example: for packet uid "p1" and video "v2" this gives base URL +
        // "clients/6/packets/p1/video/v2?token=" + the token from getSecurityToken, which loads
        // the token from preferences if needed.
        return serverUrl + "clients/6/packets/" + packet.getPacketUid() +
                "/video/" + video.getVideo() + "?token=" + getSecurityToken();
    }

    public String getPacketDataUrl(int packetId) {
        // Example: for packetId 7 the result is base URL + "softwares/0/packets/7/data?token=" +
        // the cached token field.
        return serverUrl + "softwares/0/packets/" + packetId + "/data?token=" + securityToken;
    }
    //endregion

    //////////////////////////////////////////////////////////
    //region Worker methods
    private class ApiCallTask<D> extends AsyncTask<Call<ResponseEnvelope<D>>, Object, Result<D>> {

        ResultCallback<D> listener;

        public ApiCallTask(ResultCallback<D> listener) {
            this.listener = listener;
        }

        @Override
        protected Result<D> doInBackground(Call<ResponseEnvelope<D>>[] params) {
            return runCall(params);
        }

        protected Result<D> runCall(Call<ResponseEnvelope<D>>... params) {
            // Only the first call passed to execute is run; any others are ignored.
            Call<ResponseEnvelope<D>> call = params[0];
            return executeCall(call);
        }

        @Override
        protected void onPostExecute(Result<D> result) {
            deliverResult(result);
        }

        /**
         * On success the callback gets the envelope data; on failure onError gets null as its
         * first argument and the failure message as its second.
         */
        protected void deliverResult(Result<D> result) {
            super.onPostExecute(result);
            if (result.isSuccess()) {
                listener.onSuccess(result.getData());
            } else {
                listener.onError(null, result.getMessage());
            }
        }
    }

    private <D> void onResponse(Response<ResponseEnvelope<D>> response) {
    }

    /**
     * Blocks until the call completes. For a 2xx response it returns the envelope's data.
     * Otherwise it logs the URL, parses the error body as an envelope and returns that message's
     * text. Any exception thrown along the way, including a parse failure or a missing body,
     * becomes a failure Result that holds the exception.
     */
    private <D> Result<D> executeCall(Call<ResponseEnvelope<D>> call) {
        try {
            Response<ResponseEnvelope<D>> response = call.execute();

            onResponse(response);

            if (response.isSuccessful()) {
                return Result.success(response.body().getData());
            } else {
                Log.e("Service", "web api call failed: " + call.request().url());
                ResponseEnvelope error = GsonProvider.getGson().fromJson(response.errorBody().string(), ResponseEnvelope.class);
                return Result.failure(error.getMessage().text);
            }
        } catch (Exception e) {
            return Result.failure(e);
        }
    }

    private <D> void executeAsync(Call<ResponseEnvelope<D>> call, ResultCallback<D> callback) {
        new ApiCallTask<D>(callback).execute(call);
    }
    //endregion

    //region License Update
    public Result<License> requestLicense() {

        // Requires AppConfig to already hold a license, because its id is sent to the server to
        // identify it.
        final License ourLicense = AppConfig.getInstance().getLicense();
        Result<License> result = executeCall(api.getLicense(headers, "6", ourLicense.getId()));
        // On success the new license replaces the stored one and a LicenseHolder is posted. On
        // failure a StringHolder carrying the message is posted instead, so subscribers hear about
        // both outcomes.
        if (result.isSuccess()) {
            final License license = result.getData();
            AppConfig.getInstance().setLicense(license);
            EventBus.getDefault().post(new LicenseHolder(license));
        } else {
            EventBus.getDefault().post(new StringHolder(result.getMessage()));
        }
        return result;

    }

    public Result<Void> sendFeedback(String subject, String message) {

        WebApi.FeedbackBody feedbackBody = new WebApi.FeedbackBody(getSecurityToken(), subject, message);

        // The token is sent twice, as a call argument and again inside the body.
        return executeCall(api.feedback(headers, getSecurityToken(), feedbackBody));

    }
    //endregion

    //////////////////////////////////////////////////////////
    //region Database Helper
    public static String getDatabasePath(Context context) {
        // Example: for an internal dir of /x the database file is /x/data/ar.db.
        return FileStorage.getInternalDir(context).getAbsolutePath() + File.separator + "data/ar.db";
    }

    public static class AppDbHelper extends OrmLiteSqliteOpenHelper {
        public AppDbHelper(Context context) {
            // Schema version 1; onCreate builds the packet table only when SQLite creates a new
            // file.
            super(context, getDatabasePath(context), null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, Packet.class);
            } catch (SQLException e) {
                // Rethrown unchecked so that a failure to create the table aborts opening the
                // database instead of leaving it without the table.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        }
    }
    //endregion
}

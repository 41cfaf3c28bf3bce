/*
 * Retrofit builds each method into an HTTP call: @Path arguments fill the braces in the path,
 * @Query arguments go into the query string, @HeaderMap adds every entry of the map as a header,
 * and @Body objects are written out under their Gson field names. Each method returns an
 * unexecuted Call, which is run by execute or enqueue, and whose reply is parsed into a
 * ResponseEnvelope typed by the endpoint. The nested body classes keep their fields private and
 * set them only through their constructors, so Gson reads and writes those fields by reflection.
 */
package com.fendenia.ar.service;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The app server's web API (paths relative to the base URL). Every reply is a ResponseEnvelope; a
 * refusal comes as an HTTP error status whose body is an envelope carrying the reason.
 */
public interface WebApi {

    @POST("accounts/activation_code")
    Call<ResponseEnvelope<ActivationCodeInfo>> requestActivationCode(@HeaderMap Map<String, String> headers,
                                                                     @Body ActivationCodeBody body);

    @POST("accounts/activate")
    Call<ResponseEnvelope<UserInfo>> activate(@HeaderMap Map<String, String> headers, @Body ActivationBody body);

    /**
     * paymentInfo becomes a path segment, which Retrofit URL-encodes because encoded is not set.
     */
    @POST("clients/{client}/payments/{info}")
    Call<ResponseEnvelope<UserInfo>> savePayment(@HeaderMap Map<String, String> headers, @Path("client") String clientId,
                                                 @Path("info") String paymentInfo, @Body PaymentBody body);

    /**
     * The client id goes in the path, while the token travels in the body.
     */
    @POST("clients/{client}/charge_codes")
    Call<ResponseEnvelope<UserInfo>> activateChargeCode(@HeaderMap Map<String, String> headers,
                                                        @Path("client") String clientId, @Body ChargeCodeBody body);

    /**
     * The version is sent as the "version" query parameter. The envelope's data is an
     * UpdateCheckResponse, whose update may still be null.
     */
    @GET("clients/{client}/update")
    Call<ResponseEnvelope<UpdateCheckResponse>> checkUpdate(@HeaderMap Map<String, String> headers,
                                                            @Path("client") String clientId, @Query("version") int version);

    /**
     * licenseId is an int and fills the path as its decimal text.
     */
    @GET("clients/{client}/licenses/{license}")
    Call<ResponseEnvelope<License>> getLicense(@HeaderMap Map<String, String> headers, @Path("client") String clientId,
                                               @Path("license") int licenseId);

    /**
     * The token is sent twice: once as the "token" query parameter and once inside FeedbackBody.
     * Void means the caller takes nothing from data, while message can still be read.
     */
    @POST("feedbacks")
    Call<ResponseEnvelope<Void>> feedback(@HeaderMap Map<String, String> headers, @Query("token") String token,
                                          @Body FeedbackBody body);

    /**
     * The keys "data" and "message" map to these fields. Gson leaves a field null when its key is
     * absent, so a caller must check both fields.
     */
    class ResponseEnvelope<D> {
        @SerializedName("data")
        private D data;

        @SerializedName("message")
        private Message message;

        public D getData() {
            return data;
        }

        public Message getMessage() {
            return message;
        }
    }

    /**
     * text is public and read directly. The message is null when the reply has no "message"
     * object.
     */
    class Message {
        @SerializedName("text")
        public String text;
    }

    class ActivationCodeBody {
        @SerializedName("mobile")
        private String mobile;

        @SerializedName("client_id")
        private String clientId;

        public ActivationCodeBody(String mobile, String clientId) {
            this.mobile = mobile;
            this.clientId = clientId;
        }
    }

    class ActivationBody {
        @SerializedName("mobile")
        private String mobile;

        @SerializedName("code")
        private String code;

        /**
         * clientVersion and deviceSdk go out as JSON numbers. The other three fields go out as
         * strings.
         */
        @SerializedName("client_version")
        private int clientVersion;

        @SerializedName("device_name")
        private String deviceName;

        @SerializedName("device_sdk")
        private int deviceSdk;

        public ActivationBody(String mobile, String code, int clientVersion, String deviceName, int deviceSdk) {
            this.mobile = mobile;
            this.code = code;
            this.clientVersion = clientVersion;
            this.deviceName = deviceName;
            this.deviceSdk = deviceSdk;
        }
    }

    class PaymentBody {
        @SerializedName("token")
        private String token;

        /**
         * The payment type is sent as a plain int with no checks made here.
         */
        @SerializedName("payment_type")
        private int paymentType;

        @SerializedName("transaction_id")
        private String transactionId;

        public PaymentBody(String token, int paymentType, String transactionId) {
            this.token = token;
            this.paymentType = paymentType;
            this.transactionId = transactionId;
        }
    }

    class ChargeCodeBody {
        @SerializedName("token")
        private String token;

        @SerializedName("code")
        private String code;

        public ChargeCodeBody(String token, String code) {
            this.token = token;
            this.code = code;
        }
    }

    class FeedbackBody {
        @SerializedName("token")
        private String token;

        @SerializedName("subject")
        private String subject;

        @SerializedName("message")
        private String message;

        public FeedbackBody(String token, String subject, String message) {
            this.token = token;
            this.message = message;
            this.subject = subject;
        }
    }
}

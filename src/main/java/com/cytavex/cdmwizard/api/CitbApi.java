/*
 * Declares the server's HTTP endpoints for Retrofit, which builds the implementation: sign-in and
 * account management, shared and per-user resources, wizards, app info, and saved responses with
 * their revisions and reports. Most calls return Observables that send the request when
 * subscribed; the two that return Call are run by the caller. Signed-in calls pass the token in
 * the Authorization header.
 */
package com.cytavex.cdmwizard.api;

import com.cytavex.cdmwizard.model.api.PasswordRecoveryRequest;
import com.cytavex.cdmwizard.model.api.input.AppInfo;
import com.cytavex.cdmwizard.model.api.input.User;
import com.cytavex.cdmwizard.model.api.input.Wizard;
import com.cytavex.cdmwizard.model.api.output.ResponseWrapper;
import com.cytavex.cdmwizard.model.api.output.RevisionedResponse;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import rx.Observable;

/**
 * Represents the Retrofit API interface which is responsible
 * for making GET, POST, PUT, DELETE operations.
 *
 */
public interface CitbApi {
  /**
   * Path prefixes matching the shared and per-user resource endpoints below.
   */
  String RESOURCES_BASE = "resources/";
  String USER_RESOURCE_BASE = "users/resources/";

  /**
   * Sends the credentials as a form-encoded body rather than JSON, together with the numeric app
   * ID.
   */
  @FormUrlEncoded @POST("users/auth") Observable<User> login(@Field("email") String email,
      @Field("password") String password, @Field("app_id") int appId);

  @GET("users") Observable<User> refreshUser(@Header("Authorization") String authorization);

  @POST("users") Observable<User> register(@Body User user);

  @PUT("users") Observable<User> updateUser(@Body User user,
      @Header("Authorization") String authorization);

  @POST("users/type") Observable<User> changeUserType(
      @Header("Authorization") String authorization, @Body User.Type.Json type);

  /**
   * Unauthenticated download of a shared resource; ApiResourceManager streams its body bytes into
   * a cached file.
   */
  @GET("resources/{res_tag}") Observable<ResponseBody> resource(
      @Path("res_tag") String resourceTag);

  /**
   * HEAD returns headers only, so the emitted body carries no content; it queries a user resource
   * without downloading it.
   */
  @HEAD("users/resources/{res_tag}") Observable<ResponseBody> userResourceMetaHead(
      @Path("res_tag") String resourceTag,
      @Header("Authorization") String apiToken);

  /**
   * The file travels as a prebuilt multipart part, with the tag in the path.
   */
  @Multipart @POST("users/resources/{res_tag}") Observable<ResponseBody> uploadUserResource(
      @Part MultipartBody.Part file, @Path("res_tag") String resourceTag,
      @Header("Authorization") String apiToken);

  @GET("users/resources/{res_tag}") Call<ResponseBody> userResource(
      @Path("res_tag") String resourceTag,
      @Header("Authorization") String apiToken);

  @DELETE("users/resources/{res_tag}")
  Observable<ResponseBody> deleteUserResource(@Path("res_tag") String resourceTag,
      @Header("Authorization") String authorization);

  /**
   * Overloads of one endpoint: local_revision sends the revision the device holds, and revision on
   * wizardById asks for a specific one.
   */
  @GET("wizards") Observable<Wizard> wizardByAppId(@Query("app_id") int appId);

  @GET("wizards") Observable<Wizard> wizardByAppId(@Query("app_id") int appId,@Query("local_revision") int localRevision);

  @GET("wizards/{wizard_id}") Observable<Wizard> wizardById(@Path("wizard_id") int wizardId);

  @GET("wizards/{wizard_id}") Observable<Wizard> wizardById(@Path("wizard_id") int wizardId,
      @Query("local_revision") int localRevision, @Query("revision") int revision);

  @GET("wizards/{wizard_id}") Observable<Wizard> wizardById(@Path("wizard_id") int wizardId, @Query("local_revision") int localRevision);

  @GET("apps/{app_id}") Observable<AppInfo> appInfo(@Path("app_id") int appId);

  @GET("apps/{app_id}") Observable<AppInfo> appInfo(@Path("app_id") int appId,
      @Query("local_revision") int localRevision);

  @POST("responses") Observable<RevisionedResponse> addResponse(
      @Body ResponseWrapper responseWrapper,
      @Header("Authorization") String apiToken);

  @PUT("responses/{response_id}") Observable<RevisionedResponse> updateResponse(
      @Body ResponseWrapper responseWrapper,
      @Path("response_id") int responseId,
      @Header("Authorization") String apiToken);

  @DELETE("responses/{response_id}") Observable<ResponseBody> deleteResponse(
      @Path("response_id") int responseId,
      @Header("Authorization") String apiToken);

  @GET("responses") Observable<List<RevisionedResponse>> response(
      @Header("Authorization") String authorization);

  @GET("responses/{response_id}") Observable<RevisionedResponse> response(
      @Path("response_id") int responseId, @Header("Authorization") String authorization);

  /**
   * Streaming keeps Retrofit from reading the whole PDF into memory, so the caller must read and
   * close the body; the download flag is fixed in the path.
   */
  @Streaming @GET("responses/revisions/{revision_id}/report?download=true")
  Call<ResponseBody> pdfForRevision(@Header("Authorization") String authorization,
      @Path("revision_id") int revisionId);

  @GET("responses/revisions/{revision_id}") Observable<RevisionedResponse.Revision> fullResponseRevision(
      @Header("Authorization") String authorization, @Path("revision_id") int revisionId);

  /**
   * Takes no token; only the request body is sent.
   */
  @POST("users/forgot") Observable<User> recoverPassword(@Body PasswordRecoveryRequest request);
}

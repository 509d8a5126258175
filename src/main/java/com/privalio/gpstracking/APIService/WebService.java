/*
 * Declares the HTTP calls the app makes. Retrofit turns each method into a request against the
 * base URL that MainApplication builds from the stored server address, and Jackson maps the JSON
 * replies onto the model classes. The paths have no leading slash, so they are resolved under that
 * base.
 */
package com.privalio.gpstracking.APIService;

import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Server;
import com.privalio.gpstracking.Model.User;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WebService {

    /**
     * Sends the credentials form-encoded. The returned User becomes the session user.
     */
    @FormUrlEncoded
    @POST("api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);

    @GET("api/server")
    Call<Server> getServer();

    @GET("api/devices")
    Call<List<Device>> getDevices();

    @GET("api/devices")
    Call<List<Device>> getDevices(@Query("id") long id);

    @GET("api/positions")
    Call<List<Position>> getPositions(@Query("deviceId") long deviceId);

    @POST("api/commands/send")
    Call<Object> sendCommand(@Body Map<String, Object> command);

    /**
     * from and to are sent exactly as given; ReportConfigure formats them as ISO-8601 times with a
     * zone offset.
     */
    @GET("api/reports/route")
    Call<List<Position>> getRoute(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    @PUT("api/users/{id}")
    Call<User> updateUser(@Path("id") long id, @Body User user);
}

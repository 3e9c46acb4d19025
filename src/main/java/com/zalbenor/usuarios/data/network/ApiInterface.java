/*
 * The backend calls outside the assist API: sign-in, profile, services, version check, card,
 * trips and trip cancellation.
 */
package com.zalbenor.usuarios.data.network;

import com.zalbenor.usuarios.data.network.model.CheckVersion;
import com.zalbenor.usuarios.data.network.model.Datum;
import com.zalbenor.usuarios.data.network.model.Service;
import com.zalbenor.usuarios.data.network.model.Token;
import com.zalbenor.usuarios.data.network.model.User;

import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Retrofit resolves each path against the client's base URL. Each call returns a cold Observable
 * that sends its request when subscribed.
 */
public interface ApiInterface {

    @POST("user/oauth/token")
    Observable<Token> login(@Body HashMap<String, Object> params);

    @GET("user/details")
    Observable<User> profile();

    @GET("user/services")
    Observable<List<Service>> services();

    @POST("user/checkversion")
    Observable<CheckVersion> checkVersion(@Body HashMap<String, Object> params);

    @POST("user/card")
    Observable<Object> card(@Body HashMap<String, Object> params);

    /**
     * Both trip lists are parsed into Datum objects, one per array element.
     */
    @GET("user/trips")
    Observable<List<Datum>> pastTrip();

    @GET("user/upcoming/trips")
    Observable<List<Datum>> upcomingTrip();

    @POST("user/cancel/request")
    Observable<Object> cancelRequest(@Body HashMap<String, Object> params);
}

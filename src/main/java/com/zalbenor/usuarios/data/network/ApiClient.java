/*
 * Builds the Retrofit client that both backend interfaces share (RxJava2 calls, Gson bodies) and
 * adds the stored session token to every request. The base URL is BuildConfig.BASE_URL unless
 * the system property api.base.url names another backend.
 */
package com.zalbenor.usuarios.data.network;

import android.text.TextUtils;

import com.zalbenor.usuarios.BuildConfig;
import com.zalbenor.usuarios.MvpApplication;
import com.zalbenor.usuarios.data.SharedHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {

    private static Retrofit retrofit;

    private ApiClient() {
    }

    public static ApiInterface get() {
        return retrofit().create(ApiInterface.class);
    }

    static synchronized Retrofit retrofit() {
        String url = System.getProperty("api.base.url", BuildConfig.BASE_URL);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url)) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request.Builder request = chain.request().newBuilder()
                        .header("Accept", "application/json");
                String token = SharedHelper.getKey(MvpApplication.getInstance(), "access_token", null);
                if (!TextUtils.isEmpty(token)) request.header("Authorization", "Bearer " + token);
                return chain.proceed(request.build());
            }).build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}

/*
 * Application object: keeps the app-wide state that screens share (the ride being requested, the
 * current trip, whether the ride OTP is shown) and the context that the network clients read the
 * stored token from.
 */
package com.zalbenor.usuarios;

import android.app.Application;

import com.zalbenor.usuarios.data.network.model.Datum;

import java.util.HashMap;

public class MvpApplication extends Application {

    /** Origin and destination of the request being built: s_/d_ address, latitude, longitude. */
    public static HashMap<String, Object> RIDE_REQUEST = new HashMap<>();
    public static Datum DATUM;
    public static boolean showOTP;

    private static MvpApplication instance;

    public static MvpApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}

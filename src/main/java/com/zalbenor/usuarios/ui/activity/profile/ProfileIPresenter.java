/*
 * Contract for the profile screen's presenter: load the profile, upload edits as text fields plus
 * a multipart file part, and check an email and phone.
 */
package com.zalbenor.usuarios.ui.activity.profile;

import com.zalbenor.usuarios.base.MvpPresenter;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Part;

public interface ProfileIPresenter<V extends ProfileIView> extends MvpPresenter<V> {
    void profile();

    void update(HashMap<String, RequestBody> data, @Part MultipartBody.Part file);

    void verifyCredentials(String email, String phone);
}

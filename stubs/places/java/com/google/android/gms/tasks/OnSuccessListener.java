/* Stand-in for Google Play services' OnSuccessListener (Places stand-in). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

/* Stand-in for Google Play services' OnFailureListener (Places stand-in). */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

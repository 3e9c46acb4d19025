/*
 * What every MVP view offers its presenter: a place to report a failure.
 */
package com.zalbenor.usuarios.base;

public interface MvpView {
    void onError(Throwable e);
}

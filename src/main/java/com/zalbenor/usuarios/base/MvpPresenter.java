/*
 * What every MVP presenter offers its view: attach on start, detach on destroy.
 */
package com.zalbenor.usuarios.base;

public interface MvpPresenter<V extends MvpView> {
    void attachView(V mvpView);

    void onDetach();
}

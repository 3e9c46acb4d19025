/*
 * Presenter base: holds the attached view and the running calls, which are dropped on detach so
 * no reply reaches a destroyed screen.
 */
package com.zalbenor.usuarios.base;

import io.reactivex.disposables.CompositeDisposable;

public class BasePresenter<V extends MvpView> implements MvpPresenter<V> {

    protected final CompositeDisposable disposables = new CompositeDisposable();
    private V mvpView;

    @Override
    public void attachView(V mvpView) {
        this.mvpView = mvpView;
    }

    @Override
    public void onDetach() {
        disposables.clear();
        mvpView = null;
    }

    public V getMvpView() {
        return mvpView;
    }
}

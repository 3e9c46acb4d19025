/*
 * Presenter base: holds the attached view and the running calls, which are dropped on detach so
 * no reply reaches a destroyed screen. A call runs on an io thread and answers on the main thread,
 * a failure going to the view's onError.
 */
package com.zalbenor.usuarios.base;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class BasePresenter<V extends MvpView> implements MvpPresenter<V> {

    private final CompositeDisposable disposables = new CompositeDisposable();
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

    protected <T> void call(Observable<T> request, Consumer<T> onSuccess) {
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, e -> getMvpView().onError(e)));
    }

    public V getMvpView() {
        return mvpView;
    }
}

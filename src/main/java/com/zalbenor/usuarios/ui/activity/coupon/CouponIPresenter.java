/*
 * Presenter contract for the coupon screen, with a single no-argument coupon() call.
 */
package com.zalbenor.usuarios.ui.activity.coupon;

import com.zalbenor.usuarios.base.MvpPresenter;

public interface CouponIPresenter<V extends CouponIView> extends MvpPresenter<V> {


    void coupon();

}

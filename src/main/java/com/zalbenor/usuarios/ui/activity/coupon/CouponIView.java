/*
 * View callbacks for the coupon screen. They receive a PromoResponse on success, or the Throwable
 * on failure.
 */
package com.zalbenor.usuarios.ui.activity.coupon;

import com.zalbenor.usuarios.base.MvpView;
import com.zalbenor.usuarios.data.network.model.PromoResponse;

public interface CouponIView extends MvpView {

    void onSuccess(PromoResponse promoResponse);

    void onError(Throwable e);

}

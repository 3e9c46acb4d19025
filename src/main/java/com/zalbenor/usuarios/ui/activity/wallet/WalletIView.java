/*
 * View contract for the wallet screen, which receives the wallet result or the error.
 */
package com.zalbenor.usuarios.ui.activity.wallet;

import com.zalbenor.usuarios.base.MvpView;
import com.zalbenor.usuarios.data.network.model.AddWallet;

public interface WalletIView extends MvpView {
    void onSuccess(AddWallet object);

    void onError(Throwable e);
}

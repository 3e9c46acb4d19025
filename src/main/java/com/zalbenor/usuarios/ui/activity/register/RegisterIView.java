/*
 * View contract of the registration flow; only its error callback is named here.
 */
package com.zalbenor.usuarios.ui.activity.register;

import com.zalbenor.usuarios.base.MvpView;

public interface RegisterIView extends MvpView {
}

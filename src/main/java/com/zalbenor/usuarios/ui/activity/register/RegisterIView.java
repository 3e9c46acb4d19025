/*
 * View contract of the registration flow; it adds nothing to the error callback of MvpView.
 */
package com.zalbenor.usuarios.ui.activity.register;

import com.zalbenor.usuarios.base.MvpView;

public interface RegisterIView extends MvpView {
}

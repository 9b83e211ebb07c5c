/*
 * Operations a presenter calls on its screen: close it, toggle progress, provide a Context.
 */
package net.midario.thunderkhloud.lightning.presenter;

import android.content.Context;

public interface IBasePresenterView {
    void endView();
    void showProgressDialog();
    void dismissProgressDialog();
    Context getContext();
}

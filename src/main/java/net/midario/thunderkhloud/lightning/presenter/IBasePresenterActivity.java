/*
 * Marks presenter views that are activities, adding no methods of its own.
 */
package net.midario.thunderkhloud.lightning.presenter;

public interface IBasePresenterActivity extends IBasePresenterView {

}

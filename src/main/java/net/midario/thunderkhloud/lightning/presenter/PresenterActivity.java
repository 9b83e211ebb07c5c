/*
 * Hosts a BasePresenter in an activity. The presenter is bound while the activity is resumed and
 * unbound on pause. It survives recreation by being stored in PresenterManager during
 * onSaveInstanceState and fetched back in onCreate. The activity is also the presenter's view: it
 * finishes itself to end the view and shows a single reusable progress dialog.
 */
package net.midario.thunderkhloud.lightning.presenter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import net.midario.thunderkhloud.lightning.KHBaseActivity;

public abstract class PresenterActivity<P extends BasePresenter> extends KHBaseActivity implements IBasePresenterActivity {

    private ProgressDialog progressDialog;

    protected P presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A presenter is created first so its class name can be used as the key for restoring
        // the cached presenter; the cached one replaces it when present.
        createPresenter();
        if (savedInstanceState != null && presenter != null) {
            PresenterManager pm = PresenterManager.getInstance();
            P restored = pm.restorePresenter(savedInstanceState, presenter.getClass().getSimpleName());
            if (restored != null) {
                presenter = restored;
            }
        }
    }

    /**
     * Must assign presenter; onPause, onResume and onSaveInstanceState use it without a null
     * check.
     */
    protected abstract void createPresenter();

    @Override
    protected void onPause() {
        super.onPause();
        presenter.unbindView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.bindView(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PresenterManager pm = PresenterManager.getInstance();
        // Only the numeric cache id goes into the Bundle, under the presenter's simple class name,
        // so onCreate reads it back with the same key.
        pm.savePresenter(presenter, outState, presenter.getClass().getSimpleName());
    }

    @Override
    public void endView() {
        finish();
    }

    @Override
    public void showProgressDialog() {
        // The dialog is created once and reused, and the user cannot cancel it.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    @Override
    public void dismissProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }
}

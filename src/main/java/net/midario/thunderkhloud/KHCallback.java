/*
 * A Retrofit callback base that passes a body to onSuccessfulResponse only when the HTTP status is
 * successful and the app-prefixed error header is absent. Every other outcome, network failure
 * included, is only logged.
 */
package net.midario.thunderkhloud;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public abstract class KHCallback<M> implements Callback<M> {

  private Context context;

  public KHCallback(Context context) {
    this.context = context;
  }

  @Override
  public void onFailure(Call<M> call, Throwable t) {
    Timber.e(t.getMessage());
  }

  @Override
  public void onResponse(Call<M> call, Response<M> response) {
    String prefix = context.getString(R.string.app_prefix);
    if (response.isSuccessful() && response.headers().get(String.format("%serror", prefix)) == null) {
      onSuccessfulResponse(response.body());
    }
    else if (response.headers().get(String.format("%serror", prefix)) != null) {
      Timber.e(response.headers().get(String.format("%serror", prefix)));
    }
    else {
      Timber.e("Something went wrong.");
    }
  }

  protected abstract void onSuccessfulResponse(M body);

}

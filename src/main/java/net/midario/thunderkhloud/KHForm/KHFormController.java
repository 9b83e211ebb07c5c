package net.midario.thunderkhloud.KHForm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Date;

import net.midario.thunderkhloud.KHOkHttpClientFactory;
import net.midario.thunderkhloud.R;
import net.midario.thunderkhloud.lightning.model.GsonUTCDateAdapter;
import net.midario.thunderkhloud.lightning.model.SuperClassExclusionStrategy;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Basic library wrapper class for trivially POST-ing JSON to the
 * form endpoint.
 */
public class KHFormController extends KHOkHttpClientFactory {

    //region Properties

    /**
     * How we will post the JSON data
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The API key sent as a header with each post.
     */
    private String apiKey;

    /**
     * The Gson instance
     */
    private Gson gson = new GsonBuilder()
            .addDeserializationExclusionStrategy(new SuperClassExclusionStrategy())
            .addSerializationExclusionStrategy(new SuperClassExclusionStrategy())
            .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
            .create();

    //endregion
    //region Construction

    /**
     * Pass in a context to unwrap!
     */
    public KHFormController(Context context) {
        // Passes false to the factory constructor; what that flag controls lives in
        // KHOkHttpClientFactory.
        super(context, false);
    }

    @Override
    protected void setValuesFromContext(Context context) {
        // The super call runs first, so the URL, prefix and key set below replace anything the
        // factory assigned from the context.
        super.setValuesFromContext(context);
        setBaseUrl(context.getString(R.string.khform_post_url));
        setPrefix("khf-");
        // The key comes from a string resource, so every instance built from the same resources
        // sends the same key.
        apiKey = context.getString(R.string.khf_api_key);
    }

    @Override
    protected void addAppSpecificHeaders(Request.Builder builder) {
        super.addAppSpecificHeaders(builder);
        // The apikey header is added only when apiKey is non-null, so a missing key sends the
        // request without that header.
        addHeaderIfArgumentNotNull(builder, "apikey", apiKey);
    }

    //endregion
    //region Posting data

    public void postData(final Object object) {
        // Serialized with the shared gson, which applies SuperClassExclusionStrategy and writes
        // Date fields through GsonUTCDateAdapter.
        final String json = gson.toJson(object);
        postData(json);
    }

    /**
     * Posts asynchronously and returns at once; the callbacks report nothing back, so callers never learn
     * whether the post succeeded.
     */
    public void postData(final String json) {
        OkHttpClient client = getClient();
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(baseUrl)
                .post(body)
                .build();
        // enqueue runs the call on OkHttp's dispatcher threads, so this method is safe to call
        // from the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.body().close();
            }
        });
    }

    //endregion
}

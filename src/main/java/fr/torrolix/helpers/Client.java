/*
 * Builds one HTTP request per instance and sends it through a single shared OkHttp client. Setter
 * methods put headers, the HTTP method and the body onto this instance's Request.Builder. Then
 * get, post, put or delete sets the URL and queues the call. OkHttp runs the callbacks on a
 * background thread, and request() posts each outcome to the main looper of the stored Context.
 * Set the body and headers before calling a verb method, because the verb methods other than
 * delete do not choose the HTTP method themselves.
 */
package fr.torrolix.helpers;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import fr.torrolix.BuildConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Client {
    /**
     * Static, so every constructor and every with() call replaces it. request() uses it only to
     * find the main looper, so the most recently supplied Context is the one used.
     */
    private static Context context;
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public static final MediaType JPG
            = MediaType.parse("image/jpg");

    /**
     * One client for all instances, so they share its connection pool and its 30-second read
     * timeout.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Collects headers, the method and the body until request() builds it. State set here stays on
     * this instance after a request is sent.
     */
    private Request.Builder requestBuilder = null;
    /**
     * The last queued call, kept so cancel() can reach it.
     */
    private Call call;

    private MultipartBody.Builder mulitPartbuilder = null;

    /**
     * The access token is read once, here, so a token change after construction does not reach
     * this instance. The Authorization header is added only when BuildConfig.IS_DEBUG is set.
     */
    public Client(Context cont){
        context = cont;
        requestBuilder = new Request.Builder();
        requestBuilder.addHeader("NM-Application-ID", "YOUR_APP_ID");
        requestBuilder.addHeader("APP-OS", "android");

        if(BuildConfig.IS_DEBUG)
            requestBuilder.addHeader("Authorization", getCredentials());

        requestBuilder.addHeader("APP-Build", "3.11.2");
        requestBuilder.addHeader("NM-Access-Token", Helper.getAccessToken());
    }

    // Basic auth header used on debug builds only
    private String getCredentials(){
        return "Basic " + Base64.encodeToString(
                String.format("%s:%s", "YOUR_USERNAME", "YOUR_PASSWORD").getBytes(), Base64.NO_WRAP);
    }

    public static Client with(Context cont){
        context = cont;
        return new Client(cont);
    }

    /**
     * Does nothing before a request has been sent. A cancelled OkHttp call ends in onFailure, so
     * the callback gets onFailure(0, null, e).
     */
    public void cancel(){
        if(call != null )
            call.cancel();
    }

    /**
     * Parts are named by their position in the list: two arrays give img_0/img_0.jpg and
     * img_1/img_1.jpg, each sent as image/jpg. Also switches the method to POST.
     */
    public void setMultiPart(List<byte []> multiPart){
        mulitPartbuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        int index = 0;
        for(byte [] part : multiPart){
            mulitPartbuilder.addFormDataPart("img_"+index, "img_"+index+".jpg", RequestBody.create(JPG, part));
            index++;
        }
        requestBuilder.post(mulitPartbuilder.build());
    }

    /**
     * addHeader appends rather than replaces, so calling this twice with the same key sends both
     * values. Call deleteHeader first to replace a value.
     */
    public void setHeader(String key, String value){
        requestBuilder.addHeader(key, value);
    }

    public void setHeaders(Map<String, String> headers){
        for(String key : headers.keySet())
            requestBuilder.addHeader(key, headers.get(key));
    }

    /**
     * A null body leaves the method unchanged, which is GET unless another setter has run.
     */
    public void setPostContent(RequestBody data){
        if(data != null)
            requestBuilder.post(data);
    }

    public void setPutContent(String data){
        if(data != null)
            requestBuilder.put(RequestBody.create(JSON, data));
    }
    
    /**
     * Sends PUT with an empty JSON body, because OkHttp requires a body for PUT.
     */
    public void setPutContent(){
        requestBuilder.put(RequestBody.create(JSON, ""));
    }

    public void setDelete(){
        requestBuilder.delete();
    }

    public void setDeleteContent(String data){
        if(data != null)
            requestBuilder.delete(RequestBody.create(JSON, data));
    }

    /**
     * Produces a url-encoded POST whose fields follow the map's iteration order.
     */
    public void setPostForm(Map<String, String> formData){
        FormBody.Builder formBuilder = new FormBody.Builder();
        for(String key : formData.keySet()){
            formBuilder.add(key,formData.get(key));
        }

        requestBuilder.post(formBuilder.build());
    }

    /**
     * get, post and put only send the request; the method is whatever the setters chose. For
     * example, get() after setPostContent() sends a POST.
     */
    public void get(String url, ClientCallback callback){
        request(url, callback);
    }

    public void post(String url, ClientCallback callback){
        request(url, callback);
    }

    public void put(String url, ClientCallback callback){
        request(url, callback);
    }

    /**
     * Forces DELETE with no body, replacing any method or body set earlier, including one from
     * setDeleteContent.
     */
    public void delete(String url, ClientCallback callback){
        requestBuilder.delete();
        request(url, callback);
    }

    public void deleteHeader(String header){
        requestBuilder.removeHeader(header);
    }


    /**
     * Success and HTTP errors both arrive on the main thread. A transport failure gives status 0,
     * a null body and the exception.
     */
    private void request(String url, final ClientCallback callback){
        Log.d("Client", url);
        requestBuilder.url(url);

        // Replaces the previous call, so cancel() afterwards affects only this one.
        call = client.newCall(requestBuilder.build());
        final Handler mainHandler = new Handler(context.getMainLooper());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null)
                            callback.onFailure(0, null, e);
                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read fully on the background thread because it can be consumed only
                // once and must not be read on the main thread. A connection lost while reading it
                // is reported as a transport failure.
                final String resp;
                try {
                    resp = response.body().string();
                } catch (IOException e) {
                    // Routes a failed body read through the same path as a transport failure.
                    onFailure(call, e);
                    return;
                }

                // isSuccessful covers codes 200 to 299. A 404, for example, becomes onFailure(404,
                // body, null).
                if (response.isSuccessful()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(callback != null)
                                callback.onSuccess(resp);
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(callback != null)
                                callback.onFailure(response.code(), resp, null);
                        }
                    });
                }
            }
        });
    }


    /**
     * Exactly one method runs per request, always on the main thread. exception is null for HTTP
     * errors; statusCode is 0 and body is null for transport failures.
     */
    public interface ClientCallback{
        void onSuccess(String body);

        void onFailure(int statusCode, String body, IOException exception);

    }



}

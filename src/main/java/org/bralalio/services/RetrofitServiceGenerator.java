/*
 * Builds Retrofit service interfaces that use Gson for JSON bodies and an OkHttp client that logs
 * request and response headers. Each call replaces the shared static Retrofit builder and
 * instance, while the OkHttp builder and its logging interceptor persist across calls.
 */
package org.bralalio.services;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitServiceGenerator {
    private static Retrofit retrofit;
    private static Retrofit.Builder builder;
    // Request bodies may carry credentials, so they are not logged
    private static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS);
    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    public static <S> S  createServie(Class<S> serviceClass, String baseUrl) {
        if (baseUrl == null) {
            builder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create());
        } else {
            builder = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create());
        }

        retrofit = builder.build();

        // The client builder is shared, so this check keeps repeated calls from stacking the same
        // interceptor and logging each header set several times.
        if (!httpClient.interceptors().contains(loggingInterceptor)) {
            httpClient.addInterceptor(loggingInterceptor);
        }

        // Adding the above client settings to the service builder
        builder.client(httpClient.build());

        // Rebuilding the retrofit object
        retrofit = builder.build();
        return retrofit.create(serviceClass);
    }
}

/*
 * Keeps one Retrofit instance for the app API base address and hands out Service proxies from it.
 * The instance is built on the first getService call and reused afterwards, so the converters,
 * RxJava2 call adapter and timeouts set here apply to every request made through the returned
 * Service.
 */
package com.fentalia.meikangpatient.retrofit;

import com.fentalia.meikangpatient.api.Service;
import com.fentalia.meikangpatient.constants.IPConstants;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitUtil {

    /**
     * Null until the first getInstance call, then kept for the life of the process.
     */
    private static Retrofit retrofit;

    private RetrofitUtil() {

    }

    /**
     * 获取Retrofit实例
     */
    private static Retrofit getInstance() {
        if (null == retrofit) {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(IPConstants.server("https://cloud.carehub.example/medical-cloud/app/"));
            // Scalars is registered before Gson because Retrofit asks converter factories in order
            // and Gson accepts any type, so String and primitive bodies must be claimed first.
            retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
            retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
            clientBuilder.readTimeout(60, TimeUnit.SECONDS);
            retrofitBuilder.client(clientBuilder.build());
            retrofit = retrofitBuilder.build();
        }
        return retrofit;
    }

    /**
     * 获取接口Service实例
     */
    public static Service getService() {
        // Each call asks the cached Retrofit for a new proxy of Service.
        return getInstance().create(Service.class);
    }

}

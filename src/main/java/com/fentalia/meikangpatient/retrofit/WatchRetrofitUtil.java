/*
 * Keeps a second, separate Retrofit instance whose base address is the watch service path, and
 * hands out Service proxies from it. The same Service interface is created here as in
 * RetrofitUtil, so relative paths in its methods resolve against this base instead. The instance
 * is built on first use and then reused.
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

public class WatchRetrofitUtil {

    private static Retrofit retrofit;

    private WatchRetrofitUtil() {

    }

    /**
     * 获取Retrofit实例
     */
    private static Retrofit getInstance() {
        // Lazy creation: the builder work runs only while the field is still null, so later calls
        // return the stored instance.
        if (null == retrofit) {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(IPConstants.server("https://cloud.carehub.example/MedicalSystemWatchService/watchapi/"));
            retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
            retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // Connect timeout 30 seconds and read timeout 60 seconds, matching RetrofitUtil.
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

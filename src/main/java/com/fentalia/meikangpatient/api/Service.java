/*
 * Declares the HTTP endpoints the app calls as a Retrofit interface, whose implementation Retrofit
 * generates at runtime. Every method sends a form-url-encoded POST to a path relative to the
 * Retrofit base URL. The entries of the caller's map become the form fields. The response body
 * comes back as an RxJava Observable of String, so any parsing of the reply is left to the
 * subscriber. Calling a method makes no request; each subscription to the returned Observable
 * sends its own request. The interface holds no state, so only the callers decide the order of
 * calls.
 */
package com.fentalia.meikangpatient.api;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit can build this interface only when its instance has an RxJava call adapter for the
 * Observable return type and a converter that yields the body as a String. A null key or value in
 * any field map makes Retrofit throw IllegalArgumentException while it builds the request.
 */
public interface Service {

    /**
     * Paths have no leading slash, so they are appended to the base URL's own path instead of
     * replacing it; with a base URL ending in /api/, this posts to /api/login.
     */
    @FormUrlEncoded
    @POST("login")
    Observable<String> login(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("finddevice")
    Observable<String> finddevice(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("getgps")
    Observable<String> getgps(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("setphone")
    Observable<String> setphone(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("getDrByHosp")
    Observable<String> getDrByHosp(@FieldMap Map<String, String>map);
    
    /**
     * The mixed-case segment is sent exactly as written, because Retrofit does not change the case
     * of path strings.
     */
    @FormUrlEncoded
    @POST("Physicalexam/getList")
    Observable<String> Physicalexam_getList(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("patientSN/list")
    Observable<String> patientSN_list(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("patientSN/binding")
    Observable<String> patientSN_binding(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("patientSN/relieve")
    Observable<String> patientSN_relieve(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("patientSN/updateBinding")
    Observable<String> patientSN_updateBinding(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("sign/apply")
    Observable<String> sign_apply(@FieldMap Map<String, String>map);

    @FormUrlEncoded
    @POST("sign/list")
    Observable<String> sign_list(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("register/verify_code")
    Observable<String> register_verify_code(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("register")
    Observable<String> register(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("resetByMobile/verify_code")
    Observable<String> resetByMobile_verify_code(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("resetByMobile")
    Observable<String> resetByMobile(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("changePasswordByMobile")
    Observable<String> changePasswordByMobile(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("getTestProjectItem")
    Observable<String> getTestProjectItem(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("addFamily")
    Observable<String> addFamily(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("getFamilyList")
    Observable<String> getFamilyList(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("testresult/getListByDay")
    Observable<String> testresult_getListByDay(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("testresult/get")
    Observable<String> testresult_get(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("testresult/get2")
    Observable<String> testresult_get2(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("testReferenceValue/get")
    Observable<String> testReferenceValue_get(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("getAllTestProjectKind")
    Observable<String> getAllTestProjectKind(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("testresult/set")
    Observable<String> testresult_set(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("getBluetoothPackage")
    Observable<String> getBluetoothPackage(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("dean/baseOperate/appVersion/Get")
    Observable<String> dean_baseOperate_appVersion_Get(@FieldMap Map<String, String>map);
    
    /**
     * Although the path names an image upload, this method is form-url-encoded like its
     * neighbours, not multipart, so the image has to travel as a string value in the map.
     */
    @FormUrlEncoded
    @POST("dean/patient/uploadPatientImage")
    Observable<String> dean_patient_uploadPatientImage(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("dean/patient/archives/Get")
    Observable<String> dean_patient_archives_Get(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("dean/patient/archives/Set")
    Observable<String> dean_patient_archives_Set(@FieldMap Map<String, String>map);
    
    @FormUrlEncoded
    @POST("dean/patient/archives/Update")
    Observable<String> dean_patient_archives_Update(@FieldMap Map<String, String>map);
}

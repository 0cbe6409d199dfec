package com.fentalia.meikangpatient.constants;

public class IPConstants {
    /**
     * All endpoints share one host except the list service, which is reached by a fixed IP and
     * port.
     */
    public static final String BASE_URL = "http://app-server.example/medical-cloud/app/";
    public static final String newurl = "http://app-server.example/rentsys/app/";//新的URL拼接部分
    public static final String httpurlWatch="http://app-server.example/MedicalSystemWatchService/watchapi/";
    public static final String httpurlinfo="http://app-server.example/release/app/";
    public static final String httpurlgetlist="http://203.0.113.10:6670/release/app/";
    /**
     * No trailing slash, unlike the other bases, so relative image paths must start with "/".
     */
    public static final String httpimageinfo="http://app-server.example";

    /**
     * The setting "meikang.server" (scheme, host and port) points every coded server address at
     * another machine: the address keeps its path and takes the setting's scheme, host and port.
     * Unset, the coded address stands.
     */
    public static String server(String url) {
        String server = System.getProperty("meikang.server");
        return server == null ? url : server + url.replaceFirst("^[a-zA-Z]+://[^/]*", "");
    }
}

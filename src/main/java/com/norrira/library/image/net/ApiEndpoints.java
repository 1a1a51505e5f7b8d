package com.norrira.library.image.net;

/**
 * The ad server's endpoints. The server's address is a setting: the app sets it before the first
 * request, for example http://127.0.0.1:8080.
 */
public class ApiEndpoints {

    private static String server = "";

    public static void setServer(String address) {
        server = address;
    }

    public static String bidUrl() {
        return server + "/bid";
    }

    public static String tokenUrl() {
        return server + "/token";
    }
}

package com.garnefen.clientapp;

public class Constants {

    /**
     * Base URL for all Retrofit calls; the trailing "/" lets relative endpoint paths resolve under
     * it. The system property "clientapp.api.url" points it elsewhere, such as a server on this
     * machine.
     */
    public static final String DOMAIN = System.getProperty("clientapp.api.url", "https://news-portal.example/");

    public static final String QUERY = "query";
    public static final String CATEGORY_ID = "category_id";

    public static final String NEWS_ID = "object";
    public static final String NEWS_POSITION = "news_position";

    public static final long DEFAULT_PARENT_CATEGORY_ID = 37;

    public static final int POSITION_REQUEST = 1;

}

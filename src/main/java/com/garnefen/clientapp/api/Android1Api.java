/*
 * Declares Retrofit GET requests that all go to /api/v1 and are told apart by the action query
 * parameter. Each argument becomes the named query parameter, and every method returns a Call that
 * can be executed or enqueued. The requests cover a single news item, a news list by category, a
 * search by q within a category, and categories by parent id, with start and limit paging on the
 * lists. Retrofit leaves out query parameters whose value is null, so a null Long id is not sent.
 */
package com.garnefen.clientapp.api;

import com.garnefen.clientapp.model.CategoryApiModel;
import com.garnefen.clientapp.model.NewsApiModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Android1Api {
    @GET("/api/v1")
    Call<NewsApiModel> getNewsItem(@Query("action") String action, @Query("language") String language,
                                   @Query("id") Long newsId);

    @GET("/api/v1")
    Call<List<NewsApiModel>> getNewsList(@Query("action") String action, @Query("category_id") Long categoryId,
                                         @Query("language") String language, @Query("start") int start,
                                         @Query("limit") int limit);
    @GET("/api/v1")
    Call<List<NewsApiModel>> searchNews(@Query("action") String action, @Query("q") String query,
                                        @Query("language") String language, @Query("category_id") Long categoryId,
                                        @Query("start") int start, @Query("limit") int limit);
    @GET("/api/v1")
    Call<List<CategoryApiModel>> getCategoriesList(@Query("action") String action,
                                                   @Query("language") String language, @Query("parent_id") Long parentId,
                                                   @Query("start") int start, @Query("limit") int limit);
}

package com.garnefen.clientapp.model;

import java.util.Date;

/**
 * One news item as the portal API sends it. Gson fills the fields by name; date uses App's Gson
 * date pattern.
 */
public class NewsApiModel {

    private Long id;
    private String title;
    private Date date;
    private Long categoryId;
    private String altName;
    private String categoryName;
    private String tags;
    private String shortStory;
    private String fullStory;
    private String xfieldImg;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getAltName() {
        return altName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getTags() {
        return tags;
    }

    public String getShortStory() {
        return shortStory;
    }

    public String getFullStory() {
        return fullStory;
    }

    public String getXfieldImg() {
        return xfieldImg;
    }
}

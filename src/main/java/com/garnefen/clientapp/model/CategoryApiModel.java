package com.garnefen.clientapp.model;

/**
 * One category as the portal API sends it. Gson fills the fields by name.
 */
public class CategoryApiModel {

    private Long id;
    private Long parentId;
    private int position;
    private String name;

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }
}

package com.galverix.faceflag.entities;

/**
 * One row of the poetry type choice: the id goes to the next query, the name is what a spinner shows.
 */
public class PoetryType {
    private Integer id;
    private String name;

    public PoetryType(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}

package com.galverix.faceflag.entities;

/**
 * One row of the language choice: the id goes to the next query, the name is what a spinner shows.
 */
public class Language {
    private Integer id;
    private String name;

    public Language(Integer id, String name) {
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

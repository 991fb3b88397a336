/*
 * Read-only record of one poem: its id, the ids linking it to a poet, a poetry type and a
 * language, and its text. The ids are boxed Integer, so each may be null and is returned as
 * stored.
 */
package com.galverix.faceflag.entities;

public class Poetry {
    private Integer id;
    private Integer poetId;
    private Integer poetryTypeId;
    private Integer languageId;
    private String description;

    public Poetry(Integer id, Integer poetId, Integer poetryTypeId, Integer languageId, String description) {
        this.id = id;
        this.poetId = poetId;
        this.poetryTypeId = poetryTypeId;
        this.languageId = languageId;
        this.description = description;
    }

    public Integer getId() {
        return id;
    }

    public Integer getPoetId() {
        return poetId;
    }

    public Integer getPoetryTypeId() {
        return poetryTypeId;
    }

    public Integer getLanguageId() {
        return languageId;
    }

    public String getDescription() {
        return description;
    }
}

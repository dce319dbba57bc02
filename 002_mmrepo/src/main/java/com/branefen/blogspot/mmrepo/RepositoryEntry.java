/*
 * A module's listing in a repository index (name, version, maintainer and download URL), set only
 * by Gson from JSON and read through the getters.
 */
package com.branefen.blogspot.mmrepo;

import com.google.gson.annotations.Expose;

public class RepositoryEntry {

    /**
     * A Gson built with excludeFieldsWithoutExposeAnnotation, like the one in JsonUtils, reads
     * only fields marked so; without the mark this field would stay null.
     */
    @Expose(serialize = true, deserialize = true)
    private String name;

    @Expose(serialize = true, deserialize = true)
    private String version;

    @Expose(serialize = true, deserialize = true)
    private String maintainer;

    @Expose(serialize = true, deserialize = true)
    private String url;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMaintainer() {
        return maintainer;
    }

    public String getURL() {
        return url;
    }
}

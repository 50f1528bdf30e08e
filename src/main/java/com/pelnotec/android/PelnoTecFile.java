package com.pelnotec.android;

/**
 * A file stored on PelnoTec, as the upload reply describes it: the url it is served from, its
 * name and its type.
 */
public class PelnoTecFile {
    private String url;
    private String name;
    private int type;

    PelnoTecFile(String url, String name, int type) {
        this.url = url;
        this.name = name;
        this.type = type;
    }

    /**
     * @return the url the file is served from
     */
    public String getUrl() {
        return url;
    }
}

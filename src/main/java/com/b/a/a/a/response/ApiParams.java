/*
 * Holds eight text properties of a media item (title, description, url, thumbnail, duration,
 * width, height and format) through plain getters and setters with no logic between them. Every
 * field starts as an empty string, so a fresh instance returns no null until a setter is given
 * one.
 */
package com.b.a.a.a.response;

public class ApiParams {
    private String title = "";
    private String description = "";
    private String url = "";
    private String thumbnail = "";
    private String duration = "";
    /**
     * Width, height and duration are kept as text, not numbers, so callers must parse them before
     * doing arithmetic; nothing checks that they hold digits.
     */
    private String width = "";
    private String height = "";
    private String format = "";

    /**
     * Repeats the field initializers, so every property is an empty string after construction.
     */
    public ApiParams() {
        this.title = "";
        this.description = "";
        this.url = "";
        this.thumbnail = "";
        this.duration = "";
        this.width = "";
        this.height = "";
        this.format = "";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}

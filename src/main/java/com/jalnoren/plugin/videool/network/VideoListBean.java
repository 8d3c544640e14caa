/*
 * Gson model of the video list reply: a status string and a list of items, each with a name, an
 * iqiyiId, a standby URL, an image URL, a category and an integer type. Fields are filled by
 * reflection, so there are getters only; a missing key leaves null, or 0 for type.
 */
package com.jalnoren.plugin.videool.network;

import java.util.List;

/**
 * The video list the content server answers: status "1" and the items.
 */
public class VideoListBean {

    private String status;
    private List<VideoItem> data;

    public String getStatus() {
        return status;
    }

    public List<VideoItem> getData() {
        return data;
    }

    public static class VideoItem {
        private String name;
        private String iqiyiId;
        private String standbyUrl;
        private String imageUrl;
        private String category;
        private int type;

        public String getName() {
            return name;
        }

        public String getIqiyiId() {
            return iqiyiId;
        }

        public String getStandbyUrl() {
            return standbyUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getCategory() {
            return category;
        }

        public int getType() {
            return type;
        }
    }
}

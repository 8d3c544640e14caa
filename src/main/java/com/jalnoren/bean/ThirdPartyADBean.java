package com.jalnoren.bean;

import java.util.List;

/**
 * A third-party ad: image URLs, landing page, and the impression (pm) and click (cm) tracking
 * URLs.
 */
public class ThirdPartyADBean {

    private List<String> img;
    private String lp;
    private List<String> pm;
    private List<String> cm;

    public List<String> getImg() {
        return img;
    }

    public String getLp() {
        return lp;
    }

    public List<String> getPm() {
        return pm;
    }

    public List<String> getCm() {
        return cm;
    }
}

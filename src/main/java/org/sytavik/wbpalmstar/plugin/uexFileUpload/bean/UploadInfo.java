package org.sytavik.wbpalmstar.plugin.uexFileUpload.bean;

/**
 * One stored file in the school server's answer to an upload, read by Gson. coverUrl is set by
 * the plug-in for a video, from the upload of its thumbnail.
 */
public class UploadInfo {

    private String url;
    private String suffix;
    private String filename;
    private long size;
    private String coverUrl;

    public String getUrl() {
        return url;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }
}

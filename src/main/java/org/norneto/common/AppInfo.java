/*
 * Holds one entry of the promoted-app list as seven string fields, with plain getters and setters
 * and no validation. CommAboutActivity fills a list of these from JSON with Gson, which matches
 * JSON keys to these field names by default, and AppListAdapter displays them.
 */
package org.norneto.common;

public class AppInfo {
    private String chineseName;
    private String appVersion;
    private String useages;
    /**
     * AppListAdapter tries this URL first and falls back to downloadURL2 only when this download
     * fails.
     */
    private String downloadURL1;
    private String packageName;
    private String downloadURL2;
    private String appIconURL;

    public String getAppIconURL() {
        return appIconURL;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getChineseName() {
        return chineseName;
    }

    public String getDownloadURL1() {
        return downloadURL1;
    }

    public String getDownloadURL2() {
        return downloadURL2;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUseages() {
        return useages;
    }

    public void setAppIconURL(String appIconURL) {
        this.appIconURL = appIconURL;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public void setDownloadURL1(String downloadURL1) {
        this.downloadURL1 = downloadURL1;
    }

    public void setDownloadURL2(String downloadURL2) {
        this.downloadURL2 = downloadURL2;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUseages(String useages) {
        this.useages = useages;
    }

}

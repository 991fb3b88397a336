/*
 * Holds one record of app metadata. The constructor takes all twelve values and each getter
 * returns one; there are no setters, so a record cannot change once built.
 * MyFirebaseMessagingService fills one from a push message's JSON and hands it to
 * DatabaseFactory.updateAppInfo. InitService reads getVersion from DatabaseFactory.getAppInfo to
 * choose its start-up path.
 */
package com.galverix.faceflag.entities;

public class AppInfo {
    /**
     * InitService tests this with a strict greater-than: 1.5 takes the short 2 s start-up, while
     * exactly 1.0 or less goes on to the network check.
     */
    private double version;
    private String appPackage;
    private int isFirstRun;
    private String appPath;
    private String about;
    private String policy;
    private String name;
    private String key;
    private String tutorialPath;
    private String feature;
    private String lastUpdate;
    private String contactUs;

    /**
     * Values are positional and ten of them are Strings in a row, so swapping two still compiles.
     * The message service passes them in exactly this order.
     */
    public AppInfo(double version, String appPackage, int isFirstRun, String appPath, String about, String policy, String name, String key, String tutorialPath, String feature, String lastUpdate, String contactUs) {
        this.version = version;
        this.appPackage = appPackage;
        this.isFirstRun = isFirstRun;
        this.appPath = appPath;
        this.about = about;
        this.policy = policy;
        this.name = name;
        this.key = key;
        this.tutorialPath = tutorialPath;
        this.feature = feature;
        this.lastUpdate = lastUpdate;
        this.contactUs = contactUs;
    }

    public double getVersion() {
        return version;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public int getIsFirstRun() {
        return isFirstRun;
    }

    public String getAppPath() {
        return appPath;
    }

    public String getAbout() {
        return about;
    }

    public String getPolicy() {
        return policy;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getTutorialPath() {
        return tutorialPath;
    }

    public String getFeature() {
        return feature;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getContactUs() {
        return contactUs;
    }

    @Override
    public String toString() {
        // lastUpdate is printed without quotes, unlike the other String fields.
        return "AppInfo{" +
                "name='" + name + '\'' +
                ", version=" + version +
                ", appPackage='" + appPackage + '\'' +
                ", isFirstRun=" + isFirstRun +
                ", appPath='" + appPath + '\'' +
                ", about='" + about + '\'' +
                ", policy='" + policy + '\'' +
                ", key='" + key + '\'' +
                ", tutorialPath='" + tutorialPath + '\'' +
                ", feature='" + feature + '\'' +
                ", lastUpdate=" + lastUpdate +
                ", contactUs='" + contactUs + '\'' +
                '}';
    }


}

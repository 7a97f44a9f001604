package org.norneto.common.circle.json;

/**
 * A user's profile; sex 1 is male, 2 female. localImageUrl is the avatar's path on the service and
 * localImageVersion changes with each new avatar.
 */
public class WechatUserInfo {
    private String nickName;
    private int sex;
    private String country;
    private String province;
    private String city;
    private String localImageUrl;
    private int localImageVersion;

    public String getNickName() {
        return nickName;
    }

    public int getSex() {
        return sex;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getLocalImageUrl() {
        return localImageUrl;
    }

    public int getLocalImageVersion() {
        return localImageVersion;
    }
}

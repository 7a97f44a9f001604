/*
 * Holds one circle post: who posted it, its text, picture list, coordinates, address, add time and
 * its comments as a list of CommentInfo. Each field has a plain getter and setter with no checks,
 * so a setter stores any value, null included. The two list setters keep the list they are given,
 * and the getters return that same list, so changes made by a caller show through the object.
 */
package org.norneto.common.circle.json;

import java.util.List;

public class CircleInfo {
    private long circleId;
    private String textMsg;
    /**
     * Each entry is a string for one picture; an empty or null list means the post has no pictures
     * stored here.
     */
    private List<String> pictures;
    private double latitude;
    private double longitude;
    private String address;
    /**
     * Stored as given; nothing here fixes its unit or origin.
     */
    private long addTime;
    private int addressType;
    private int userType;
    private String userId;
    private String nickName;
    private String authorLogoPath;
    private String appName;
    //评论信息
    private List<CommentInfo> commentList;

    /**
     * Prints the ceiling of i/4 for i from 0 to 8. Integer division rounds down, and one is added
     * whenever a remainder is left: i=5 gives 5/4=1, and 5%4=1 makes it 2. i=4 stays at 1. The
     * output is 0, 1, 1, 1, 1, 2, 2, 2, 2.
     */
    public static void main(String[] args) {
        for(int i =0; i<= 8; i++){
            int cur = i/4;
            if(i%4!=0){
                cur += 1;
            }
            System.out.println(cur);
        }
    }

    public long getAddTime() {
        return addTime;
    }

    public String getAddress() {
        return address;
    }

    public int getAddressType() {
        return addressType;
    }

    public String getAppName() {
        return appName;
    }

    public String getAuthorLogoPath() {
        return authorLogoPath;
    }

    public long getCircleId() {
        return circleId;
    }

    public List<CommentInfo> getCommentList() {
        return commentList;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getNickName() {
        return nickName;
    }

    public List<String> getPictures() {
        return pictures;
    }

    public String getTextMsg() {
        return textMsg;
    }

    public String getUserId() {
        return userId;
    }

    public int getUserType() {
        return userType;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAuthorLogoPath(String authorLogoPath) {
        this.authorLogoPath = authorLogoPath;
    }

    public void setCircleId(long circleId) {
        this.circleId = circleId;
    }

    public void setCommentList(List<CommentInfo> commentList) {
        this.commentList = commentList;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPictures(List<String> pictures) {
        this.pictures = pictures;
    }

    public void setTextMsg(String textMsg) {
        this.textMsg = textMsg;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}

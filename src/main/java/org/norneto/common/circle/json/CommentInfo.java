/*
 * Holds one comment or reply under a circle post, with its own circleId and commentId. It has two
 * matching sets of user fields: the writer as author id, nickname, app name and user type, and the
 * user being answered as the reply set. typeId tells which kind the entry is. Every field has an
 * unchecked getter and setter.
 */
package org.norneto.common.circle.json;

public class CommentInfo {
    /**
     * These constants are public static but not final, so any code can reassign them. Code
     * comparing typeId against them then uses the changed value.
     */
    public static int TYPE_COMMENT = 0;//评论
    public static int TYPE_REPLY = 1;//回复

    /**
     * CircleInfo keeps comments in a list, but nothing here makes this id equal the circleId of
     * the post whose list holds it.
     */
    private long circleId;
    private long commentId;
    //评论/回复 用户信息
    private String authorUserId;
    private String authorNickName;
    private String authorAppName;
    /**
     * The reply fields describe the other user in a reply. For an entry of TYPE_COMMENT they have
     * no counterpart in this class and may be left unset.
     */
    private String replyUserId;
    private String replyNickName;
    private String replyAppName;
    private long addTime;
    //消息
    private String textMsg;

    /**
     * The class constants give 0 for a comment and 1 for a reply. setTypeId stores any int without
     * checking it.
     */
    private int typeId;
    private int authorUserType;
    private int replyUserType;

    public long getAddTime() {
        return addTime;
    }

    public String getAuthorAppName() {
        return authorAppName;
    }

    public String getAuthorNickName() {
        return authorNickName;
    }

    public String getAuthorUserId() {
        return authorUserId;
    }

    public int getAuthorUserType() {
        return authorUserType;
    }

    public long getCircleId() {
        return circleId;
    }

    public long getCommentId() {
        return commentId;
    }

    public String getReplyAppName() {
        return replyAppName;
    }

    public String getReplyNickName() {
        return replyNickName;
    }

    public String getReplyUserId() {
        return replyUserId;
    }

    public int getReplyUserType() {
        return replyUserType;
    }

    public String getTextMsg() {
        return textMsg;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public void setAuthorAppName(String authorAppName) {
        this.authorAppName = authorAppName;
    }

    public void setAuthorNickName(String authorNickName) {
        this.authorNickName = authorNickName;
    }

    public void setAuthorUserId(String authorUserId) {
        this.authorUserId = authorUserId;
    }

    public void setAuthorUserType(int authorUserType) {
        this.authorUserType = authorUserType;
    }

    public void setCircleId(long circleId) {
        this.circleId = circleId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public void setReplyAppName(String replyAppName) {
        this.replyAppName = replyAppName;
    }

    public void setReplyNickName(String replyNickName) {
        this.replyNickName = replyNickName;
    }

    public void setReplyUserId(String replyUserId) {
        this.replyUserId = replyUserId;
    }

    public void setReplyUserType(int replyUserType) {
        this.replyUserType = replyUserType;
    }

    public void setTextMsg(String textMsg) {
        this.textMsg = textMsg;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
}

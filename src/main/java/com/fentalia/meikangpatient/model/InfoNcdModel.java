/*
 * Serializable bean for one article record: id, title, content, author, head image URL, deletion
 * flag and issue time, all stored as strings. Most accessors keep the field name lowercase after
 * get or set (gettitle, getisDel), while getId and getIssueTime are capitalized, so callers must
 * use these exact names.
 */
package com.fentalia.meikangpatient.model;

import java.io.Serializable;

public class InfoNcdModel implements Serializable {

    private String id;

    private String content;

    private String headImageUrl;

    private String title;

    private String author;

    /**
     * The deletion flag is a String, not a boolean, and its values are not interpreted here.
     */
    private String isDel;
    /**
     * 发表时间
     */
    private String issueTime;

    public String gettitle() {
        return title;
    }

    public void settitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getcontent() {
        return content;
    }

    public void setcontent(String content) {
        this.content = content;
    }

    public String getheadImageUrl() {
        return headImageUrl;
    }

    public void setheadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public String getauthor() {
        return author;
    }

    public void setauthor(String author) {
        this.author = author;
    }

    public String getisDel() {
        return isDel;
    }

    public void setisDel(String isDel) {
        this.isDel = isDel;
    }

    public String getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(String issueTime) {
        this.issueTime = issueTime;
    }
}

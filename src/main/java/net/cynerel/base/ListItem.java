/*
 * Holds one row of an article list in plain mutable fields. The fields are filled through setters
 * and read by RssListAdapter and by RssParserCoroutine.openArticle. Every string starts as an
 * empty string and both flags start false, so a field that was never set reads as empty rather
 * than null.
 */
package net.cynerel.base;

/**
 * 記事一覧の1行分のデータ
 */
public class ListItem {
    private String mTitle = "";
    private String mArticleUrl = "";
    private String mDate = "";
    private String mPubDate = "";
    private String mSiteName = "";
    private String mSiteUrl = "";
    private String mPoint = "";
    /**
     * RssListAdapter uses mIsRead to choose the row background, and mIsInBookmark to show or hide
     * the bookmark marker.
     */
    private boolean mIsRead = false;
    private boolean mIsInBookmark = false;

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    public String getArticleUrl() { return mArticleUrl; }
    public void setArticleUrl(String articleUrl) { mArticleUrl = articleUrl; }

    public String getDate() { return mDate; }
    public void setDate(String date) { mDate = date; }

    public String getPubDate() { return mPubDate; }
    public void setPubDate(String pubDate) { mPubDate = pubDate; }

    public String getSiteName() { return mSiteName; }
    public void setSiteName(String siteName) { mSiteName = siteName; }
    /**
     * Returns the same field as getSiteName().
     */
    public String getmSiteName() { return mSiteName; }

    public String getmSiteUrl() { return mSiteUrl; }
    public void setmSiteUrl(String siteUrl) { mSiteUrl = siteUrl; }

    public String getmPoint() { return mPoint; }
    public void setmPoint(String point) { mPoint = point; }

    public boolean getIsRead() { return mIsRead; }
    public void setIsRead(boolean isRead) { mIsRead = isRead; }

    public boolean getIsInBookmark() { return mIsInBookmark; }
    public void setIsInBookmark(boolean isInBookmark) { mIsInBookmark = isInBookmark; }
}

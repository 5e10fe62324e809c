/*
 * Holds one game row for the widget (icon URL, title and package name), built from the server
 * reply and round-tripped through Gson as the saved "games" list.
 */
package com.fenbezo.app.tapchampsplugin.widget;

public class GamesListItem {

    public String imageUrl;
    public String title;
    public String desc;
    public String packageName;

    public GamesListItem(String imageUrl, String title, String packageName) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "GamesListItem{" +
                "imageUrl='" + imageUrl + '\'' +
                ", title='" + title + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }
}

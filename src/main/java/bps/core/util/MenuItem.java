/*
 * Immutable menu entry with an id, a title message key, a target url, the url patterns that mark
 * it active, its group's id and an icon CSS class, all set once by the constructor.
 */
package bps.core.util;

/**
 * A menu entry. Groups have no url and no parent; entries name their group in parentId.
 */
public class MenuItem {

    private final String id;

    private final String titleKey;

    private final String url;

    /**
     * The array is kept and returned as given, so changing it outside changes this item's
     * patterns.
     */
    private final String[] activeUrlPatterns;

    private final String parentId;

    private final String iconCss;

    public MenuItem(String id, String titleKey, String url, String[] activeUrlPatterns, String parentId, String iconCss) {
        this.id = id;
        this.titleKey = titleKey;
        this.url = url;
        this.activeUrlPatterns = activeUrlPatterns;
        this.parentId = parentId;
        this.iconCss = iconCss;
    }

    public String getId() {
        return id;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getUrl() {
        return url;
    }

    public String[] getActiveUrlPatterns() {
        return activeUrlPatterns;
    }

    public String getParentId() {
        return parentId;
    }

    public String getIconCss() {
        return iconCss;
    }
}

// Stand-in for the watermark-reader SDK's resolved content item: a category and its content.
package com.digimarc.dms.resolver;

public class ContentItem {
    public enum Category {
        SmartLabel,
        Other
    }

    private final Category category;
    private final String content;

    public ContentItem(Category category, String content) {
        this.category = category;
        this.content = content;
    }

    public Category getCategory() {
        return category;
    }

    public String getContent() {
        return content;
    }
}

// Stand-in for the watermark-reader SDK's resolved content: a payload and its content items.
package com.digimarc.dms.resolver;

import com.digimarc.dms.payload.Payload;

import java.util.List;

public class ResolvedContent {
    private final Payload payload;
    private final List<ContentItem> contentItems;

    public ResolvedContent(Payload payload, List<ContentItem> contentItems) {
        this.payload = payload;
        this.contentItems = contentItems;
    }

    public Payload getPayload() {
        return payload;
    }

    public List<ContentItem> getContentItems() {
        return contentItems;
    }
}

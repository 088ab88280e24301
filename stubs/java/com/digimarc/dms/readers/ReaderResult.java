// Stand-in for the watermark-reader SDK's reader result: the payloads newly read.
package com.digimarc.dms.readers;

import com.digimarc.dms.payload.Payload;

import java.util.List;

public class ReaderResult {
    private final List<Payload> newPayloads;

    public ReaderResult(List<Payload> newPayloads) {
        this.newPayloads = newPayloads;
    }

    public List<Payload> getNewPayloads() {
        return newPayloads;
    }
}

// Stand-in for the watermark-reader SDK's session: a token that readers and resolvers require.
package com.digimarc.dms;

public class SdkSession {
    private SdkSession() {
    }

    public static Builder Builder() {
        return new Builder();
    }

    public static class Builder {
        public SdkSession build() {
            return new SdkSession();
        }
    }
}

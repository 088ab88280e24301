// Stand-in for the watermark-reader SDK's payload resolver. Nothing is ever handed to it here,
// so it only keeps its started/stopped/released state.
package com.digimarc.dms.resolver;

import com.digimarc.dms.SdkSession;
import com.digimarc.dms.readers.ReaderException;

public class Resolver {
    public enum ResolveError {
        Network_Unavailable,
        Payload_Not_Found
    }

    private boolean started;
    private boolean released;

    private Resolver() {
    }

    public static Builder Builder() {
        return new Builder();
    }

    public static class Builder {
        private SdkSession session;
        private ResolveListener listener;

        public Builder setSdkSession(SdkSession session) {
            this.session = session;
            return this;
        }

        public Builder setResultListener(ResolveListener listener) {
            this.listener = listener;
            return this;
        }

        public Resolver build() throws ReaderException {
            if (session == null || listener == null) {
                throw new ReaderException("A resolver needs an SdkSession and a ResolveListener");
            }
            return new Resolver();
        }
    }

    public synchronized void start() {
        if (released) {
            throw new IllegalStateException("Resolver already released");
        }
        started = true;
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized void release() {
        started = false;
        released = true;
    }
}

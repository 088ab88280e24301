// Stand-in for the watermark-reader SDK's resolver listener.
package com.digimarc.dms.resolver;

import com.digimarc.dms.payload.Payload;

public interface ResolveListener {
    void onPayloadResolved(ResolvedContent resolvedContent);

    void onError(Payload payload, Resolver.ResolveError error);
}

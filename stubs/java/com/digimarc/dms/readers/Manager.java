// Stand-in for the watermark-reader SDK's manager: readable descriptions of error codes.
package com.digimarc.dms.readers;

import com.digimarc.dms.resolver.Resolver;

public final class Manager {
    private Manager() {
    }

    public static String getDescriptionForErrorCode(BaseReader.ReaderError error) {
        switch (error) {
            case Camera_Unavailable:
                return "The camera could not be opened.";
            default:
                return "The reader failed to process the image.";
        }
    }

    public static String getDescriptionForErrorCode(Resolver.ResolveError error) {
        switch (error) {
            case Network_Unavailable:
                return "The resolver could not reach the network.";
            default:
                return "No content is registered for this payload.";
        }
    }
}

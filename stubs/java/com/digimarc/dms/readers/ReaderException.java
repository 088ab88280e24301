// Stand-in for the watermark-reader SDK's checked reader/resolver construction error.
package com.digimarc.dms.readers;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}

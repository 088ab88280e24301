// Stand-in for the watermark-reader SDK's reader listener.
package com.digimarc.dms.readers;

public interface ResultListener {
    void onReaderResult(ReaderResult result, BaseReader.ResultType resultType);

    void onError(BaseReader.ReaderError error, BaseReader.ResultType resultType);
}

// Stand-in for the watermark-reader SDK's reader constants: symbologies with their mask bits,
// result types and reader errors.
package com.digimarc.dms.readers;

public abstract class BaseReader {
    public interface Symbology {
        int getBitmaskValue();
    }

    public enum ResultType {
        Image
    }

    public enum ReaderError {
        Camera_Unavailable,
        Reader_Failure
    }

    public enum ImageSymbology implements Symbology {
        Image_Digimarc(0x1),
        Image_EAN13(0x40),
        Image_QRCode(0x1000);

        private final int bit;

        ImageSymbology(int bit) {
            this.bit = bit;
        }

        @Override
        public int getBitmaskValue() {
            return bit;
        }
    }

    public enum AudioSymbology implements Symbology {
        Audio_Digimarc(0x1000000);

        private final int bit;

        AudioSymbology(int bit) {
            this.bit = bit;
        }

        @Override
        public int getBitmaskValue() {
            return bit;
        }
    }

    public static int buildSymbologyMask(ImageSymbology... symbologies) {
        int mask = 0;
        for (ImageSymbology s : symbologies) {
            mask |= s.getBitmaskValue();
        }
        return mask;
    }
}

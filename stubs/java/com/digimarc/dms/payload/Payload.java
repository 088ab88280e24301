// Stand-in for the watermark-reader SDK's payload: the text a reader decoded, its symbology and
// the GS1 element strings ("(AI)value" groups) found in that text.
package com.digimarc.dms.payload;

import com.digimarc.dms.readers.BaseReader;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Payload {
    private static final Pattern GS1_GROUP = Pattern.compile("\\((\\d{2,4})\\)([^(]*)");

    public enum BasicRepresentation {
        Image_Digimarc(BaseReader.ImageSymbology.Image_Digimarc);

        private final BaseReader.Symbology symbology;

        BasicRepresentation(BaseReader.Symbology symbology) {
            this.symbology = symbology;
        }
    }

    private final String payloadString;
    private final BaseReader.Symbology symbology;

    public Payload(String payloadString, BaseReader.Symbology symbology) {
        this.payloadString = payloadString;
        this.symbology = symbology;
    }

    public BaseReader.Symbology getSymbology() {
        return symbology;
    }

    public String getPayloadString() {
        return payloadString;
    }

    /** The payload text if it was read as the given representation, otherwise null. */
    public Object getRepresentation(BasicRepresentation representation) {
        return representation.symbology == symbology ? payloadString : null;
    }

    public Map<String, String> getGS1Data() {
        Map<String, String> data = new LinkedHashMap<>();
        Matcher m = GS1_GROUP.matcher(payloadString);
        while (m.find()) {
            data.put(m.group(1), m.group(2));
        }
        return data;
    }
}

// Stand-in for the watermark-reader SDK's raw payload view: splits the payload text
// "protocol[.type[.subType[.grid]]].version.baseValue" on '.' into its fields.
package com.digimarc.dms.payload;

public class RawPayload {
    private final String protocol, type, subType, grid, version, baseValue;

    public RawPayload(Payload payload) {
        String[] parts = payload.getPayloadString().split("\\.", -1);
        int n = parts.length;
        baseValue = parts[n - 1];
        version = n > 1 ? parts[n - 2] : "";
        protocol = n > 2 ? parts[0] : "";
        type = middle(parts, 1);
        subType = middle(parts, 2);
        grid = middle(parts, 3);
    }

    private static String middle(String[] parts, int index) {
        return index < parts.length - 2 ? parts[index] : "";
    }

    public String getType() {
        return type;
    }

    public String getBaseValue() {
        return baseValue;
    }

    public String getGrid() {
        return grid;
    }

    public String getSubType() {
        return subType;
    }

    public String getVersion() {
        return version;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return "protocol=" + protocol + " type=" + type + " subType=" + subType + " grid=" + grid
                + " version=" + version + " baseValue=" + baseValue;
    }
}

package tw.talrator.ipmap.domain;

import java.util.UUID;

/**
 * The three IPMAP UUIDs differ only in their leading field: 6e400001 is the service, 6e400002
 * write, 6e400003 read.
 */
public class UUIDList {
    // Client Characteristic Configuration Descriptor (CCCD, client configuration)
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // IPMAP service uuid
    public static final UUID IPMAP_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    // IPMAP write / read characteristic uuids
    public static final UUID IPMAP_CHAR_WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID IPMAP_CHAR_READ_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
}

/*
 * Enumerates message keys, each carrying a fixed numeric position that getPosition reads back.
 */
package tw.talrator.ipmap.domain;

public enum LangMapping {
    TITLE_MESSAGE(9),
    DFU_STARTING(12),
    DFU_ERROR(13),
    DFU_COMPLETE(14),
    DFU_NOT_SUPPORT(15),
    DFU_FILE_NOT_FOUND(16),
    ASK_START_DFU(17),
    UNKNOWN(18),
    DEVICE_NOT_FOUND(20);

    /**
     * Held as a double, although every constant passes a whole number.
     */
    private double position;

    LangMapping(double position) {
        this.position = position;
    }

    public double getPosition() {
        return position;
    }
}

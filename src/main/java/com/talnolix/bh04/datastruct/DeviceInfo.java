package com.talnolix.bh04.datastruct;

/**
 * Plain holder for device fields. Every field starts null, and the setters store whatever they
 * get, null included, without checks.
 */
public class DeviceInfo {
    private String serial;
    private String version;
    private String mode;
    private String label;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}

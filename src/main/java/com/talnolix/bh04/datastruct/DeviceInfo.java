/*
 * Plain data holder for a device's serial, protocol, manufacturer and label strings; each field is
 * set and read only through its own setter and getter, with no checks, so any field may be null.
 */
package com.talnolix.bh04.datastruct;

public class DeviceInfo {
    private String serial;
    private String protocol;
    private String manufacturer;
    private String label;

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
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

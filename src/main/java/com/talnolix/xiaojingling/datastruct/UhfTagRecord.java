/*
 * A plain holder for one tag's identification, filled by one of two constructors and then read
 * through getters; only the EPC can be replaced later. Every value is a string, including bit
 * counts and power levels, so no units or parsing apply here.
 */
package com.talnolix.xiaojingling.datastruct;

/**
 * One identified UHF tag: its EPC and TID with the chip details found for the TID. Fields that
 * were not found stay null.
 */
public class UhfTagRecord {
    private String epc;
    private String tid;
    /**
     * trait is set by the full constructor but has no getter.
     */
    private String trait;//识别码
    private String manufacturer;//芯片厂商
    private String type;//芯片型号
    private String epcBits;//epc区位数
    private String tidBits;//tid区位数
    private String userBits;//user区位数
    private String readPower;//读功率
    private String writePower;//写功率
    private String character;//特性
    private String application;//应用范围

    /**
     * Takes every field in declaration order, EPC first and application last; the compiler would
     * not notice two of these same-typed string arguments being swapped.
     */
    public UhfTagRecord(String epc, String tid, String trait, String manufacturer, String type, String epcBits, String tidBits, String userBits, String readPower, String writePower, String character, String application) {
        this.epc = epc;
        this.tid = tid;
        this.trait = trait;
        this.manufacturer = manufacturer;
        this.type = type;
        this.epcBits = epcBits;
        this.tidBits = tidBits;
        this.userBits = userBits;
        this.readPower = readPower;
        this.writePower = writePower;
        this.character = character;
        this.application = application;
    }

    /**
     * For a TID whose chip is not known: only the manufacturer, which may be empty, is given.
     */
    public UhfTagRecord(String epc, String tid, String manufacturer) {
        // With this constructor, trait, type, the bit counts, both powers, character and
        // application all stay null.
        this.epc = epc;
        this.tid = tid;
        this.manufacturer = manufacturer;
    }

    public String getEpc() {
        return epc;
    }

    /**
     * The only setter: the EPC may change after construction, while the TID and chip details stay
     * fixed.
     */
    public void setEpc(String epc) {
        this.epc = epc;
    }

    public String getTid() {
        return tid;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getType() {
        return type;
    }

    public String getEpcBits() {
        return epcBits;
    }

    public String getTidBits() {
        return tidBits;
    }

    public String getUserBits() {
        return userBits;
    }

    public String getReadPower() {
        return readPower;
    }

    public String getWritePower() {
        return writePower;
    }

    public String getCharacter() {
        return character;
    }

    public String getApplication() {
        return application;
    }
}

/*
 * Carries one UHF chip's catalogue row: identifying code, maker, model, memory-bank sizes, read
 * and write power, and feature and application text in two languages. Extending LitePal's
 * DataSupport lets the chip screens query and load rows of this type. Every value is held as a
 * String, sizes and powers included.
 */
package com.talnolix.xiaojingling.datastruct;

import org.litepal.crud.DataSupport;

public class UHFChipInfoBean extends DataSupport {//uhf标签芯片信息
    public UHFChipInfoBean(String trait,String manufacturer,String type){
        // Short form used for list rows: only trait, manufacturer and type are filled, and the
        // other nine fields become empty strings, which the detail screen's orNotAvailable renders
        // as N/A.
        this(trait,manufacturer,type,"","","","","","","","","");
    }

    public UHFChipInfoBean(String manufacturer){
        // Sets only manufacturer; trait, type and the rest are empty strings.
        this("",manufacturer,"","","","","","","","","","");
    }

    /**
     * Argument order matters because every parameter is a String: swapping epcBits and tidBits,
     * for example, still compiles but stores the values in the wrong columns.
     */
    public UHFChipInfoBean(String trait, String manufacturer, String type, String epcBits, String tidBits, String userBits, String readPower, String writePower, String feature, String feature_en,String application,String application_en) {
        this.trait = trait;
        this.manufacturer = manufacturer;
        this.type = type;
        this.epcBits = epcBits;
        this.tidBits = tidBits;
        this.userBits = userBits;
        this.readPower = readPower;
        this.writePower = writePower;
        this.feature = feature;
        this.feature_en = feature_en;
        this.application = application;
        this.application_en = application_en;
    }

    private String trait;//识别码
    private String manufacturer;//芯片厂商
    private String type;//芯片型号
    /**
     * Bit counts are kept as text and are shown exactly as stored, so they are never parsed as
     * numbers here.
     */
    private String epcBits;//epc区位数
    private String tidBits;//tid区位数
    private String userBits;//user区位数
    /**
     * Power values are text too; no unit is added when they are displayed.
     */
    private String readPower;//读功率
    private String writePower;//写功率
    private String feature;//特性
    private String feature_en;//特性英文
    private String application;//应用范围
    private String application_en;//英文

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getApplication_en() {
        return application_en;
    }

    public void setApplication_en(String application_en) {
        this.application_en = application_en;
    }

    public String getEpcBits() {
        return epcBits;
    }

    public void setEpcBits(String epcBits) {
        this.epcBits = epcBits;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getFeature_en() {
        return feature_en;
    }

    public void setFeature_en(String feature_en) {
        this.feature_en = feature_en;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getReadPower() {
        return readPower;
    }

    public void setReadPower(String readPower) {
        this.readPower = readPower;
    }

    public String getTidBits() {
        return tidBits;
    }

    public void setTidBits(String tidBits) {
        this.tidBits = tidBits;
    }

    public String getTrait() {
        return trait;
    }

    public void setTrait(String trait) {
        this.trait = trait;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserBits() {
        return userBits;
    }

    public void setUserBits(String userBits) {
        this.userBits = userBits;
    }

    public String getWritePower() {
        return writePower;
    }

    public void setWritePower(String writePower) {
        this.writePower = writePower;
    }
}

/*
 * One row of the HF maker table: a maker code and its name, of which only the name has a getter.
 */
package com.talnolix.bh04.datastruct;

import org.litepal.crud.DataSupport;

/**
 * LitePal-stored HF chip maker. The code is the IC manufacturer code of ISO/IEC 7816-6 as two
 * upper-case hex digits, e.g. "04" for NXP.
 */
public class HFChipManuBean extends DataSupport {//hf芯片厂商
    private String code;//厂商代码
    private String manufacturer;//芯片厂商

    public String getManufacturer() {
        return manufacturer;
    }
}

/*
 * One row of the UHF maker table, pairing a code with a maker name; only the name is read back,
 * through its getter.
 */
package com.talnolix.xiaojingling.datastruct;

import org.litepal.crud.DataSupport;

/**
 * LitePal-stored UHF chip maker. The code is the low byte of the mask-designer id in a TID, as two
 * upper-case hex digits: the TID "E2801160..." gives "01".
 */
public class UHFChipManuBean extends DataSupport {//uhf芯片厂商
    private String code;//厂商代码
    private String manufacturer;//芯片厂商

    public String getManufacturer() {
        return manufacturer;
    }
}

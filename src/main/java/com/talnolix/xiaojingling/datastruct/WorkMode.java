/*
 * Reader work modes; the double-frequency screen hands DOUBLEFREQ to its adapter.
 */
package com.talnolix.xiaojingling.datastruct;

public enum WorkMode
{
    NORMAL,
    MONITOR,
    LED,
    DOUBLEFREQ,
}

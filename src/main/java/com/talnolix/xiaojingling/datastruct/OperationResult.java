package com.talnolix.xiaojingling.datastruct;

//操作的结果
public enum OperationResult
{
    /**
     * Starting value for NamedStatus and for an InventoryItem created with an RSSI.
     */
    NONE,    //未操作
    Fail,    //失败
    POSITIVE,//正面结果
    NEGATIVE,//负面结果
    LOADING,//加载中
}

/*
 * Pairs a fixed name with an OperationResult that starts as NONE; after construction only the
 * status can change.
 */
package com.talnolix.xiaojingling.datastruct;

//命名的状态。
public class NamedStatus
{
    public NamedStatus(String name)
    {
        this.name = name;
        this.status = OperationResult.NONE;
    }

    private String name;
    public String getName()
    {
        return name;
    }

    private OperationResult status;
    public void setStatus(OperationResult status)
    {
        this.status = status;
    }
    public OperationResult getStatus()
    {
        return status;
    }
}

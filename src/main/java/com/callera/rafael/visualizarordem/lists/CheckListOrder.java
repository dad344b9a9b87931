/*
 * Holds one saved order's production line, order number and save date as strings, as read from one
 * CSV line.
 */
package com.callera.rafael.visualizarordem.lists;

public class CheckListOrder {

    private String productionOrder;
    private String productionLine;
    private String SaveDate;

    /**
     * The arguments follow the CSV field order (line, order, date), not the order in which the
     * fields are declared.
     */
    public CheckListOrder(String productionLine, String productionOrder, String SaveDate)
    {
        this.productionOrder = productionOrder;
        this.productionLine = productionLine;
        this.SaveDate = SaveDate;
    }

    public String getProductionOrder() {
        return productionOrder;
    }

    public void setProductionOrder(String productionOrder)
    {
        this.productionOrder = productionOrder;
    }

    public String getProductionLine()
    {
        return productionLine;
    }

    public void setProductionLine(String productionLine)
    {
        this.productionLine = productionLine;
    }

    public String getSaveDate() {
        return SaveDate;
    }

    public void setSaveDate(String saveDate) {
        SaveDate = saveDate;
    }
}

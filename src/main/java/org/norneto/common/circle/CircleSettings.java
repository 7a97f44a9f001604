/*
 * Holds process-wide circle settings in one eagerly created instance. The circle id stays null
 * until setCircleId is called, and the page size is fixed at 20 with no setter.
 */
package org.norneto.common.circle;

public class CircleSettings {
    private String circleId;
    private static CircleSettings instance = new CircleSettings();
    private int pageSize = 20;
    private CircleSettings() {

    }

    public static CircleSettings getInstance() {
        return instance;
    }

    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    public String getCircleId() {
        return circleId;
    }

    public int getPageSize() {
        return pageSize;
    }
}

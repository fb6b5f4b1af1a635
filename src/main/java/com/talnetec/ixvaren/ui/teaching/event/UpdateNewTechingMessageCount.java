/*
 * Event carrying an int count, given to the constructor and changeable through setUpdateCount.
 * There are no range checks, so zero or negative values pass through.
 */
package com.talnetec.ixvaren.ui.teaching.event;

public class UpdateNewTechingMessageCount {
    private int updateCount;

    public UpdateNewTechingMessageCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }
}

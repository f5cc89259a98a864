/*
 * Indicator bound to a ViewFlow, also receiving its listener callbacks.
 */
package com.bririrex.app.ui.widget.viewflow;

public interface ViewFlowIndicator extends ViewFlow.ViewFlowListener{

    void setViewFlow(ViewFlow viewFlow);
    
    void updateIndicator(int x,int y,int old_x,int old_y);
}

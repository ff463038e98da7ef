// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// The plain chart draws no labels, description or legend, so their settings change nothing.
package com.github.mikephil.charting.components;

public class ComponentBase {
    public void setEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
    }

    public void setTextColor(int color) {
    }
}

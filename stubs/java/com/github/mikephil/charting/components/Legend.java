// Stand-in for MPAndroidChart: the chart legend settings. The stand-in chart draws no legend.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendForm {
        LINE
    }

    private boolean enabled = true;
    private LegendForm form = LegendForm.LINE;
    private float textSize;
    private int textColor;
    private float formSize;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    /**
     * Kept as given; MPAndroidChart clamps it to 6–24 and stores pixels.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setFormSize(float formSize) {
        this.formSize = formSize;
    }
}

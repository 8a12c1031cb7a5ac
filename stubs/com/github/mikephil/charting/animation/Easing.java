/*
 * Stand-in for MPAndroidChart's Easing (not served by Maven Central): the option the app passes to
 * PieChart.animateY, which eases in and out.
 */
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        EaseInOutQuad
    }
}

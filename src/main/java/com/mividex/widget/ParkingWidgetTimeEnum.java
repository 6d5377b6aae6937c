package com.mividex.widget;

/**
 * The end time picker buttons on the widget's parking tab.
 */
public enum ParkingWidgetTimeEnum {

    HR_PLUS, HR_MINUS, MIN_PLUS, MIN_MINUS
}

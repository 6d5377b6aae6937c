package com.mividex.mooverlay.model;

/**
 * Overlay item marking the entry to enable the location services
 */
public class MOAHomeOverlayLocationServices {}

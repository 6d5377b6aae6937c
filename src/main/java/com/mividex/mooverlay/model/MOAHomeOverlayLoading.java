package com.mividex.mooverlay.model;

/**
 * Overlay item marking a loading entry
 */
public class MOAHomeOverlayLoading {}

/*
 * Asset-relative paths of the regular, medium and bold font files.
 */
package com.mividex.core.app;

public interface FontNames {
  
  String REGULAR_FONT = "fonts/Regular_font.ttf";
  
  String MEDIUM_FONT = "fonts/Medium_font.ttf";
  String BOLD_FONT = "fonts/Bold_font.otf";
  
}

/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: the extended
 * drawing of a Graphics. The game keeps one per frame and calls none of its members.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public interface DirectGraphics {
    Graphics getGraphics();
}

/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: wraps a MIDP
 * Graphics as a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public Graphics getGraphics() {
                return g;
            }
        };
    }
}

/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. Written for this
 * game from its callers: a Canvas that takes the whole screen, so the soft keys reach keyPressed
 * as the raw key codes -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

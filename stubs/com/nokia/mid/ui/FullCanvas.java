/*
 * Unlike Nokia's FullCanvas, this stub defines none of its soft-key constants and does not refuse
 * addCommand.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI class, which no registry serves: a Canvas that goes full
 * screen when it is made.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {

        setFullScreenMode(true);
    }
}

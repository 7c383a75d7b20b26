/*
 * Nokia's FullCanvas throws IllegalStateException from addCommand; this stub inherits Canvas and
 * accepts commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which is not served for the emulator: a Canvas that
 * covers the whole screen. Nothing more of it is called.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}

package com.bririrex.app.ui.widget.popup;

import android.widget.PopupWindow;

/** Popup overlay that the screen closes with dismiss(). */
public class DismissablePopup extends PopupWindow {
}

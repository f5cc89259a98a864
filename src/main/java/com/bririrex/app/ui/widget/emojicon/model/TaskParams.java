package com.bririrex.app.ui.widget.emojicon.model;

/** Parameter object handed to a background load task; the loads that take it read nothing from it. */
public class TaskParams {
}

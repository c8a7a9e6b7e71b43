/*
 * Three constants naming the actions available to a selection.
 */
package com.dorrevik.ng.ui.selection;

public enum SelectAction {
    SELECTALL, DESELECT, DELETE
}

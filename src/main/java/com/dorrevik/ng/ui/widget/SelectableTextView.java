/*
 * TextView whose text can be selected and copied. On API 11 and later, enableSelection turns on
 * the platform's selectable-text mode by reflection, and the overrides defer to TextView. Below
 * API 11, enableSelection makes the view focusable, clickable and long-clickable with arrow-key
 * movement. The overrides then show the cursor only while a selection is under way, hide it after
 * a copy, a key press or a second tap, and drop the input-method switch item from the context
 * menu.
 */
package com.dorrevik.ng.ui.widget;

import android.content.Context;
import android.os.Build;
import android.text.method.ArrowKeyMovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 自定义TextView
 *
 */
public class SelectableTextView extends TextView {

	public SelectableTextView(Context context) {
		this(context, null);
	}

	public SelectableTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelectableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The cursor stays hidden until a selection is under way on older versions.
		setCursorVisible(false);
	}

	private static boolean supportsSelection() {
		return (Build.VERSION.SDK_INT >= 11);
	}
	
	/**
	 * 是否处于选择模式
	 */
	int pendingSelectionStart = -1;
	/**
	 * pendingSelectionStart above is -1 when no selection is pending; otherwise it holds the
	 * selection start seen on the first touch.
	 */
	@Override
	public boolean onTextContextMenuItem(int id) {
		if (supportsSelection()) {
			return (super.onTextContextMenuItem(id));
		}
		
		// Below API 11 the cursor is shown for any menu action. Copy and switchInputMethod both
		// hide it again, but only copy clears the pending start; switchInputMethod is not passed
		// to TextView, so false is returned for it.
		setCursorVisible(true);
		boolean retVal = false;
		if (id != android.R.id.switchInputMethod) {
			retVal = super.onTextContextMenuItem(id);
			if (id == android.R.id.copy) {
				//已完成复制
				setCursorVisible(false);
				pendingSelectionStart = -1;
			}
		}
		else {
			setCursorVisible(false);
		}
		
		return (retVal);
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		
		// The switch item is removed only when this view is the input method target.
		if (!supportsSelection() && isInputMethodTarget()) {
			menu.removeItem(android.R.id.switchInputMethod);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = super.onTouchEvent(event);
		
		// A touch-down while text is selected toggles state: the first one stores the selection
		// start and shows the cursor, the next hides it and resets the start to -1. super handles
		// the touch first, so hasSelection reflects that touch.
		if (!supportsSelection() && event.getAction() == MotionEvent.ACTION_DOWN && hasSelection()) {
			if (pendingSelectionStart == -1) {
				setCursorVisible(true);
				pendingSelectionStart = getSelectionStart();
			}
			else {
				setCursorVisible(false);
				pendingSelectionStart = -1;
			}
		}
		
		return (retVal);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press on older versions ends the pending selection.
		boolean retVal = super.onKeyDown(keyCode, event);
		
		if (!supportsSelection()) {
			setCursorVisible(false);
			pendingSelectionStart = -1;
		}
		
		return (retVal);
	}

	public final void enableSelection() {
		if (supportsSelection()) {
			//API 11 的方式
			try {
				// The method is looked up on the direct superclass of the runtime class, made
				// accessible and invoked with true; any reflection failure is printed and
				// selection stays off.
				Method selectable = getClass().getSuperclass()
						.getDeclaredMethod("setTextIsSelectable", boolean.class);
				selectable.setAccessible(true);
				selectable.invoke(this, true);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}
		else {
			//低版本实现方案
			setFocusableInTouchMode(true);
			setFocusable(true);
			setClickable(true);
			setLongClickable(true);
			setMovementMethod(ArrowKeyMovementMethod.getInstance());
		}
	}

}

/*
 * Builds a dialog from a fixed layout with a title bar, an optional message, optional custom
 * content and up to three buttons. The setters only store the title, message, content view, button
 * texts and listeners in fields. onCreate runs when the dialog is first shown: it inflates the
 * layout, reads those fields and hides every part left empty. Because of this order, button texts
 * and the content view must be set before the first show, while the title and message setters also
 * update their views afterwards. One click listener routes all buttons, dismisses the dialog and
 * forwards the click to the stored listener with the matching button constant.
 */
package com.dorrevik.ng.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.ng.R;

/**
 * 自定义对话框
 * 标题分三部分：标题左图标，标题，分割条
 * <br/>{@link R.id#title}
 * <br/>{@link R.id#divider} 分割条
 * <br/>内容区域： id为content
 */
public class CustomAlertDialog extends Dialog {
	
	private CharSequence title;
	private CharSequence message;
	
	private CharSequence neutralText;
	private CharSequence negativeText;
	private CharSequence positiveText;
	
	private DialogInterface.OnClickListener neutralListener;
	private DialogInterface.OnClickListener negativeListener;
	private DialogInterface.OnClickListener positiveListener;
	
	private TextView titleView;
	private ImageView dividerView;
	private ViewGroup contentContainer;
	private Button neutralButton;
	private Button negativeButton;
	private Button positiveButton;
	private View buttonsLayout;//按钮的父视图
	/**标题左侧显示的图标*/
	private int titleIconRes;
	
	/**
	 * message显示的内容区域
	 */
	private TextView messageView;
	/**
	 * Set to this in onCreate and passed to the listeners as their DialogInterface argument.
	 */
	private CustomAlertDialog dialogRef;
	/**
	 * 详细内容区域视图
	 */
	private View contentView;
	/**
	 * 布局参数
	 */
	private ViewGroup.LayoutParams contentParams;
	
	private View line1;
	private View line2;
	
	public CustomAlertDialog(Context context) {
		super(context, R.style.dialog_style);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super is called directly because setContentView is overridden here to store only the
		// detail content view instead of replacing the whole layout.
		super.setContentView(R.layout.dl_alert_dialog);
		dialogRef = this;
		
		//设置dialog占width的百分比
		WindowManager.LayoutParams lp =  getWindow().getAttributes();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		// Width is 90% of the shorter screen side, so it is the same in portrait and landscape; on
		// a 1080 by 1920 screen that is 972 pixels.
		int smallerScreenSize = Math.min(display.getWidth(), display.getHeight());
		lp.width = (int) (smallerScreenSize * 0.9); // 90%
		getWindow().setAttributes(lp);
		
		titleView = (TextView) findViewById(R.id.title);
		dividerView = (ImageView) findViewById(R.id.divider);
		contentContainer = (ViewGroup) findViewById(R.id.content);
		
		negativeButton = (Button) findViewById(R.id.negative_button);
		negativeButton.setOnClickListener(buttonClickListener);
		
		neutralButton = (Button) findViewById(R.id.neutral_button);
		neutralButton.setOnClickListener(buttonClickListener);
		
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		
		positiveButton = (Button) findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(buttonClickListener);
		
		messageView = (TextView) findViewById(R.id.message);
		buttonsLayout = findViewById(R.id.buttons_layout);
		
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
			// titleIconRes defaults to 0, which draws no left icon.
			titleView.setCompoundDrawablesWithIntrinsicBounds(titleIconRes,0,0,0);
		}
		if (TextUtils.isEmpty(message)) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		}
		if (contentView != null){
			// Without stored params, addView applies the container's default layout parameters.
			if(contentParams == null){
				contentContainer.addView(contentView);
			}else{
				contentContainer.addView(contentView, contentParams);
			}
		}
		
		// With no button text at all, the whole button row is hidden; otherwise each button with
		// empty text is hidden along with a separator.
		if (TextUtils.isEmpty(neutralText) && TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
			buttonsLayout.setVisibility(View.GONE);
		} else {
			// line1 goes with the negative button; line2 is hidden when either the neutral or the
			// positive button is missing, so it shows only when both are present.
			if(TextUtils.isEmpty(negativeText)) {
				negativeButton.setVisibility(View.GONE);
				line1.setVisibility(View.GONE);
			} else {
				negativeButton.setVisibility(View.VISIBLE);
				negativeButton.setText(negativeText);
			}
			
			if(TextUtils.isEmpty(neutralText)) {
				neutralButton.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
			} else {
				neutralButton.setVisibility(View.VISIBLE);
				neutralButton.setText(neutralText);
			}
			
			if(TextUtils.isEmpty(positiveText)) {
				positiveButton.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
			} else {
				positiveButton.setVisibility(View.VISIBLE);
				positiveButton.setText(positiveText);
			}
		}
	}
	
	/**
	 * 设置详细内容区域视图
	 * @param layoutResID 视图id
	 */
	@Override
	public final void setContentView(int layoutResID) {
		// Inflated with a null parent, so the root's layout attributes are not applied. The view
		// is only kept here and is added to the content container in onCreate. Its padding is
		// replaced by the side spacing from dimension resources, with top and bottom set to 0.
		contentView = LayoutInflater.from(getContext()).inflate(layoutResID, null);
		int leftPadding = contentView.getResources().getDimensionPixelSize(R.dimen.dialog_content_left_space);
		int rightPadding = contentView.getResources().getDimensionPixelSize(R.dimen.dialog_content_right_space);
		contentView.setPadding(leftPadding, 0, rightPadding, 0);
	}

	/**
	 * 设置详细内容区域视图
	 * @param view 视图对象
	 */
	@Override
	public void setContentView(View view) {
		// Stores the view for onCreate after applying the same side padding as the resource
		// overload.
		int leftPadding = view.getResources().getDimensionPixelSize(R.dimen.dialog_content_left_space);
		int rightPadding = view.getResources().getDimensionPixelSize(R.dimen.dialog_content_right_space);
		view.setPadding(leftPadding, 0, rightPadding, 0);
		contentView = view;
	}
	/**
	 * 设置详细内容区域视图 
	 * @param view
	 * @param params
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		int leftPadding = view.getResources().getDimensionPixelSize(R.dimen.dialog_content_left_space);
		int rightPadding = view.getResources().getDimensionPixelSize(R.dimen.dialog_content_right_space);
		view.setPadding(leftPadding, 0, rightPadding, 0);
		contentView = view;
		// These params are passed to addView when onCreate adds the content view.
		contentParams = params;
	}
	
	/**
	 * 设置对话框简单文本提示
	 * @param resId 文本对应资源id
	 */
	public final void setMessage(int resId) {
		setMessage(getContext().getString(resId));
	}
	
	/**
	 * 设置对话框简单文本提示
	 * @param message 文本内容
	 */
	public final void setMessage(CharSequence message) {
		// Before onCreate only the field is set; afterwards the text view is updated too, but its
		// visibility stays as onCreate chose it.
		this.message = message;
		if (null != messageView) {
			messageView.setText(this.message);
		}
	}
	
	/**
	 * @param titleId 标题资源id。
	 */
	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getString(titleId));
	}
	
	/**
	 * @param newTitle 标题
	 */
	@Override
	public void setTitle(CharSequence newTitle) {
		// Same pattern as setMessage: before onCreate the text is only stored, and afterwards the
		// view's visibility is left as onCreate set it.
		this.title = newTitle;
		if (null != titleView) {
			titleView.setText(this.title);
		}
	}
	
	/**
	 * 设置否定按钮
	 * @param resId   按钮对应value里面中id
	 * @param listener 按钮点击监听器
	 */
	public final void setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
		// getText keeps any styling of the string resource; the text is read only in onCreate, and
		// the listener only on click.
		negativeText = getContext().getText(resId);
		negativeListener = listener;
	}
	
	/**
	 * 设置肯定按钮
	 * @param resId 按钮对应value里面中id
	 * @param listener 按钮点击监听器
	 */
	public final void setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
		positiveText = getContext().getText(resId);
		positiveListener = listener;
	}
	
	/** 
	 * 按钮点击监听器
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.negative_button:
				// The dialog is dismissed before the listener runs, so the listener is called
				// after dismissal has been requested.
				dismiss();
				if (null != negativeListener) {
					negativeListener.onClick(dialogRef, DialogInterface.BUTTON_NEGATIVE);
				}
				break;
				
			case R.id.neutral_button:
				// After the neutral listener, execution continues into the positive case, so a
				// neutral click also dismisses the dialog and then calls the positive listener
				// with BUTTON_POSITIVE.
				if (null != neutralListener) {
					neutralListener.onClick(dialogRef, DialogInterface.BUTTON_NEUTRAL);
				}
				// falls through to the positive button handling
				
			case R.id.positive_button:
				dismiss();
				if (null != positiveListener) {
					positiveListener.onClick(dialogRef, DialogInterface.BUTTON_POSITIVE);
				}
				break;
				
			default:
				break;
			}
		}
	};
}

/*
 * Progress dialog whose content is inflated from simple_progress_dialog in a custom style; show
 * and dismiss are wrapped so that window errors are logged instead of thrown. The static show
 * creates and displays one in a single call, and showWithProgressVisibility hides or shows the
 * inflated content before displaying the dialog.
 */
package com.linecorp.bravo.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.linecorp.lineselfie.android.R;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * プログレスダイアログ。<BR>
 * ダイアログ削除で消えるのでオーナーがしっかりライフサイクルを管理すること。
 */
public class SimpleProgressDialog extends Dialog {
	
	static final LogObject LOG = new LogObject("ycon");
	
	View layout;

	public SimpleProgressDialog(Context context) {
		super(context, R.style.changeableMessageDialog);
		
		final LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflate.inflate(R.layout.simple_progress_dialog, null);
		setContentView(layout);
		
		Window window = getWindow();
        // FLAG_ALT_FOCUSABLE_IM changes how this window interacts with the input method, keeping
        // the soft keyboard from attaching to the dialog.
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	/**
	 * ダイアログ開始
	 */
	static public SimpleProgressDialog show(Context context) {
		SimpleProgressDialog ret = new SimpleProgressDialog(context);
		ret.show();
		return ret;
	}

	@Override
	public void show() {
		try {
			super.show();
		} catch (Exception e) {
			LOG.warn(e);
		}
	}
	
	/**
	 * プログレス部分の表示/非表示を指定してダイアログを表示する。
	 * 
	 * @param show
	 */
	public void showWithProgressVisibility(boolean show) {
		try {
			// INVISIBLE hides the content but keeps its space, so the dialog keeps the same size.
			layout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			super.show();
		} catch (Exception e) {
			LOG.warn(e);
		}
	}
	
	/**
	 * ダイアログ終了
	 */
	public void dismiss() {
		// Dismissing only while showing avoids calling into a window that is already gone.
		if(isShowing()) {
			try {
				super.dismiss();
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}

}

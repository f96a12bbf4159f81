/*
 * Presents a frameless, full-screen dialog that asks the user to update, with a title built from
 * the app name, a description supplied by the caller, and two buttons. Callers chain setDesc and
 * setResultListener before the view is created, since onCreateView reads desc. A click dismisses
 * the dialog and then reports the left button as cancel and the right button as sure, if a
 * listener is set. Umeng and Baidu page statistics start in onResume only when a dialog window
 * exists, and the paging flag makes sure each start is paired with one end in onPause.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.huaban.bizhi.R;
import com.huaban.bizhi.util.ScreenUtil;
import com.umeng.analytics.MobclickAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFragment extends DialogFragment implements View.OnClickListener {
    
    private static final Logger LOG = LoggerFactory.getLogger(UpdateFragment.class);
    
    public UpdateFragment() {
        // The style is set in the constructor so that it is already in place when the dialog is
        // created; theme 0 keeps the default theme for this style.
        setStyle(STYLE_NO_FRAME, 0);
    }
    
    private String desc;
    
    private ResultListener resultListener;
    
    /** Set while page statistics run, from onResume with a dialog window to onPause. */
    private boolean paging = false;
    
    public UpdateFragment setDesc(String desc) {
        this.desc = desc;
        return this;
    }
    
    public UpdateFragment setResultListener(ResultListener l) {
        resultListener = l;
        return this;
    }
    
    public interface ResultListener {
        
        void onSure();
        
        void onCancel();
    }
    
    public String getFragmentName() {
        return UpdateFragment.class.getSimpleName();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.update_remind, container, false);
        ((TextView) content.findViewById(R.id.update_title)).setText(getString(R.string.update_title,
                getString(R.string.app_name)));
        ((TextView) content.findViewById(R.id.update_desc)).setText(desc);
        content.findViewById(R.id.btn_left).setOnClickListener(this);
        content.findViewById(R.id.btn_right).setOnClickListener(this);
        return content;
    }
    
    @Override
    public void onResume() {
        // The window is sized before super.onResume, and its result decides whether statistics
        // start for this resume.
        paging = setWindowArrts();
        super.onResume();
        if (paging) {
            MobclickAgent.onPageStart(getFragmentName());
            MobclickAgent.onResume(getActivity());
            StatService.onResume(this);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (paging) {
            // The flag is cleared so that a later pause with no matching start sends no extra
            // page-end event.
            paging = false;
            MobclickAgent.onPageEnd(getFragmentName());
            MobclickAgent.onPause(getActivity());
            StatService.onPause(this);
        }
    }
    
    /** Stretches the dialog window over the whole screen; false when there is no dialog. */
    private boolean setWindowArrts() {
        if (getDialog() == null) {
            return false;
        }
        Window dialogWindow = getDialog().getWindow();
        // The window is anchored at the top-left and given the full screen width and height, so it
        // covers the whole screen.
        dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ScreenUtil.getScreenWidth(getActivity());
        lp.height = ScreenUtil.getScreenHeight(getActivity());
        dialogWindow.setAttributes(lp);
        return true;
    }
    
    @Override
    public void onClick(View v) {
        // The dialog is dismissed on every click, even when there is no listener or the id matches
        // neither button.
        dismiss();
        if (resultListener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_left:
                resultListener.onCancel();
                break;
            case R.id.btn_right:
                resultListener.onSure();
                break;
        }
    }
    
}

/*
 * Shows an about page whose version label is the localized version prefix followed by the app's
 * version name. onCreate must run before onViewCreated, because initView reads the RoseInfo object
 * that onCreate fetches from the application.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.RoseInfo;

public class AboutFragment extends TitleFragment {
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _titleId = R.string.about;
        _roseInfo = ((RoseApplication)getActivity().getApplication()).getObj(RoseInfo.class);
    }
    
    public void initView() {
        View root = View.inflate(getActivity(), R.layout.about, null);
        TextView version = (TextView)root.findViewById(R.id.cur_version);
        // The prefix and the version name are joined directly, with no separator added here.
        version.setText(new StringBuilder(getString(R.string.version)).append(_roseInfo.getVersionName()).toString());
        
        showRealView(root);
    }
    
    private RoseInfo _roseInfo;
}

/*
 * Shows a help page built from a string array that alternates question and answer entries.
 * fillText walks the array in pairs and hands each pair to HelpBuilder. HelpBuilder wraps the
 * question and the answer in font tags with their own size and color, and then turns the collected
 * markup into styled text with Html.fromHtml.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.util.FormatUtil;

public class HelpFragment extends TitleFragment {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _titleId = R.string.help;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initView();
    }

    public void initView() {
        View root = View.inflate(getActivity(), R.layout.help, null);
        fillText((TextView)root.findViewById(R.id.help_text));
        showRealView(root);
    }
    
    private void fillText(TextView tView) {
        String[] help = getResources().getStringArray(R.array.help_doc);
        HelpBuilder hb = new HelpBuilder();
        // Entries are read two at a time, with index i as the question and i+1 as its answer. For
        // example, six entries give three pairs: 0/1, 2/3 and 4/5.
        for(int i=0; i<help.length; i+=2) {
            hb.append(help[i], help[i+1]);
        }
        tView.setText(hb.toCharSequence());
    }
    
    private class HelpBuilder {
        public HelpBuilder() {
            // The font sizes are the pixel equivalents of 14sp for questions and 12sp for answers,
            // written into each font tag's size attribute.
            _sizeQ = FormatUtil.pixOfSp(14.0F);
            _sizeA = FormatUtil.pixOfSp(12.0F);
            _sb = new StringBuilder();
        }
        HelpBuilder append(String Q, String A) {
            _sb.append("<p/><font size=\"" + _sizeQ + "\" color=\"" + _colorQ + "\">")
            .append(Q)
            .append("</font><br/>")
            .append("<font size=\"" + _sizeA + "\" color=\"" + _colorA + "\">")
            .append(A)
            .append("</font><br/>");
            return this;
        }
        
        CharSequence toCharSequence() {
            return Html.fromHtml(_sb.toString());
        }
        
        private String _colorQ = "#484848";
        
        private String _colorA = "#2ba3ff";
        
        private int _sizeQ;
        
        private int _sizeA;
        
        private StringBuilder _sb;
    }
}

/*
 * Preference category whose bound title view, when present, wraps across lines and uses a 16 dp
 * text size.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class SingleLinePreferenceCategory extends PreferenceCategory {
    public SingleLinePreferenceCategory(Context context) {
        super(context);
    }

    // タイトルを複数行で表示できるようにする
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // The lookup can find no title view, and then the styling is skipped.
        if(title!=null){
        	title.setSingleLine(false);
        	title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        }
    }
}

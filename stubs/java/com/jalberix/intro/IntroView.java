// Stands in for the intro library's view (not served by any registry): it shows the first slide's
// title and body and a button that ends the intro.
package com.jalberix.intro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntroView extends FrameLayout {
    private final TextView mTitle;
    private final TextView mBody;
    private final Button mButton;

    public IntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(context);
        mBody = new TextView(context);
        mButton = new Button(context);
        column.addView(mTitle);
        column.addView(mBody);
        column.addView(mButton);
        addView(column);
    }

    public void setData(String[] slides, String[] titles, String[] bodies, String skip, String finish,
                        int textColor, View.OnClickListener finishListener) {
        mTitle.setText(titles[0]);
        mBody.setText(bodies[0]);
        mTitle.setTextColor(textColor);
        mBody.setTextColor(textColor);
        mButton.setText(finish);
        mButton.setOnClickListener(finishListener);
    }

    public void setTopButtonTextColor(int color) {
        mButton.setTextColor(color);
    }

    // Nothing to start: the slides do not animate here.
    public void onStart() {
    }
}

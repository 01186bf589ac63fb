// Stand-in for Google+ (Play Services plus): PlusOneButton, the +1 button view.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The +1 button: shows "+1" and, once initialized with a URL, a click hands the listener the
 * intent that opens that URL.
 */
public class PlusOneButton extends FrameLayout {
    private int size;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("+1");
        addView(label);
    }

    public void setSize(int size) {
        // Stored only; unlike the SDK, the button's look never changes with size.
        this.size = size;
    }

    public void initialize(String url, final OnPlusOneClickListener listener) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlusOneClick(intent);
            }
        });
    }

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }
}

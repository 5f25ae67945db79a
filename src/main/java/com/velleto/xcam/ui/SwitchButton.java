/*
 * A Switch used as the photo or video toggle. setCheckedChangeListener forwards to
 * setOnCheckedChangeListener, so setting a listener through either one replaces any listener set
 * through the other.
 */
package com.velleto.xcam.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * 拍照/录像切换开关：选中为录像，未选中为拍照
 */
public class SwitchButton extends Switch {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        setOnCheckedChangeListener(listener);
    }
}

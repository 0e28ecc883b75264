// Stand-in for the toggle switch library's BaseToggleSwitch, written from its callers: no registry serves that library.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Each child view is a position; the checked one is selected and drawn on a darker background.
 */
public class BaseToggleSwitch extends LinearLayout {

    private static final int CHECKED_COLOR = 0x40000000;

    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }

    private OnToggleSwitchChangeListener listener;

    public BaseToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(v -> {
                int position = indexOfChild(v);
                setCheckedTogglePosition(position);
                if (listener != null) {
                    listener.onToggleSwitchChangeListener(position, true);
                }
            });
        }
        setCheckedTogglePosition(0);
    }

    public void setCheckedTogglePosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == position);
            child.setBackgroundColor(i == position ? CHECKED_COLOR : Color.TRANSPARENT);
        }
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        this.listener = listener;
    }
}

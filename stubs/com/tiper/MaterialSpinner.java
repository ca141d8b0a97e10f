// Stand-in for MaterialSpinner (com.tiper): a text view that starts with nothing selected; a tap lists the
// adapter's items in a dialog and the picked one is shown and reported to the listener.
package com.tiper;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import androidx.appcompat.widget.AppCompatTextView;

public class MaterialSpinner extends AppCompatTextView {
    public interface OnItemSelectedListener {
        void onItemSelected(MaterialSpinner parent, View view, int position, long id);

        void onNothingSelected(MaterialSpinner parent);
    }

    private ListAdapter adapter;
    private OnItemSelectedListener listener;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (adapter != null) {
            new AlertDialog.Builder(getContext()).setAdapter(adapter, (dialog, position) -> {
                setText(String.valueOf(adapter.getItem(position)));
                if (listener != null) listener.onItemSelected(this, this, position, adapter.getItemId(position));
            }).show();
        }
        return true;
    }
}

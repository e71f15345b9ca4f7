package com.callator.mobile.sdk.fragments.survey;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.callator.mobile.sdk.model.survey.ui.SurveyTheme;

import java.util.List;

/**
 * Dropdown adapter that shows its items in the survey font and, in the drop-down list, on the
 * theme's dropdown background.
 */
public class SurveyArrayAdapter<T> extends ArrayAdapter<T> {

    private final int textViewResourceId;
    private Integer dropDownBackground;

    public SurveyArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
    }

    public void setSurveyTheme(SurveyTheme theme, DisplayMetrics displayMetrics) {
        dropDownBackground = theme != null ? SurveyTheme.getColor(theme.dropdown_background) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return applyFont(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = applyFont(position, super.getDropDownView(position, convertView, parent));
        if (dropDownBackground != null) {
            view.setBackgroundColor(dropDownBackground);
        }
        return view;
    }

    private View applyFont(int position, View view) {
        TextView text = (TextView) view.findViewById(textViewResourceId);
        T item = getItem(position);
        text.setText(SurveyUiHelper.getSpannedText(item == null ? null : item.toString(), false));
        return view;
    }
}

/*
 * Connects the layout's Done button to FragmentFixiMap. bind stores the button in doneButton and
 * sends its clicks to onDoneButtonClicked, and unbind clears the field.
 */
package com.talvotra.fixi.fragments;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.talvotra.fixi.R;

public class FragmentFixiMap$$ViewBinder<T extends FragmentFixiMap> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnLocationDone, "field 'doneButton' and method 'onDoneButtonClicked'");
    target.doneButton = finder.castView(view, R.id.btnLocationDone, "field 'doneButton'");
    // The debouncing base class ignores rapid repeat taps, so one tap gives one
    // onDoneButtonClicked call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDoneButtonClicked();
      }
    });
  }

  @Override public void unbind(T target) {
    target.doneButton = null;
  }
}

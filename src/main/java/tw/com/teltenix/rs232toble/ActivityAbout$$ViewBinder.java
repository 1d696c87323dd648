/*
 * Binds ActivityAbout's layout_title_bar field to the view with that id when ButterKnife.bind
 * runs, and clears it in unbind; findRequiredView fails with the quoted description if the layout
 * lacks that view.
 */
package tw.com.teltenix.rs232toble;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

public class ActivityAbout$$ViewBinder<T extends ActivityAbout> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.layout_title_bar, "field 'layout_title_bar'");
    target.layout_title_bar = finder.castView(view, R.id.layout_title_bar, "field 'layout_title_bar'");
  }

  @Override public void unbind(T target) {
    target.layout_title_bar = null;
  }
}

/*
 * Wires MainActivity's views for ButterKnife: bind looks up each required view in the source,
 * casts it into the matching field, and for six clickable ids installs a debouncing listener that
 * forwards the click to MainActivity.onClick, where a switch on the view id picks the action. The
 * send, scan and about ids get only a listener and no field. unbind nulls the eight fields so the
 * activity no longer points at its views; the click listeners stay on the views.
 */
package tw.com.teltenix.rs232toble;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tw.com.teltenix.rs232toble.view.LockableScrollView;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the layout, naming the quoted description;
    // castView then casts to the field's type and fails with the same description if the view has
    // another class.
    view = finder.findRequiredView(source, R.id.scroll_root, "field 'scroll_root'");
    target.scroll_root = finder.castView(view, R.id.scroll_root, "field 'scroll_root'");
    view = finder.findRequiredView(source, R.id.edit_input, "field 'editInput'");
    target.editInput = finder.castView(view, R.id.edit_input, "field 'editInput'");
    view = finder.findRequiredView(source, R.id.text_message, "field 'textMessage'");
    target.textMessage = finder.castView(view, R.id.text_message, "field 'textMessage'");
    view = finder.findRequiredView(source, R.id.button_clear, "field 'button_clear'");
    target.button_clear = finder.castView(view, R.id.button_clear, "field 'button_clear'");
    view = finder.findRequiredView(source, R.id.check_auto_new_line, "field 'check_auto_new_line'");
    target.check_auto_new_line = finder.castView(view, R.id.check_auto_new_line, "field 'check_auto_new_line'");
    // The description names both the field and the method because this one view serves both
    // bindings.
    view = finder.findRequiredView(source, R.id.button_connect, "field 'button_connect' and method 'onClick'");
    target.button_connect = finder.castView(view, R.id.button_connect, "field 'button_connect'");
    // DebouncingOnClickListener drops repeat clicks that arrive before the pending one has been
    // handled, so a quick double tap does not run onClick twice in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_write, "field 'button_write' and method 'onClick'");
    target.button_write = finder.castView(view, R.id.button_write, "field 'button_write'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_notification, "field 'button_notification' and method 'onClick'");
    target.button_notification = finder.castView(view, R.id.button_notification, "field 'button_notification'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    // These three views have no field in MainActivity, so only the listener is attached and unbind
    // has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.button_send, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_scan, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_about, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClick(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.scroll_root = null;
    target.editInput = null;
    target.textMessage = null;
    target.button_clear = null;
    target.check_auto_new_line = null;
    target.button_connect = null;
    target.button_write = null;
    target.button_notification = null;
  }
}

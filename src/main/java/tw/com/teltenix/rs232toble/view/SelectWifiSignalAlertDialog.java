/*
 * Shows a dialog with a title, a themed progress spinner and a list of Wi-Fi entries, built from a
 * layout inflated once in the constructor. Callers fill the list through setListAdapter or
 * getListView; create applies the title, spinner color and cancel listener to a fresh builder, and
 * show creates on first use. hide, isShowing and dismiss need the dialog to have been created.
 */
package tw.com.teltenix.rs232toble.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.com.teltenix.rs232toble.R;

public class SelectWifiSignalAlertDialog {
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    private Context mContext;
    private String mTitle;

    private TextView textTitle;
    private ProgressBar progressBar;
    private ListView listView;

    private View rootLayout;
    private DialogInterface.OnCancelListener mOnCancelListener;

    public SelectWifiSignalAlertDialog(Context context) {
        this.mContext = context;
        rootLayout = LayoutInflater.from(this.mContext).inflate(R.layout.dialog_select_wifisignal, null);
        textTitle = rootLayout.findViewById(R.id.text_title);
        progressBar = rootLayout.findViewById(R.id.progress_bar);
        listView = rootLayout.findViewById(R.id.list_wifi);
    }

    public SelectWifiSignalAlertDialog(Context context, String title) {
        this(context);
        this.mTitle = title;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public SelectWifiSignalAlertDialog create() {
        if (mTitle != null) textTitle.setText(mTitle);
        final int color;
        // Both branches read the same color resource, which then tints the spinner's indeterminate
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = ContextCompat.getColor(mContext, R.color.base_theme_color);
        } else {
            color = mContext.getResources().getColor(R.color.base_theme_color);
        }
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // A new builder is made on each create, so the cancel listener is kept in a field and
        // reapplied here.
        builder = new AlertDialog.Builder(mContext);
        // A dialog built before still holds the layout, so take it out of that one first.
        if (rootLayout.getParent() != null) ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
        builder.setView(rootLayout);
        if(mOnCancelListener != null) builder.setOnCancelListener(mOnCancelListener);
        dialog = builder.create();
        return this;
    }

    public void show() {
        if (dialog == null) create();
        dialog.show();
    }

    public ListView getListView() {
        // This is the same ListView the dialog displays, so changes show in an open dialog.
        return listView;
    }

    public void setListAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnCancelListenrer(DialogInterface.OnCancelListener onCancelListener) {
        if (dialog != null) dialog.setOnCancelListener(onCancelListener);
        // Stored so that a dialog created later also receives it.
        mOnCancelListener = onCancelListener;
    }


    public void hide() {
        dialog.hide();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

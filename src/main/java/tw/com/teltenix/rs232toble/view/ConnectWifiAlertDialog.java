/*
 * Shows a Wi-Fi connect dialog whose layout, with title, security label and password field, is
 * inflated once in the constructor and reused by every AlertDialog it builds. Title, security,
 * buttons and cancel listener are collected first; create copies them into the views and builder,
 * and show calls create on first use. hide, isShowing and dismiss act on the built dialog, so show
 * or create must come first.
 */
package tw.com.teltenix.rs232toble.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import tw.com.teltenix.rs232toble.R;

public class ConnectWifiAlertDialog {
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    private Context mContext;
    private String mTitle;
    private String mSecurity;

    private TextView text_title;
    private TextView text_security;
    private EditText input_password;
    private View rootLayout;

    public ConnectWifiAlertDialog(Context context){
        this.mContext = context;
        rootLayout = LayoutInflater.from(this.mContext).inflate(R.layout.dialog_connect_wifi, null);
        text_title = rootLayout.findViewById(R.id.text_title);
        text_security = rootLayout.findViewById(R.id.text_security);
        input_password = rootLayout.findViewById(R.id.input_password);
        // One builder lives for the whole object, so buttons and listeners set on it carry over to
        // each later create.
        builder = new AlertDialog.Builder(mContext);
    }

    public ConnectWifiAlertDialog(Context context, String title, String security){
        this(context);
        this.mTitle = title;
        this.mSecurity = security;
    }

    public void setTitle(String title){
        this.mTitle = title;
    }

    public void setSecurity(String security){
        this.mSecurity = security;
    }

    public String getInputPassword(){
        if(dialog != null){
            // The dialog shows rootLayout, so this finds the same field as input_password.
            EditText et = dialog.findViewById(R.id.input_password);
            return et.getText().toString();
        } else {
            // Before create, the text is read straight from the inflated field.
            return input_password.getText().toString();
        }
    }

    public ConnectWifiAlertDialog create(){
        if (mTitle != null) text_title.setText(mTitle);
        if (mSecurity != null) text_security.setText(mSecurity);
        // A dialog built before still holds the layout, so take it out of that one first.
        if (rootLayout.getParent() != null) ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
        builder.setView(rootLayout);
        dialog = builder.create();
        return this;
    }

    public void show(){
        if (dialog == null) create();
        dialog.show();
    }

    public void setOnCancelListenrer(DialogInterface.OnCancelListener onCancelListener){
        if (dialog != null) dialog.setOnCancelListener(onCancelListener);
        // Set on the builder as well, so a dialog created later gets the same listener.
        this.builder.setOnCancelListener(onCancelListener);
    }

    public ConnectWifiAlertDialog setPositivieButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // Buttons go only to the builder, so they appear only in dialogs created after this call.
        builder.setPositiveButton(text, listener);
        return this;
    }

    public ConnectWifiAlertDialog setPositivieButton(int resId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(resId, listener);
        return this;
    }

    public ConnectWifiAlertDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public ConnectWifiAlertDialog setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(resId, listener);
        return this;
    }

    public void hide(){
        dialog.hide();
    }

    public boolean isShowing(){
        return dialog.isShowing();
    }

    public void dismiss(){
        dialog.dismiss();
    }
}

package com.velrafen.authentication.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/** Shows one dialog at a time from a layout, and hands taps on its views to a listener. */
public class MyDialogUtil {
    public interface onClickListener {
        /** Called with the dialog's views in place, before it shows. */
        void start(MyDialogUtil myDialogUtil, Dialog dialog);

        void onClick(int viewId);
    }

    private static Dialog dialog;
    private final onClickListener listener;

    private MyDialogUtil(onClickListener listener) {
        this.listener = listener;
    }

    public static void showDialog(Context context, int layoutId, int gravity, onClickListener listener) {
        dialog = new Dialog(context);
        dialog.setContentView(layoutId);
        dialog.getWindow().setGravity(gravity);
        listener.start(new MyDialogUtil(listener), dialog);
        dialog.show();
    }

    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static void destroyDialog() {
        dialog = null;
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public View getView(int id) {
        return dialog.findViewById(id);
    }

    public void setOnClicks(int... ids) {
        for (int id : ids) {
            getView(id).setOnClickListener(v -> listener.onClick(v.getId()));
        }
    }
}

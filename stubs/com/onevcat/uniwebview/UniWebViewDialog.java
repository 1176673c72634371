// Stand-in for UniWebView (a Unity web-view plug-in, not rebuilt): a plain Dialog that the manager
// knows by its name while it is showing.
package com.onevcat.uniwebview;

import android.app.Dialog;
import android.content.Context;

public class UniWebViewDialog extends Dialog {
    private final String name;

    public UniWebViewDialog(Context context, String name) {
        super(context);
        this.name = name;
    }

    @Override
    public void show() {
        super.show();
        UniWebViewManager.getInstance().put(name, this);
    }

    @Override
    public void dismiss() {
        UniWebViewManager.getInstance().remove(name, this);
        super.dismiss();
    }
}

/*
 * Builds an AlertDialog whose content is the modify_security_code layout and whose title is the
 * text given; it sets only the view and title, so the caller must add any buttons.
 */
package com.lannovia.Delavalfmcip;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ModifySecurityCodeDialog extends AlertDialog {

    protected ModifySecurityCodeDialog(Context context,String title) {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        View layout = inflater.inflate(R.layout.modify_security_code, null);
        super.setView(layout);

        super.setTitle(title);
        
    }
}

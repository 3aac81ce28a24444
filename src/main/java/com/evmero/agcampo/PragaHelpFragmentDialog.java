/*
 * Shows a dialog with no title bar whose body is HTML help text rendered into a TextView from the
 * pragas_list_grid_help layout. Callers pass the text through setHelpText before the dialog is
 * shown; it returns the fragment so calls can be chained. onSaveInstanceState stores the text so
 * that a re-created fragment gets it back in onCreateDialog.
 */
package com.evmero.agcampo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class PragaHelpFragmentDialog extends DialogFragment {
	private String helpText;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.pragas_list_grid_help, null);
        TextView helpView = (TextView) view.findViewById(R.id.webview);

        // A re-created fragment starts with an empty field, so the text comes from the saved
        // bundle.
        if (savedInstanceState != null)
        	helpText = savedInstanceState.getString("helpText");
        
		helpView.setText(Html.fromHtml(helpText));
        
		AlertDialog.Builder adb =  new AlertDialog.Builder(getActivity())
		.setView(view);
        
		AlertDialog ad = adb.create();
		// The no-title feature is requested right after create() and before the dialog is
		// returned, while its content is not yet set up.
		ad.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
        return ad;
    }
	
	public DialogFragment setHelpText(String helpText){
		this.helpText = helpText;
		
		return this;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("helpText", this.helpText);
   }
    
    

}

/*
 * Shows a dialog with four editable whole-number fields and a checkbox, filled from the fields N,
 * P2O5, K2O, S and Micro when the view is created. On OK, the typed values are written back into
 * those fields, the shared static listener receives this fragment and reads the values through the
 * getters, and the dialog closes. Callers set the values before showing the dialog and register
 * the listener with updateListener before OK can be pressed.
 */
package com.evmero.agcampo;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class AduboDialogFragment extends DialogFragment {

    /**
     * Static, so one listener is shared by every instance; onClick calls it without a check, so
     * updateListener must have run first.
     */
    static DialogDoneListener mListener;

    /**
     * These hold the values the fields are filled with in onCreateView; setting them before the
     * dialog is shown pre-fills it, and unset ones show 0.
     */
    private int N;
    private int P2O5;
    private int K2O;
    private int S;
    private boolean Micro;
    
    EditText aduboN;
    EditText aduboP2O5;
    EditText aduboK2O;
    EditText aduboS;
    CheckBox aduboMicro;

    public int getN() {
        return N;
    }

    public int getK2O() {
        return K2O;
    }

    public int getP2O5() {
        return P2O5;
    }

    public int getS() {
        return S;
    }

    public boolean getMicro() {
        return Micro;
    }

    public void setN(int n) {
        this.N = n;
    }

    public void setP2O5(int p2O5) {
        this.P2O5 = p2O5;
    }

    public void setK2O(int k2O) {
        this.K2O = k2O;
    }

    public void setS(int s) {
        this.S = s;
    }

    public void setMicro(boolean flag) {
        this.Micro = flag;
    }
    
    /**
     * The cast is the only check that the callback implements DialogDoneListener; a failed cast is
     * rethrown with a message naming the fragment.
     */
    public static void updateListener(Fragment callBack){
        try {
            mListener = (DialogDoneListener) callBack;
        } catch (ClassCastException e) {
            throw new ClassCastException(callBack.toString() + " must implement DialogDoneListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Captured because inside the anonymous click listener 'this' is the listener, not the
        // fragment passed to the callback.
        final AduboDialogFragment dialogo = this;

        View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The fields are read back into the values before the callback runs, so the
                // listener gets them through the getters. Each field is parsed with
                // Integer.parseInt; while one is empty or not a whole number, none is changed and
                // the dialog stays open.
                int n, p2o5, k2o, s;
                try {
                    n = Integer.parseInt(aduboN.getText().toString());
                    p2o5 = Integer.parseInt(aduboP2O5.getText().toString());
                    k2o = Integer.parseInt(aduboK2O.getText().toString());
                    s = Integer.parseInt(aduboS.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                N = n;
                P2O5 = p2o5;
                K2O = k2o;
                S = s;
                Micro = aduboMicro.isChecked();

                // The callback runs before dismiss(), with the new values already stored, so it
                // can read them from the getters.
                mListener.onSelectedAdubo( dialogo );
				dismiss();
			}
		};

        View v = inflater.inflate(R.layout.adubo_dialog_fragment, container, false);
        
        Button okButton = (Button) v.findViewById(R.id.OK);
        
        okButton.setOnClickListener(listener);

        getDialog().setTitle("Fórmula do Adubo");

        aduboN = (EditText) v.findViewById( R.id.editTextN );
        // For example, N = 12 is shown as "12".
        aduboN.setText( String.format("%s", N) );

        aduboP2O5 = (EditText) v.findViewById( R.id.editTextP2O5 );
        aduboP2O5.setText( String.format("%s", P2O5) );

        aduboK2O = (EditText) v.findViewById( R.id.editTextK2O );
        aduboK2O.setText( String.format("%s", K2O) );

        aduboS = (EditText) v.findViewById( R.id.editTextS );
        aduboS.setText( String.format("%s", S) );

        aduboMicro= (CheckBox) v.findViewById( R.id.checkBoxMicro);
        aduboMicro.setChecked( Micro );

        return v;
	}

	/**
	 * The callback gets the whole fragment rather than separate values and reads N, P2O5, K2O, S
	 * and Micro through its getters.
	 */
	public interface DialogDoneListener{
	    void onSelectedAdubo( AduboDialogFragment adubo);
    }
}

/*
 * Asks for a producer's name and CPF, checks both, and hands valid input to
 * ProdutoresAdapter.createProdutor before closing. onCreateDialog builds the dialog by hand and
 * attaches a CPF input mask. onSaveInstanceState keeps the typed name and CPF, so a recreated
 * dialog can put them back before the mask is attached again.
 */
package com.evmero.agcampo;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.midatix.mascaras.Mask;

/**
 * Caixa de dialogo para adicionar um novo
 * produtor
 */
public class NewProdutorDialog extends DialogFragment {

    private String TAG = "NewProdutorDialog";
    private EditText nomeProdutor;
    private EditText cpfProdutor;

    public NewProdutorDialog() {
    }

    /**
     * Builds a plain Dialog around the inflated layout instead of using an AlertDialog builder.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.new_produtor_dialog, null);
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(view);
        Button ok = (Button) view.findViewById(R.id.OK);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            /* Pegar o nome e verificar o CPF */
                String name = nomeProdutor.getText().toString();
                // The name needs at least five characters, and spaces count toward that length.
                if (name.length() > 4 && !name.equals(" ")) {
                    // The validator receives the text exactly as the mask formats it, dots and
                    // dash included.
                    if (ValidaCPF.isCPF(String.valueOf(cpfProdutor.getText()))) {
                        Application app = (Application) NewProdutorDialog.this.
                                getActivity().getApplication();

                            /* O CPF do produtor precisa ser diferente
                            do CPF do usuario atual */

                        if (!cpfProdutor.getText().toString().equals(app.getCurrentUserId())) {
                            Toast.makeText(NewProdutorDialog.this.getActivity(),
                                    "Produtor:" + name + " será adicionado ao dB", Toast.LENGTH_LONG).show();
                            ProdutoresAdapter.createProdutor(name, cpfProdutor.getText().toString(),
                                    getContext());
                            // Allowing state loss keeps the dismiss from throwing if the activity
                            // has already saved its state.
                            dismissAllowingStateLoss();
                        } else {
                            Toast.makeText(NewProdutorDialog.this.getActivity(),
                                    "Este produtor/CPF já está cadastrado", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(NewProdutorDialog.this.getActivity(),
                                "O CPF parece ser inválido", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(NewProdutorDialog.this.getActivity(),
                            "Nome do produtor precisa ter mais de 4 letras", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Caixa de Dialogo
        dialog.setTitle("Adicionar novo produtor");
        this.nomeProdutor = (EditText) view.findViewById(R.id.nomeProdutor);
        this.cpfProdutor = (EditText) view.findViewById(R.id.cpfProdutor);

        if (savedInstanceState != null) {
            this.nomeProdutor.setText(savedInstanceState.getString("nomeProdutor"));
            // The mask is attached after the restored text is set, so its watcher does not see
            // that setText; the cursor is also moved to the end of the text.
            cpfProdutor.post(new Runnable() {
                @Override
                public void run() {
                    cpfProdutor.setText(savedInstanceState.getString("cpfProdutor"));
                    cpfProdutor.setSelection(cpfProdutor.getText().toString().length());
                    TextWatcher maskCPF = Mask.insert("###.###.###-##", cpfProdutor);
                    cpfProdutor.addTextChangedListener(maskCPF);
                }
            });
        } else {
            // A fresh dialog attaches the mask at once, grouping 11 digits as ###.###.###-##.
            TextWatcher maskCPF = Mask.insert("###.###.###-##", cpfProdutor);
            cpfProdutor.addTextChangedListener(maskCPF);
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back by onCreateDialog when the dialog is recreated.
        outState.putString("nomeProdutor", String.valueOf(nomeProdutor.getText()));
        outState.putString("cpfProdutor", String.valueOf(cpfProdutor.getText()));
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keeps a retained dialog from being dismissed on rotation
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }
} // NewProdutorDialog

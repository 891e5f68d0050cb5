/*
 * Shows a print dialog whose title comes from the fragment arguments and whose content is the
 * layout that the hosting MainActivity returns from getPrintLayout. OK and Cancelar do no work
 * themselves: they call doPositiveClick or doNegativeClick on the host. The host must therefore be
 * a MainActivity, or the casts throw ClassCastException.
 */
package com.gardario.apostas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;

public class FragmentDialog extends DialogFragment {
    /**
     * The title is stored in the arguments bundle rather than a field, so it is still there when
     * the framework recreates the fragment; onCreateDialog reads it back under the same "title"
     * key.
     */
    public static FragmentDialog newInstance(String title) {
        FragmentDialog frag = new FragmentDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");

        MainActivity mainActivity = (MainActivity) getActivity();
        ViewGroup printLayout = mainActivity.getPrintLayout();

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_menu_print)
                .setTitle(title)
                .setView(printLayout)
                // Add action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        ((MainActivity) getActivity()).doPositiveClick();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        ((MainActivity) getActivity()).doNegativeClick();
                    }
                })
                .create();
    }
}

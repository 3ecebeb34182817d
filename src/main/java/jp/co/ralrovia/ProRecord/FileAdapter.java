/*
 * Shows each recording name as one radio button row and keeps the single selection in the shared
 * application object rather than in the adapter. A click stores the row index in
 * globals.fileNumber and redraws the previously chosen row, so that only one button stays checked.
 */
package jp.co.ralrovia.ProRecord;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * リサイクラービュー　録音ファイル用
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {


    private ArrayList<String> dataArray = new ArrayList<>();
    Globals globals;

    /**
     * Keeps the caller's list reference, so rows the dialog removes from that list disappear here
     * once the adapter is notified.
     */
    FileAdapter(ArrayList<String> data){
        dataArray = data;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        RadioButton mRadioButton;

        ViewHolder(View view) {
            super(view);
            mRadioButton = view.findViewById(R.id.file_button);
        }
    }


    @NonNull
    @Override
    public FileAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_text_view, parent, false);
        FileAdapter.ViewHolder vh = new FileAdapter.ViewHolder(view);
        // Assigned here so it is set before onBindViewHolder reads fileNumber; a holder is always
        // created before it is bound.
        globals = (Globals) Globals.getContext().getApplicationContext();
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull final FileAdapter.ViewHolder holder, final int position) {
        holder.mRadioButton.setText(dataArray.get(position));
        // A recycled holder may still carry the listener built for its earlier position, so that
        // listener is dropped before the checked state is restored.
        holder.mRadioButton.setOnClickListener(null);
        holder.mRadioButton.setChecked(position == globals.fileNumber);
        holder.mRadioButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                int oldPos = globals.fileNumber;
                // A click on the row already chosen changes nothing. Otherwise the clicked button
                // checks itself and only the old row needs a redraw: going from 2 to 5 rebinds row
                // 2, which then finds 2 != 5 and unchecks.
                if(oldPos != position){
                    globals.fileNumber = position;
                    notifyItemChanged(oldPos);
               }
            }
        });

    }

    @Override
    public int getItemCount() {
        return dataArray.size();
    }

}

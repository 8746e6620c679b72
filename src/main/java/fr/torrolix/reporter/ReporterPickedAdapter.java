/*
 * Lists the picked ReporterData entries, each with a delete button that removes it from the
 * caller's list, animates the row out and tells the host through onPickedChanged. The list is
 * shared by reference, so the row count follows its current size.
 */
package fr.torrolix.reporter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import fr.torrolix.R;
import fr.torrolix.beans.ReporterData;
import fr.torrolix.uiElements.ReporterDataView;

import java.util.LinkedList;
import java.util.List;

public class ReporterPickedAdapter extends RecyclerView.Adapter<ReporterPickedAdapter.ReporterPickedViewHolder> {

    public List<ReporterData> picked = new LinkedList<ReporterData>();

    public Context c;
    public ReporterAdapterListener listener;

    public ReporterPickedAdapter(Context c, List<ReporterData> picked) {
        this.c = c;
        this.picked = picked;
        if (c instanceof ReporterAdapterListener) {
            listener = (ReporterAdapterListener)c;
        }
    }

    @Override
    public ReporterPickedViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        return new ReporterPickedViewHolder(LayoutInflater.from(c).inflate(R.layout.item_reporter_picked, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ReporterPickedViewHolder reporterPickedViewHolder, int i) {

        // The entry is captured here so the delete removes this object rather than whatever sits
        // at position i later.
        final ReporterData reporterData = picked.get(i);
        reporterPickedViewHolder.rdv.setReporterData(reporterData);

        reporterPickedViewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // List.remove drops the first entry equal to this one. The data changes first and
                // the removal is announced afterwards, as RecyclerView expects; getAdapterPosition
                // still gives this row's position at that moment.
                picked.remove(reporterData);
                notifyItemRemoved(reporterPickedViewHolder.getAdapterPosition());
                if (listener != null) listener.onPickedChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return picked.size();
    }

    public class ReporterPickedViewHolder extends RecyclerView.ViewHolder {

        ReporterDataView rdv;
        ImageView ivDelete;

        public ReporterPickedViewHolder(View v) {

            super(v);

            rdv = v.findViewById(R.id.rdv_item_reporter_picked);
            ivDelete = v.findViewById(R.id.iv_item_reporter_picked_delete);
        }

    }
}

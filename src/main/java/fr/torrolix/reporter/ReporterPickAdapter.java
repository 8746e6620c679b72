/*
 * Shows every ReporterData in medias as a row with a picked marker, and a tap toggles that entry
 * in the picked list, which holds at most three entries. Both lists are the caller's own objects,
 * so changes made here are seen by whoever holds them. After each tap the row is redrawn and the
 * host is told through onPickedChanged, or through onPickedLimit when a fourth pick is refused,
 * provided its Context implements ReporterAdapterListener.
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

public class ReporterPickAdapter extends RecyclerView.Adapter<ReporterPickAdapter.ReporterPickViewHolder> {

    public List<ReporterData> medias = new LinkedList<ReporterData>();
    public List<ReporterData> picked = new LinkedList<ReporterData>();

    public Context c;
    public ReporterAdapterListener listener;

    public ReporterPickAdapter(Context c, List<ReporterData> medias, List<ReporterData> picked) {
        this.c = c;
        this.medias = medias;
        this.picked = picked;
        // The listener stays null unless the Context implements the interface, which is why every
        // call to it is guarded.
        if (c instanceof ReporterAdapterListener) {
            listener = (ReporterAdapterListener)c;
        }
    }

    @Override
    public ReporterPickViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        return new ReporterPickViewHolder(LayoutInflater.from(c).inflate(R.layout.item_reporter_picker, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ReporterPickViewHolder reporterPickViewHolder, final int i) {

        final ReporterData reporterData = medias.get(i);
        reporterPickViewHolder.rdv.setReporterData(reporterData);
        // Membership is checked with List.contains, so ReporterData equality decides which marker
        // is drawn.
        reporterPickViewHolder.ivPicked.setImageResource(picked.contains(reporterData) ? R.drawable.reporter_circle_pick_yes : R.drawable.reporter_circle_pick_no);
        reporterPickViewHolder.rdv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (picked.contains(reporterData)) {
                    picked.remove(reporterData);
                } else {
                    // With three already picked, the tap adds nothing and onPickedLimit fires; the
                    // row is still redrawn and onPickedChanged is still sent below.
                    if (picked.size() == 3) {
                        if (listener != null) listener.onPickedLimit();
                    } else picked.add(reporterData);
                }
                // getAdapterPosition gives the holder's current position, which can differ from
                // the i captured when this listener was bound.
                notifyItemChanged(reporterPickViewHolder.getAdapterPosition());
                if (listener != null) listener.onPickedChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return medias.size();
    }

    public class ReporterPickViewHolder extends RecyclerView.ViewHolder {

        ReporterDataView rdv;
        ImageView ivPicked;

        public ReporterPickViewHolder(View v) {

            super(v);

            rdv = v.findViewById(R.id.rdv_item_reporter_pick);
            ivPicked = v.findViewById(R.id.iv_item_reporter_pick_picked);
            if (c instanceof ReporterDataView.ReporterDataListener) rdv.setListener((ReporterDataView.ReporterDataListener)c);
        }

    }
}

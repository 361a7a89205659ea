/*
 * Shows a two-column grid of player screens and opens the chosen one. PLAYER_CLASSES and
 * PLAYER_TITLES are parallel arrays. The adapter takes its item count from the class array and
 * each row's title from the same index in the title array. A tap starts the activity whose class
 * name sits at that index.
 */
package com.renriria.rilexingmusicofflinee;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Dashboard extends AppCompatActivity {
    /**
     * Fully qualified activity names, started by string; entry i must match PLAYER_TITLES[i], and
     * both arrays must keep the same length because titles are indexed by the class count.
     */
    static final String[] PLAYER_CLASSES = {
            "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b",
            "com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c"
    };
    static final int[] PLAYER_TITLES = {
            R.string.Audioplayer_1578545889_6833c1f013_47ddc27d9b_activity_title,
            R.string.Audioplayer_1578546188_ce8795a971_47822ec62c_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new DashboardAdapter());
    }

    final class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.title.setText(PLAYER_TITLES[position]);
        }

        @Override
        public int getItemCount() {
            return PLAYER_CLASSES.length;
        }

        final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView title;

            ViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // getAdapterPosition returns NO_POSITION while a row is being removed or laid out
                // again; the check keeps that value from indexing the array.
                if (position != RecyclerView.NO_POSITION) {
                    // The activity is looked up by its string name only when tapped, so each name
                    // must match an activity declared in the app.
                    startActivity(new Intent().setClassName(Dashboard.this, PLAYER_CLASSES[position]));
                }
            }
        }
    }
}

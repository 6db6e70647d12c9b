/*
 * Shows the activity classes named in a string array as a two-column grid of titled rows and
 * starts the tapped one by its class name. The adapter is built inline. The row count, the title
 * and the launch target all come from the same position, so the title source and the array must
 * list the screens in the same order.
 */
package net.calsazo.idreesabkar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start of the app: lists the screens of R.array.activity_000_classes by their titles and
 * opens the tapped one. It is the parent that the screens' Up navigation returns to.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                // ViewHolder is abstract, so an empty anonymous subclass wraps the plain text row.
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ((TextView) holder.itemView).setText(
                        AppUtils.getActivityName(LauncherActivity.this, position));
                // Rows are recycled, so each bind replaces the listener with one for the row's
                // current position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name must be the full class name of an activity that the manifest
                        // declares, or startActivity throws ActivityNotFoundException.
                        startActivity(new Intent().setClassName(LauncherActivity.this,
                                classNames[position]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return classNames.length;
            }
        });
    }
}

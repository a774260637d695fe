/*
 * Lists saved templates by name in a RecyclerView. A tap on a row, or on its delete button, is
 * passed to the listener with that row's template. The list is the caller's own object, shared
 * rather than copied. removeTemplate both edits that list and notifies only the removed row.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.Template;

import java.util.ArrayList;

/**
 * The saved templates: a tap on one applies it, its delete button asks to delete it.
 */
public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder> {
    public interface TemplateItemListener {
        void onTemplateSelected(Template template);

        void onTemplateDeleteRequested(Template template);
    }

    private final ArrayList<Template> templates;
    private final TemplateItemListener listener;

    public TemplateAdapter(ArrayList<Template> templates, TemplateItemListener listener) {
        this.templates = templates;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View delete;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.templateName);
            delete = itemView.findViewById(R.id.deleteTemplate);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates from the parent's context, since no context is stored here.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Template template = templates.get(position);
        holder.name.setText(template.Name);
        // Each bind replaces the listeners, so a recycled row reports the template it now shows.
        holder.itemView.setOnClickListener(v -> listener.onTemplateSelected(template));
        holder.delete.setOnClickListener(v -> listener.onTemplateDeleteRequested(template));
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    public void removeTemplate(Template template) {
        // A template that is not found gives -1 and changes nothing.
        int index = templates.indexOf(template);
        if (index >= 0) {
            templates.remove(index);
            notifyItemRemoved(index);
        }
    }
}

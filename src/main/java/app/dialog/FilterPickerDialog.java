/*
 * Shows a list of overlay filters in a dialog and turns each per-row action from the adapter into
 * one onOverlayAction call on the editor's listener, passing the row's filter with a fixed action
 * constant. newInstance stores the list in the arguments bundle and the listener in a plain field.
 * onCreateView restores a missing listener from the host activity, inflates the layout and hands
 * off to setupViews. setupViews reads the list back, binds it to a vertical RecyclerView and wires
 * the close button. Every row callback except onFilterChanged dismisses the dialog after
 * reporting.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;

import java.util.ArrayList;

import adapter.OverlayFilterAdapter;
import app.util.MediaHelper;
import app.callback.OverlayEventListener;

public class FilterPickerDialog extends DialogFragment {

    /**
     * Held only in memory, not in the arguments, so it is null after the system rebuilds the
     * fragment until onCreateView takes it from the activity; each callback below checks it before
     * use.
     */
    private OverlayEventListener listener;

    public static FilterPickerDialog newInstance(ArrayList<OverlayFilterModel> overlayFilterModels, OverlayEventListener listener ) {
        FilterPickerDialog fragment = new FilterPickerDialog();
        fragment.listener = listener;

        // Supply the filter list as an argument.
        Bundle args = new Bundle();
        // The Bundle needs a Serializable value; ArrayList is one, so whether the arguments can be
        // saved depends on the element type.
        args.putSerializable("overlayFilterModels", overlayFilterModels);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A dialog that the system rebuilt, as on a turn, reports to the rebuilt editor.
        if (listener == null && getActivity() instanceof OverlayEventListener) listener = (OverlayEventListener) getActivity();

        View fragmentView = inflater.inflate(R.layout.overlay_filter_dialog, container, false);

        setupViews(fragmentView);

        return fragmentView;
    }

    private void setupViews(View fragmentView) {

        // Assumes the fragment was created through newInstance; without setArguments,
        // getArguments() returns null and this line throws. The unchecked cast relies on the key
        // holding the list stored there.
        ArrayList<OverlayFilterModel> overlayFilterModels = (ArrayList<OverlayFilterModel>) getArguments().getSerializable("overlayFilterModels");

        // With no list the RecyclerView gets no adapter, but the close button below is still
        // wired.
        if(overlayFilterModels != null){

            RecyclerView recyclerView = fragmentView.findViewById(R.id.recyclerView);

            OverlayFilterAdapter overlayFilterAdapter = new OverlayFilterAdapter(overlayFilterModels, new OverlayFilterAdapter.OnFilterActionListener(){

                // Reports the change but, unlike the other row actions, leaves the dialog open.
                @Override
                public void onFilterChanged(OverlayFilterModel filter) {

                    if(listener != null){
                        listener.onOverlayAction(MediaHelper.OverlayActions.setMovementAction, filter);
                    }
                }

                @Override
                public void onFilterRemove(OverlayFilterModel filter) {

                    if(listener != null){
                        listener.onOverlayAction(MediaHelper.OverlayActions.deleteAction, filter);
                    }
                    FilterPickerDialog.this.dismiss();
                }

                @Override
                public void onFilterEdit(OverlayFilterModel filter) {

                    if(listener != null){
                        listener.onOverlayAction(MediaHelper.OverlayActions.selectAction, filter);
                    }
                    FilterPickerDialog.this.dismiss();
                }

                @Override
                public void onFilterMoveDown(OverlayFilterModel filter) {

                    if(listener != null){
                        listener.onOverlayAction(MediaHelper.OverlayActions.deleteAction, filter);
                    }
                    FilterPickerDialog.this.dismiss();
                }

                @Override
                public void onFilterMoveUp(OverlayFilterModel filter) {

                    if(listener != null){
                        listener.onOverlayAction(MediaHelper.OverlayActions.setPositionSettingsAction, filter);
                    }
                    FilterPickerDialog.this.dismiss();
                }

                @Override
                public void onFilterDuplicate(OverlayFilterModel filter) {

                    if(listener != null){
                        listener.onOverlayAction(MediaHelper.OverlayActions.setTrimSettingsAction, filter);
                    }
                    FilterPickerDialog.this.dismiss();
                }
            });

            // Vertical and not reversed, so rows appear top to bottom in list order.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(overlayFilterAdapter);
        }

        // Wired outside the null check, so the dialog can be closed even when no list was
        // supplied.
        fragmentView.findViewById(R.id.closeFilterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FilterPickerDialog.this.dismiss();
            }
        });
    }
}

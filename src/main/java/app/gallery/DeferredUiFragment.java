/*
 * Runs UI work for a fragment as soon as it can and keeps the rest for later. runWhenReady sends a
 * task to the activity's UI thread, else posts it to the fragment's view, else queues it, and
 * onActivityCreated drains the queue the same two ways. Both methods lock on the fragment, so
 * adding and draining never overlap.
 */
package app.gallery;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class DeferredUiFragment extends Fragment {

    /**
     * Holds tasks that arrived while the fragment had neither an activity nor a view; it is
     * emptied only in onActivityCreated.
     */
    private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

    public synchronized  void runWhenReady(Runnable runnable) {
        // Try UI thread first
        if (this.isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(runnable);
            return;
        }
        // Otherwise post it to the view
        if (getView() != null) {
            getView().post(runnable);
            return;
        }
        // Otherwise queue it for later
        pendingTasks.add(runnable);
    }

    @Override
    public synchronized void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Run any remaining pending tasks on the UI thread
        if (this.isAdded() && getActivity() != null) {
            for (Runnable runnable : pendingTasks) {
                getActivity().runOnUiThread(runnable);
            }
        } else  {
            // With no activity and no view the method returns before the clear below, so the
            // queued tasks stay for a later call.
            if ( this.getView() == null) return;
            for (Runnable runnable : pendingTasks) {
                getView().post(runnable);
            }
        }
        pendingTasks.clear();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

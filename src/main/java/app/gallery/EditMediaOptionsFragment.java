/*
 * Shows the overlay buttons of the media editor and forwards each tap to the host
 * EditMediaActivity as a fixed action code. onCreateView inflates the layout and binds the
 * buttons, and binding also decides whether a hint bubble appears beside the text button. The hint
 * shows only after at least one media file has been processed and while the text feature is not
 * marked seen; tapping the text button hides it and marks the feature seen, so it never comes
 * back.
 */
package app.gallery;

import app.util.MediaHelper;
import app.util.PreferencesStore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.activities.EditMediaActivity;

public class EditMediaOptionsFragment extends DeferredUiFragment implements View.OnClickListener{


    private void bindButtons(View v) {
        v.findViewById(R.id.btnDrawDateTime).setOnClickListener(this  );
        v.findViewById(R.id.btnDrawSpeed).setOnClickListener(this  );
        v.findViewById(R.id.btnDrawLatLng).setOnClickListener(this  );
        v.findViewById(R.id.btnTextControl).setOnClickListener(this  );
        v.findViewById(R.id.btnCombinedControl).setOnClickListener(this);
        // With a stored count of zero the feature is marked seen at once, so a first-time user
        // never gets the bubble later either, even after processing files.
        int totalVideoProcessed  = (int) PreferencesStore.getPreference("PreferenceTotalMediaProcessed", 0);


        if ( totalVideoProcessed > 0){
            // Show the text control hint until the feature has been seen
            boolean mainTextFeatureSeen =  (boolean) PreferencesStore.getPreference(MediaHelper.TextPreferenceKeys.mainTextControlFeature, false) ;
            if (!mainTextFeatureSeen)
            v.findViewById(R.id.btnTextControlSpeechBubble).setVisibility(View.VISIBLE);

        } else {
            PreferencesStore.putPreference(MediaHelper.TextPreferenceKeys.mainTextControlFeature, true);
        }
    }

    @Override
    public void onClick(View v) {
        // Each button sends its own code with no extra data; the cast assumes the host activity is
        // an EditMediaActivity.
        if (v.getId() == R.id.btnDrawDateTime)  ((EditMediaActivity) getActivity()).onOverlayActionRequested(92, null);
        else if (v.getId() == R.id.btnDrawLatLng) ((EditMediaActivity) getActivity()).onOverlayActionRequested(93, null);
        else if (v.getId() == R.id.btnDrawSpeed) ((EditMediaActivity) getActivity()).onOverlayActionRequested(94, null);
        else if (v.getId() == R.id.btnTextControl) {
            ((EditMediaActivity) getActivity()).onOverlayActionRequested(95, null);

            boolean mainTextFeatureSeen = (boolean) PreferencesStore.getPreference(MediaHelper.TextPreferenceKeys.mainTextControlFeature, false);
            if (!mainTextFeatureSeen) {
                // The bubble sits outside the clicked button, so it is looked up from the root
                // view.
                v.getRootView().findViewById(R.id.btnTextControlSpeechBubble).setVisibility(View.GONE);
                PreferencesStore.putPreference(MediaHelper.TextPreferenceKeys.mainTextControlFeature, true);
            }
        }
        else if (v.getId() == R.id.btnCombinedControl) ((EditMediaActivity) getActivity()).onOverlayActionRequested(96, null);
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_verlay_options, container, false);
        bindButtons(v);
        return  v;
    }
}

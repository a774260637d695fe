/*
 * Shows a dialog with the name and a small preview of a media item taken from a serialized
 * EditMediaModel argument. Tapping the name or preview hands that model back to MainActivity's
 * setDefaultMedia. The clear control passes null with the same media type instead. newInstance
 * stores the model, onCreateView inflates the layout and calls setupMediaPreview, and each of the
 * three wired views routes to onClick.
 */
package app.dialog;

import app.util.AppUtils;
import app.util.BitmapLoader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.activities.MainActivity;
import com.briderio.overlayvideoimage.models.EditMediaModel;

import java.io.File;
import java.io.IOException;

public class MediaOptionsFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    private void setupMediaPreview(View v) {
        EditMediaModel editMediaModel = (EditMediaModel) getArguments().getSerializable("IntentData_Overlay_Editor");
        // For media type 86, the label uses the file name taken from the media path. For any other
        // type it uses the media title.
        if (editMediaModel.MediaType == 86) {
            ((TextView)v.findViewById(R.id.fileName)).setText(String.format(getString(R.string.file_name_label), new File(editMediaModel.EditingMedia.path).getName()));
        } else {
            ((TextView)v.findViewById(R.id.fileName)).setText(String.format(getString(R.string.file_name_label), editMediaModel.EditingMedia.title));
        }

        try {
            // Requests a 50 by 50 preview after scaling 50 through AppUtils.densityScale for this
            // context.
            int sizePx = (int) AppUtils.densityScale(50f, v.getContext());
            Bitmap preview = BitmapLoader.decodeScaledBitmap(Uri.fromFile(new File(editMediaModel.EditingMedia.path)), v.getContext(), sizePx, sizePx, 0);
            // A null bitmap falls back to a bundled drawable chosen by type: the blank canvas for
            // 86 and the audio icon otherwise.
            if (preview == null) {
                if (editMediaModel.MediaType == 86) {
                    ((ImageView)v.findViewById(R.id.fileImage)).setImageResource(R.drawable.blank_canvas);
                } else {
                    ((ImageView)v.findViewById(R.id.fileImage)).setImageResource(R.drawable.audio_icon);
                }

            } else {
                ((ImageView)v.findViewById(R.id.fileImage)).setImageBitmap(preview);
            }

        } catch (IOException e) {
            // On a read failure, the image keeps its layout content. The click handlers below are
            // still attached because they sit outside the try block.
            e.printStackTrace();
        }

        // All three views share this fragment as their listener, and onClick tells them apart by
        // view id.
        v.findViewById(R.id.clear).setOnClickListener(this);
        v.findViewById(R.id.fileName).setOnClickListener(this);
        v.findViewById(R.id.fileImage).setOnClickListener(this);
    }

    public static MediaOptionsFragment newInstance(EditMediaModel editMediaModel) {
        MediaOptionsFragment dialog = new MediaOptionsFragment();

        Bundle arg = new Bundle();
        arg.putSerializable("IntentData_Overlay_Editor", editMediaModel);

        dialog.setArguments(arg);
        return dialog;
    }
    @Override
    public void onClick(View v){
        // The dialog closes on any tap before the branch below runs. A host other than
        // MainActivity therefore just sees it close.
        dismiss();
        if (getActivity() instanceof MainActivity && getArguments() != null) {
            EditMediaModel editMediaModel = (EditMediaModel) getArguments().getSerializable("IntentData_Overlay_Editor");
            // Clearing passes a null model but keeps the stored model's media type in the call.
            if (v.getId() == R.id.clear) {
                ((MainActivity) getActivity()).setDefaultMedia(null, editMediaModel.MediaType);
            } else if (v.getId() == R.id.fileName || v.getId() == R.id.fileImage ) {
                ((MainActivity) getActivity()).setDefaultMedia(editMediaModel, editMediaModel.MediaType);
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_default_media_options, container, false);
        setupMediaPreview(view);
        return view;

    }
}

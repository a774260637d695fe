/*
 * Shows an image overlay in a dialog with a crop window over it and reports the chosen window.
 * newInstance puts the media in the arguments and keeps the callback in a field. onCreateView
 * wires the buttons and then waits for the first layout. It waits because showPicture needs the
 * measured size of the image area to scale the picture and to size the crop view to match.
 */
package dialog;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.components.CropOverlayView;
import com.briderio.overlayvideoimage.models.SerializableRect;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;

import java.io.File;

import app.callback.CropCallback;
import app.util.AppUtils;
import app.util.BitmapLoader;

/**
 * Crops an image overlay: the picture with a crop window over it; Done hands the window to the
 * overlay (in the coordinates of the picture as shown).
 */
public class MediaOverlayFragment extends DialogFragment {
    /**
     * Set only by newInstance, so a fragment the framework rebuilds has no listener, and Done then
     * just closes the dialog.
     */
    private CropCallback listener;

    public static MediaOverlayFragment newInstance(VisualMediaModel media, CropCallback listener) {
        MediaOverlayFragment fragment = new MediaOverlayFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putSerializable("IntentData_Overlay_Editor", media);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.editor_image_overlay, container, false);
        root.findViewById(R.id.btnImageCancel).setOnClickListener(v -> dismiss());
        root.findViewById(R.id.btnImageDone).setOnClickListener(v -> {
            CropOverlayView crop = root.findViewById(R.id.cropOverlayView);
            if (listener != null) {
                // The window is in the crop view's pixels, which are the shown picture's pixels,
                // because showPicture gives both views the same size.
                listener.onCropSelected(new SerializableRect(crop.getBoundingRect()), crop.getControlResolution());
            }
            dismiss();
        });
        root.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so that the picture is loaded once, not on every later layout
                // pass.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showPicture(root);
            }
        });
        return root;
    }

    /** The picture fitted into the space above the buttons, and the crop window over it. */
    private void showPicture(View root) {
        VisualMediaModel media = (VisualMediaModel) getArguments().getSerializable("IntentData_Overlay_Editor");
        View area = root.findViewById(R.id.imageArea);
        try {
            Bitmap picture = BitmapLoader.decodeScaledBitmap(Uri.fromFile(new File(media.path)), root.getContext(),
                    area.getHeight(), area.getWidth(), -1);
            // If the picture cannot be decoded, the dialog stays empty.
            if (picture == null) {
                return;
            }
            // The smaller ratio fits the whole picture inside the area and keeps its aspect. An
            // area of 1000 x 800 and a picture of 2000 x 1000 give min(0.5, 0.8) = 0.5, so the
            // picture is shown at 1000 x 500.
            float scale = Math.min(area.getWidth() / (float) picture.getWidth(), area.getHeight() / (float) picture.getHeight());
            int width = Math.round(picture.getWidth() * scale);
            int height = Math.round(picture.getHeight() * scale);
            ImageView image = root.findViewById(R.id.imageView);
            image.setImageBitmap(picture);
            image.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            CropOverlayView crop = root.findViewById(R.id.cropOverlayView);
            crop.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            // The bounds start at 0,0, so crop coordinates are measured from the picture's
            // top-left corner.
            crop.setBitmapRect(new Rect(0, 0, width, height));
        } catch (Exception e) {
            // Any failure while loading or placing the picture is reported rather than thrown.
            AppUtils.reportException(e);
        }
    }
}

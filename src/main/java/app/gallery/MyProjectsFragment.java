/*
 * Lists the exported projects of one media type and lets the user open, share, rename or delete
 * them. loadMediaItems queries MediaStore for rows whose path lies in the export folder. On
 * scoped-storage versions it also adds folder files that no row lists, and marks them with id -34.
 * onStart checks storage and permission first. It either shows a rationale and asks MainActivity
 * for permission, with onPermissionsGranted resuming the load, or it loads the list at once. A
 * delete that needs system confirmation stores its model in pendingDeleteModel until
 * onActivityResult receives the result.
 */
package app.gallery;

import app.util.PremiumHelperBridge;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.MediaHelper;
import app.util.MediaUriResolver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.activities.MainActivity;
import com.briderio.overlayvideoimage.models.ExtendedFile;
import com.briderio.overlayvideoimage.models.MediaSelectionColumns;
import com.briderio.overlayvideoimage.models.ParameterizedRunnable;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import adapter.GalleryAdapter;

public class MyProjectsFragment extends Fragment implements PremiumHelperBridge.PermissionGrantCallback, GalleryAdapter.MediaActionListener {

    /**
     * onActivityResult matches this code to finish a delete that the user confirmed in a system
     * dialog.
     */
    private static final int DELETE_REQUEST_CODE_GALLERY_RESULT = 1446;
    private RecyclerView mRecyclerView;
    private TextView tvEmptyView;
    /**
     * Read from the arguments in loadMediaType and null until then. 87 is treated as video and 86
     * as image.
     */
    private Integer mMediaType;
    private GalleryAdapter galleryAdapter;
    /**
     * Holds the model whose deletion waits for the user's answer. It is removed from the adapter
     * and cleared when RESULT_OK arrives with the delete request code.
     */
    private GalleryContentModel pendingDeleteModel;

    /**
     * putInt unboxes mediaType, so passing null throws a NullPointerException here.
     */
    public static MyProjectsFragment newInstance(Integer mediaType) {
        Bundle args = new Bundle();
        args.putInt("MyProjectsFragment.mediaType", mediaType);
        MyProjectsFragment fragment = new MyProjectsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the list in two passes. MediaStore rows come first, newest modified first. Then, on
     * scoped-storage versions only, come export-folder files that the rows did not include.
     */
    private ArrayList<VisualMediaModel> loadMediaItems(int mediaType) {
        MediaSelectionColumns columns = new MediaSelectionColumns(mediaType);
        File mediaDirectory = new File(AppUtils.getMediaDirectory());
        File exportDirectory = new File(AppUtils.getExportDirectory(mediaType));
        String selection = columns.getDataColumn() + " like ?";
        // The LIKE pattern matches any data path that contains the media folder name followed by
        // the export folder name. For example, folders named A and B give "%/A/B/%".
        String[] selectionArgs = new String[]{"%" + File.separator + mediaDirectory.getName() + File.separator + exportDirectory.getName() + File.separator + "%"};
        ArrayList<VisualMediaModel> mediaModels = MediaUriResolver.queryVisualList(requireContext(), columns.getExternalContentURI(), mediaType, selection, selectionArgs, columns.getDateModifiedColumn() + " DESC", false);
        // With scoped storage, also list the files kept in the export folder
        if (android.os.Build.VERSION.SDK_INT >= MediaHelper.getScopedStorageSdk()) {
            File outputFolder = new File(AppUtils.getExportDirectory(mediaType));
            if (outputFolder.exists() && outputFolder.isDirectory()) {
                // listFiles returns null if the path is not a directory or cannot be read, which
                // is why the null check follows.
                final File[] files = outputFolder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // isListed scans the whole list for each file, so the cost grows with rows
                        // times files.
                        if (isListed(mediaModels, file)) {
                            continue;
                        }
                        ExtendedFile extendedFile = new ExtendedFile(file.getAbsolutePath());
                        // -34 marks a file that is not taken from the MediaStore
                        VisualMediaModel mediaModel = new VisualMediaModel(extendedFile.getFilenameWithoutExtension(), extendedFile.getFile().getAbsolutePath(), -34L, mediaType);
                        mediaModel.lastModified = file.lastModified();
                        mediaModel.fileSize = file.length();
                        mediaModels.add(mediaModel);
                    }
                }
            }
        }
        return mediaModels;
    }

    /** A file that a MediaStore row already lists is not listed again. */
    private static boolean isListed(ArrayList<VisualMediaModel> mediaModels, File file) {
        // Matches only on the exact absolute path string.
        for (VisualMediaModel listed : mediaModels) {
            if (file.getAbsolutePath().equals(listed.path)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasStoragePermission() {
        // Every permission in the storage set must be granted. A partial grant counts as no
        // permission.
        return PremiumHelperBridge.hasAllPermissions(requireContext(), MediaHelper.getStoragePermissions());
    }

    private void onDeleteSelected(GalleryContentModel selectedModel) {
        showDeleteDialog(selectedModel);
    }

    private void onShareSelected(GalleryContentModel selectedModel) {
        shareModel(selectedModel, mMediaType);
    }

    private void onRenameSelected(GalleryContentModel selectedModel) {
        showRenameDialog(selectedModel, mMediaType);
    }

    /**
     * Replaces any previous adapter with a new one on each call. The empty text is set only when
     * the list is empty. Otherwise the visibility left by onStart or onPermissionsGranted stays as
     * it is.
     */
    private void setupList() {
        ArrayList<VisualMediaModel> mediaModels = loadMediaItems(mMediaType);
        galleryAdapter = new GalleryAdapter(requireContext(), mediaModels, this, mMediaType);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.setAdapter(galleryAdapter);
        if (mediaModels.isEmpty()) {
            tvEmptyView.setText(R.string.ovis_no_projects);
            tvEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void loadMediaType() {
        // getInt returns 0 when the key is missing, so mMediaType is null only when there are no
        // arguments. Without a view nothing is loaded, even though the media type is stored.
        mMediaType = getArguments() != null ? Integer.valueOf(getArguments().getInt("MyProjectsFragment.mediaType")) : null;
        if (getView() == null || mMediaType == null)
            return;
        setupList();
    }

    private void showDeleteDialog(final GalleryContentModel model) {
        File file = new File(model.path);

        // A missing file or a directory ends the method with no dialog. This includes the delete
        // option that onItemOptionsRequested offers for missing files.
        if (!file.exists() || file.isDirectory()) {
            return;
        }

        final MediaSelectionColumns mediaSelection = new MediaSelectionColumns(model.mediaType);
        // Removes the app's package prefix from the title before showing it in the prompt.
        String strName = model.title.replace("com.briderio.overlayvideoimage_", "");
        DialogUtils.showMultiButtonDialog(requireContext(), getString(R.string.ovis_delete_item), String.format(getString(R.string.ovis_delete_project), strName), getString(R.string.ovis_yes), getString(R.string.ovis_no), "", new ParameterizedRunnable() {
            @Override
            public void run() {
                // Below the scoped-storage threshold, the file is deleted by path first. Its
                // MediaStore row is then looked up by that path and removed by id.
                if (android.os.Build.VERSION.SDK_INT < MediaHelper.getScopedStorageSdk()) {
                    String mediaFilePath = model.path;
                    File mediaFile = new File(mediaFilePath);
                    if (mediaFile.delete()) {
                        try {
                            String mediaIDColumn = mediaSelection.getIDColumn();
                            String[] projection = new String[]{mediaIDColumn};
                            String selection = mediaSelection.getDataColumn() + " = ?";
                            String[] selectionArgs = new String[]{mediaFile.getAbsolutePath()};
                            android.net.Uri queryUri = mediaSelection.getExternalContentURI();
                            Cursor cursor = requireContext().getContentResolver().query(queryUri, projection, selection, selectionArgs, null);
                            // When no row matches, there is nothing more to remove. Failures in
                            // this lookup are swallowed, so the item still leaves the adapter
                            // because the file itself is already gone.
                            if (cursor != null && cursor.moveToFirst()) {
                                long id = cursor.getLong(cursor.getColumnIndexOrThrow(mediaIDColumn));
                                android.net.Uri contentUri = ContentUris.withAppendedId(mediaSelection.getExternalContentURI(), id);
                                requireContext().getContentResolver().delete(contentUri, null, null);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        } catch (Exception ignored) {
                        }
                        if (galleryAdapter != null) galleryAdapter.removeModel(model);
                        // A rescan of the old path lets the media index drop the deleted file.
                        AppUtils.scanMediaFiles(requireContext(), new String[]{model.path});
                    } else {
                        AppUtils.showToastWithCancel(getString(R.string.ovis_failed), Toast.LENGTH_LONG, 1);
                    }
                } else {
                    // Files marked -34 have no MediaStore row, so they can only be deleted by
                    // path. A failure is also reported as an exception.
                    if (model.id == -34L) {
                        File internalFile = new File(model.path);
                        if (!internalFile.delete()) {
                            AppUtils.showToastWithCancel(getString(R.string.ovis_failed), Toast.LENGTH_LONG, 1);
                            AppUtils.reportException(new Exception(" Internel file could not be deleted:" + internalFile.getPath()));
                        } else {
                            if (galleryAdapter != null) galleryAdapter.removeModel(model);
                        }
                    } else {
                        try {
                            Uri itemUri = ContentUris.withAppendedId(mediaSelection.getExternalContentURI(), model.id);
                            // Checks whether the current Binder caller identity already holds
                            // write access to the row. When it does, the row is deleted directly,
                            // and the item is removed only if at least one row was deleted.
                            boolean canWrite = requireContext().checkUriPermission(itemUri, android.os.Binder.getCallingPid(), android.os.Binder.getCallingUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
                            if (canWrite) {
                                int result = requireContext().getContentResolver().delete(itemUri, null, null);
                                if (result > 0) {
                                    if (galleryAdapter != null) galleryAdapter.removeModel(model);
                                }
                            } else {
                                // From Android R onward, createDeleteRequest asks the user through
                                // a system dialog. pendingDeleteModel is set after the sender
                                // starts, and onActivityResult finishes the removal.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    PendingIntent pendingIntent = MediaStore.createDeleteRequest(requireContext().getContentResolver(), Collections.singletonList(itemUri));
                                    try {
                                        if (pendingIntent.getIntentSender() != null) {
                                            startIntentSenderForResult(pendingIntent.getIntentSender(), DELETE_REQUEST_CODE_GALLERY_RESULT, null, 0, 0, 0, null);
                                            pendingDeleteModel = model;
                                        }
                                    } catch (IntentSender.SendIntentException ignored) {
                                    }
                                } else {
                                    try {
                                        // On this branch a direct delete is tried only on Q.
                                        // There, a RecoverableSecurityException carries the system
                                        // prompt that lets the user grant the delete.
                                        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                            int result = requireContext().getContentResolver().delete(itemUri, null, null);
                                            if (result > 0) {
                                                if (galleryAdapter != null) galleryAdapter.removeModel(model);
                                            }
                                        }
                                    } catch (SecurityException e) {
                                        if (e instanceof RecoverableSecurityException) {
                                            RecoverableSecurityException rse = (RecoverableSecurityException) e;
                                            IntentSender intentSender = rse.getUserAction().getActionIntent().getIntentSender();
                                            try {
                                                //below statement will show dialog
                                                startIntentSenderForResult(intentSender, DELETE_REQUEST_CODE_GALLERY_RESULT, null, 0, 0, 0, null);
                                                pendingDeleteModel = model;
                                            } catch (IntentSender.SendIntentException ex) {
                                                ex.printStackTrace();
                                                AppUtils.showToastWithCancel(getString(R.string.ovis_failed), Toast.LENGTH_LONG, 1);
                                            }
                                        } else {
                                            AppUtils.showToastWithCancel(getString(R.string.ovis_failed), Toast.LENGTH_LONG, 1);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            AppUtils.showToastWithCancel(getString(R.string.ovis_failed), Toast.LENGTH_LONG, 1);
                        }
                    }
                }
            }
        }, null, null, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled confirmation, or any other request code such as the share or open chooser
        // codes, goes to super. In that case the pending model is not removed.
        if (requestCode == DELETE_REQUEST_CODE_GALLERY_RESULT && resultCode == Activity.RESULT_OK) {
            if (galleryAdapter != null && pendingDeleteModel != null) {
                galleryAdapter.removeModel(pendingDeleteModel);
            }
            pendingDeleteModel = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks for a new base name. The media type chooses video wording for 87 and image wording
     * otherwise.
     */
    private void showRenameDialog(final GalleryContentModel model, Integer mediaType) {
        DialogUtils.showInputDialog(requireContext(), getString(R.string.ovis_rename), String.format(getString(R.string.ovis_rename_message), getString(mediaType == 87 ? R.string.ovis_this_video_project : R.string.ovis_this_image_project)), getString(R.string.ovis_cancel), getString(R.string.ovis_ok), null, new ParameterizedRunnable() {
            @Override
            public void run() {
                // The dialog callback expects the input field in parameter and the dialog in
                // parameter2.
                EditText editText = (EditText) this.parameter;
                File currentFile = new File(model.path);
                String newFileName = editText.getText().toString().trim();
                // Keeps the old extension from its last dot. For example, "clip.final.mp4" with
                // the new name "trip" becomes "trip.mp4", and a name without a dot gets no
                // extension.
                String fileExtension = currentFile.getName().contains(".") ? currentFile.getName().substring(currentFile.getName().lastIndexOf(".")) : "";
                File newFilePath = new File(currentFile.getParent() + File.separator + newFileName + fileExtension);
                // A name that is taken puts an error on the field and leaves the dialog open. The
                // dialog is dismissed only after a successful rename.
                if (newFilePath.exists()) {
                    editText.setError(getString(R.string.ovis_file_exists));
                } else if (currentFile.renameTo(newFilePath)) {
                    editText.setError(null);
                    if (galleryAdapter != null) galleryAdapter.updateModelPath(model, newFilePath.getAbsolutePath());
                    // Both paths are scanned so the media index drops the old entry and adds the
                    // new one.
                    AppUtils.scanMediaFiles(requireContext(), new String[]{currentFile.getAbsolutePath(), newFilePath.getAbsolutePath()});
                    AlertDialog alertDialog = (AlertDialog) this.parameter2;
                    alertDialog.dismiss();
                } else {
                    AppUtils.showToastWithCancel(getString(R.string.ovis_failed), Toast.LENGTH_LONG, 1);
                }
            }
        });
    }

    /**
     * Files marked -34 are shared through the FileProvider with a read grant. Others are shared
     * through their MediaStore content URI built from the id. Only 87 and 86 set a MIME type, and
     * any other value leaves it unset.
     */
    private void shareModel(GalleryContentModel model, Integer mediaType) {
        android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        android.net.Uri shareableContentURI;
        if(model.id == -34L) {
            shareableContentURI = FileProvider.getUriForFile(requireContext(), "com.briderio.overlayvideoimage.provider", new File(model.path));
            shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else {
            MediaSelectionColumns mediaSelection = new MediaSelectionColumns(mediaType);
            shareableContentURI = Uri.withAppendedPath(mediaSelection.getExternalContentURI(), String.valueOf(model.id));

        }
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, shareableContentURI);
        if (mediaType == 87)
            shareIntent.setType("video/*");
        else if (mediaType == 86)
            shareIntent.setType("image/*");
        startActivityForResult(
                android.content.Intent.createChooser(shareIntent, getString(R.string.ovis_share_using)),
                122);
    }

    @Override
    public void onItemClicked(GalleryContentModel model) {
        // Always builds a FileProvider URI from the path, even for MediaStore items. getUriForFile
        // throws IllegalArgumentException for a path outside the provider's configured roots, and
        // that case is logged, reported and shown as a failure.
        try {
            Uri imageUri = FileProvider.getUriForFile(requireContext(), "com.briderio.overlayvideoimage.provider", new File(model.path));
            // Media types other than 87 and 86 open nothing.
            if (mMediaType == 87) {
                try {
                    AppUtils.showAppChooser(requireContext(), Intent.ACTION_VIEW, imageUri, "video/*", getString(R.string.ovis_open_video_with_title), 123, null, getString(R.string.ovis_no_apps_found_to_open_video), null);
                } catch (ActivityNotFoundException ex) {
                    DialogUtils.showMessageDialog(requireContext(), "", getString(R.string.ovis_no_viewer_for_video), null);
                }
            } else if (mMediaType == 86) {
                try {
                    AppUtils.showAppChooser(requireContext(), Intent.ACTION_VIEW, imageUri, "image/*", getString(R.string.ovis_open_image_with_title), 123, null, getString(R.string.ovis_no_apps_found_to_open_image), null);
                } catch (ActivityNotFoundException ex) {
                    DialogUtils.showMessageDialog(requireContext(), "", getString(R.string.ovis_no_viewer_for_image), null);
                }
            }
        } catch (IllegalArgumentException ex) {
            AppUtils.logError(model.path + " " + model.id + " " + model.lastModified + " " + model.fileSize);
            AppUtils.reportException(ex);
            AppUtils.showToastWithCancel(getString(R.string.ovis_failed), Toast.LENGTH_LONG, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout. The views are looked up in onViewCreated, which runs before
        // onStart uses them.
        return inflater.inflate(R.layout.fragment_my_projects, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the list is rebuilt each time the fragment becomes visible with
        // permission.
        if (AppUtils.isExternalStorageMounted()) {
            // Without permission, the list is hidden and the empty view shows the rationale for
            // the media type. MainActivity is asked for permission with this fragment as the
            // callback.
            if (hasStoragePermission() == false) {
                if (getArguments() != null) {
                    mRecyclerView.setVisibility(View.GONE);
                    tvEmptyView.setVisibility(View.VISIBLE);
                    tvEmptyView.setText(getArguments().getInt("MyProjectsFragment.mediaType") == 87 ? R.string.ovis_video_storage_permission_rationale : R.string.ovis_image_storage_permission_rationale);
                }
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).requestStoragePermission(this);
                }
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                tvEmptyView.setVisibility(View.GONE);
                loadMediaType();
            }
        } else {
            // When storage is not mounted, only a dialog is shown and nothing is loaded.
            DialogUtils.showMessageDialogWithAction(requireContext(), getString(R.string.ovis_storage_unavailable), getString(R.string.ovis_storage_unavailable_description), getString(R.string.ovis_cancel), null);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvEmptyView = view.findViewById(R.id.emptyView);
        mRecyclerView = view.findViewById(R.id.recyclerView);
    }

    @Override
    public void onPermissionsGranted() {
        // The views are touched only when a view exists. loadMediaType also returns early without
        // one.
        if (getView() != null) {
            mRecyclerView.setVisibility(View.VISIBLE);
            tvEmptyView.setVisibility(View.GONE);
        }
        loadMediaType();
    }

    @Override
    public void onItemOptionsRequested(GalleryContentModel model) {
        // options and optionsAction are parallel, so the label at each index runs the action at
        // the same index. The order is delete, share, then rename.
        String[] options;
        ArrayList<Runnable> optionsAction = new ArrayList<>();
        File file = new File(model.path);
        // Rename is offered only below the scoped-storage threshold.
        boolean showRenameOption = android.os.Build.VERSION.SDK_INT < MediaHelper.getScopedStorageSdk();
        Runnable deleteAction = () -> {
            onDeleteSelected(model);
        };
        if (file.exists()) {
            if (showRenameOption) {
                options = new String[]{getString(R.string.ovis_delete_item), getString(R.string.ovis_share_item), getString(R.string.ovis_rename)};
            } else {
                options = new String[]{getString(R.string.ovis_delete_item), getString(R.string.ovis_share_item)};
            }
            Runnable shareAction = () -> {
                onShareSelected(model);
            };
            optionsAction.add(deleteAction);
            optionsAction.add(shareAction);
            if (showRenameOption) {
                Runnable renameAction = () -> {
                    onRenameSelected(model);
                };
                optionsAction.add(renameAction);
            }
        } else {
            // For a missing file, delete is the only choice offered.
            options = new String[]{getString(R.string.ovis_delete_item)};
            optionsAction.add(deleteAction);
        }
        DialogUtils.showListDialog(requireContext(), "", true, options, optionsAction);

    }
}

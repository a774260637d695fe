/*
 * Lists the device's images or videos, chosen by a media type passed in through newInstance, and
 * lets the user open, delete, share or rename each item. onCreate reads the type from the
 * arguments, then onCreateView inflates the layout and calls setupList, which queries the media
 * store and builds a GalleryAdapter. Its listener sends taps to the editor and long presses to a
 * dialog of actions. The context stored in onAttach and cleared in onDetach is used by every later
 * step, and successful deletes and renames update the adapter so the list follows storage.
 */
package app.gallery;

import app.util.DialogUtils;
import app.util.MediaHelper;
import app.util.MediaUriResolver;
import app.util.AppUtils;

import adapter.GalleryAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.activities.EditMediaActivityTablets;
import com.briderio.overlayvideoimage.models.MediaSelectionColumns;
import com.briderio.overlayvideoimage.models.ParameterizedRunnable;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class GalleryFragment extends DeferredUiFragment {

    /**
     * Set in onAttach and set to null in onDetach; the queries and dialogs read it, so they expect
     * the fragment to be attached.
     */
    private Context context;
    private GalleryAdapter adapter;
    /**
     * Media type code from the arguments. It picks the store columns, the export folder left out
     * of the list and the MIME type used for sharing.
     */
    private int mediaType;




    private void setupList(View v) {

        // Without mounted external storage there is nothing to list, so a dialog is shown whose
        // close action finishes the host activity.
        if (!AppUtils.isExternalStorageMounted()) {

                DialogUtils.showMessageDialog(v.getContext(), getString(R.string.storage_not_mounted),
                        getString(R.string.storage_not_mounted_mesage), getString(R.string.close),
                        new Runnable() {
                            @Override
                            public void run() {
                                getActivity().finish();
                            }
                        });

        } else {
            ArrayList<VisualMediaModel> medias = queryMedia(mediaType);

            // An empty result still builds the adapter below, so the list is set up even while the
            // empty layout is shown.
            if (medias.size() == 0) {
                v.findViewById(R.id.noMediaAvailalelLayout).setVisibility(View.VISIBLE);
            }

            // The listener's private helpers only forward to the fragment's delete, share and
            // rename methods; the adapter gets the same mediaType as the query.
            adapter = new GalleryAdapter(context, medias, new GalleryAdapter.MediaActionListener() {
                private void delete(GalleryContentModel media) {
                    deleteMedia(media);
                }

                private void share(GalleryContentModel media) {
                    shareMedia(media);
                }

                private void rename(GalleryContentModel media) {
                    renameMedia(media);
                }
                @Override
                public void onMediaClick(GalleryContentModel media) {
                  openInEditor((VisualMediaModel) media);
                }


                @Override
                public void onMediaLongClick(GalleryContentModel media) {
                    ArrayList<Runnable> actions = new ArrayList<>();
                    final File file = new File(media.path);
                    String [] labels;
                    // Rename works on raw file paths through File.renameTo, so it is offered only
                    // below the SDK level where scoped storage starts.
                    boolean showRename = (Build.VERSION.SDK_INT < MediaHelper.getScopedStorageSdk());

                    Runnable deleteClicked =  ()->  {
                        delete(media);
                    };
                    // Labels and actions are added in the same order (delete, share, then rename),
                    // so each label's position matches its runnable. A file that no longer exists
                    // on disk gets only the delete entry.
                    if (file.exists()) {
                        if (showRename)
                            labels = new String[]{
                                    getString(R.string.delete),
                                    getString(R.string.share),
                                    getString(R.string.rename)
                            };
                        else {
                            labels = new String[]{
                                    getString(R.string.delete),
                                    getString(R.string.share)
                            };
                        }

                        Runnable shareClicked =  ()-> {
                            share(media);
                        };

                        Runnable renameClicked = ()-> {
                            rename(media);
                        };

                        actions.add(deleteClicked);
                        actions.add(shareClicked);
                        if (showRename)
                            actions.add(renameClicked);
                    } else {
                        labels = new String[]{getString(R.string.delete)};
                        actions.add(deleteClicked);
                    }

                    DialogUtils.showListDialog(context,"",true, labels,actions);
                }
            }, mediaType);

            RecyclerView gridView = (RecyclerView) v.findViewById(R.id.gridView);
            // A vertical LinearLayoutManager shows the items as a single column, despite the
            // view's id.
            RecyclerView.LayoutManager gridLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            gridView.setLayoutManager(gridLayoutManager);
            gridView.setAdapter(adapter);
        }
    }

    private ArrayList<VisualMediaModel>queryMedia(int mediaType) {
        MediaSelectionColumns columns = new MediaSelectionColumns(mediaType);
        // Leaves out every row whose path holds the export folder's name as a whole segment. An
        // export directory ending in X gives the pattern %/X/%, so /sdcard/X/a.mp4 is excluded but
        // /sdcard/Xa/a.mp4 is kept. Rows are sorted newest modified first.
        String selection =   columns.getDataColumn()  + " not like ? ";
        String[] selectionArgs = new String[] { "%" + File.separator + new File(AppUtils.getExportDirectory(this.mediaType)).getName() + File.separator +"%"};

        String sortOrder =  columns.getDateModifiedColumn() + " DESC";
        return MediaUriResolver.queryVisualList(context,columns.getExternalContentURI() , mediaType,selection,selectionArgs,sortOrder,false);

    }


    public static GalleryFragment newInstance(int mediaType) {
        GalleryFragment f = new GalleryFragment();
        Bundle b = new Bundle();
        // This key must match the one read in onCreate.
        b.putInt("IntentData_Overlay_Editor", mediaType);
        f.setArguments(b);
        return f;
    }

    private void openInEditor(VisualMediaModel media) {
        // Only a host of type EditMediaActivityTablets can open the media; with any other host a
        // tap does nothing.
        if (  context instanceof EditMediaActivityTablets) {
           ( (EditMediaActivityTablets) context).openGalleryMedia(media, mediaType);
        }
    }

    private void deleteMedia(final GalleryContentModel media) {

        // Directories and files already gone from disk get no confirmation dialog and nothing is
        // deleted.
        if (new File(media.path).exists() && !new File(media.path).isDirectory()) {

            final MediaSelectionColumns columns = new MediaSelectionColumns(media.mediaType);

            // The dialog shows the name with a fixed prefix removed.
            final String   title = media.name.replace("com.briderio.overlayvideoimage_", "");

            /*
            *  Delete the file behind the media and remove it from the media store as well
            **/
            DialogUtils.showMultiButtonDialog(context, getString(R.string.delete),
                    String.format(getString(R.string.are_you_really_sure_to_delete_file_permanence), title), getString(R.string.confirm_delete), getString(R.string.cancel), "",
                    new ParameterizedRunnable() {
                        // Runs only after the user confirms. Below scoped storage the file is
                        // deleted from disk and then its store row is removed. From that level on,
                        // an internal file is deleted directly, and any other item's store row is
                        // deleted through the content resolver, asking the user first when the app
                        // lacks permission.
                        @Override
                        public void run() {
                            // Below scoped storage the file is deleted directly
                            if (Build.VERSION.SDK_INT < MediaHelper.getScopedStorageSdk()) {
                                String path = media.path;

                                final File _file = new File(path);

                                // The store row is looked up only after the file delete succeeds;
                                // a failed delete leaves everything as it was and shows an error
                                // toast.
                                if (_file.delete()) {
                                    try {
                                        String[] projection = { columns.getIDColumn() };
                                        String selection = columns.getDataColumn() + " = ?";
                                        String[] selectionArgs = { _file.getAbsolutePath() };
                                        Uri externaluri = columns.getExternalContentURI();

                                        // Finds the store id by exact absolute path and deletes
                                        // the row through its content URI. Any exception here, for
                                        // example from getColumnIndexOrThrow, is swallowed, so the
                                        // list update and scan below still run.
                                        Cursor cursor = context.getContentResolver().query(externaluri,  projection, selection, selectionArgs, null);

                                        if (cursor != null && cursor.moveToFirst()) {
                                            long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow( columns.getIDColumn()));
                                            Uri contentUri = ContentUris.withAppendedId(columns.getExternalContentURI(), mediaId);

                                            context.getContentResolver().delete(contentUri, null, null);
                                        }

                                        if (cursor != null) {
                                            cursor.close();
                                        }

                                    } catch (Exception ignored) {

                                    }

                                    if (adapter instanceof GalleryAdapter) {
                                        adapter.removeItem(media);
                                    }

                                    AppUtils.scanMediaFiles(context, new String[]{media.path});
                                } else {
                                    AppUtils.showToastWithCancel(getString(R.string.somthing_went_terribly_wrong), 1, 1);
                                }
                            } else {
                                // With scoped storage the resource has to be deleted through the content resolver.
                                // An id of -34 marks internal files.
                                if (media.id == -34) {
                                    File fileToDelete = new File(media.path);
                                    // A failed delete of an internal file is reported as an
                                    // exception as well as shown to the user, and the item stays
                                    // in the list.
                                    if (!fileToDelete.delete()) {
                                        AppUtils.showToastWithCancel(getString(R.string.somthing_went_terribly_wrong), 1, 1);
                                        AppUtils.reportException(new Exception(" Internel file could not be deleted:"+fileToDelete.getPath()));
                                    } else if  (adapter != null){
                                        adapter.removeItem(media);
                                    }


                                } else  {  // Delete through the content resolver
                                    try {
                                        /* Convert to content URI */
                                        Uri contentUri = ContentUris.withAppendedId(columns.getExternalContentURI(), media.id);
                                        // If write permission on the URI is already granted, the
                                        // row is deleted at once. The item leaves the list only
                                        // when the resolver reports at least one deleted row.
                                        if (context.checkUriPermission(contentUri, Binder.getCallingPid(), Binder.getCallingUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                                            int deleted = context.getContentResolver().delete(contentUri, null, null);
                                            if (deleted > 0 && adapter != null) adapter.removeItem(media);
                                        } else  {
                                            // From Android 11 on, createDeleteRequest yields a
                                            // system prompt. It is started on the host activity,
                                            // so the result arrives there under request code 1446
                                            // and this method does not update the list.
                                            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.R) {
                                                // An immediate deletion may not be possible, ask the user through a pending intent
                                                PendingIntent pendingIntent =  MediaStore.createDeleteRequest(context.getContentResolver(), Collections.singletonList(contentUri));
                                                try {
                                                    if (pendingIntent.getIntentSender() != null) {
                                                        if (context instanceof Activity)
                                                            ((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1446, null, 0, 0, 0);
                                                    }
                                                } catch (IntentSender.SendIntentException e) {
                                                }
                                            } else {
                                                try {
                                                    // Only Android 10 tries the delete directly here. On
                                                    // that version the platform throws
                                                    // RecoverableSecurityException for media the app
                                                    // does not own, and the exception's action intent
                                                    // lets the user allow the delete.
                                                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                                        int deleted = context.getContentResolver().delete(contentUri, null, null);
                                                        if (deleted > 0 && adapter != null)
                                                            adapter.removeItem(media);
                                                    }
                                                } catch (SecurityException e ) {
                                                    if (e instanceof RecoverableSecurityException) {
                                                        RecoverableSecurityException rse = (RecoverableSecurityException) e;

                                                        // Build the intent sender for the user to delete the record
                                                        IntentSender intentSender = rse.getUserAction()
                                                                .getActionIntent()
                                                                .getIntentSender();

                                                        // Request the write/delete permission from the user
                                                        try {
                                                            // This is the fragment's own
                                                            // startIntentSenderForResult, so unlike the Android
                                                            // 11 path the result comes back to this fragment
                                                            // under 1446.
                                                            startIntentSenderForResult(intentSender,
                                                                    1446, null, 0, 0, 0, null);
                                                        } catch (IntentSender.SendIntentException ex) {
                                                            ex.printStackTrace();
                                                            AppUtils.showToastWithCancel(getString(R.string.somthing_went_terribly_wrong), 1, 1);

                                                        }
                                                    } else {
                                                        AppUtils.showToastWithCancel(getString(R.string.somthing_went_terribly_wrong), 1, 1);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // Any other exception in this branch ends in the generic
                                        // error toast instead of propagating.
                                        AppUtils.showToastWithCancel(getString(R.string.somthing_went_terribly_wrong), 1, 1);
                                    }
                                }
                            }
                        }
                    }, null, null, false);


        }

    }

    /**
     * Asks for a new name and renames the file within its current folder; the dialog is dismissed
     * only after a successful rename.
     */
    private void renameMedia(final GalleryContentModel media) {
       DialogUtils.showInputDialog(context, getString(R.string.rename),
                    getString(R.string.enter_new_file_name), getString(R.string.upload), getString(R.string.close), null,
               new ParameterizedRunnable() {
                   @Override
                    public void run() {
                       // The input field comes in through parameter and the dialog through
                       // parameter2.
                       EditText input  = (EditText) this.parameter;
                      final File fileToRename = new File(media.path);
                        String parentPath = fileToRename.getParent();
                         // The typed name is trimmed and joined to the old parent folder, and no
                         // extension is added. For example, /a/b/c.mp4 with the input " d.mp4 "
                         // gives /a/b/d.mp4.
                         File destinationFile = new File(parentPath + File.separator + input.getText().toString().trim());

                         //check if destination is exists
                         if (destinationFile.exists()) {
                             // An existing target is refused with an error on the input field, so
                             // no file is overwritten.
                             input.setError(getString(R.string.file_exists_choice_another_name));
                         } else {
                             if ( fileToRename.renameTo(destinationFile)) {
                                 input.setError(null);
                                 // The adapter gets the new path, and the media scan is given both
                                 // the old and the new path.
                                 adapter.updateItemPath(media, destinationFile.getAbsolutePath());
                                 AppUtils.scanMediaFiles(context, new String[]{fileToRename.getAbsolutePath(), destinationFile.getAbsolutePath()});
                                 AlertDialog dialog =  (AlertDialog) this.parameter2;
                                 dialog.dismiss();
                             } else {
                                 AppUtils.showToastWithCancel(getString(R.string.somthing_went_terribly_wrong), 2, 1);
                             }
                         }
                   }
               });
    }

    private void shareMedia(GalleryContentModel media) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = null;

        // Internal files have no store row, so they are shared through the FileProvider with a
        // read grant. Store media use their content URI with the id appended: id 42 gives the base
        // URI followed by /42.
        if (media.id == -34) {
            uri = FileProvider.getUriForFile(context, "com.briderio.overlayvideoimage.provider", new File(media.path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri baseUri = new MediaSelectionColumns(mediaType).getExternalContentURI(); // external storage media Url
            uri = Uri.withAppendedPath(baseUri, String.valueOf(media.id));
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);


        // Type 87 is shared as video and 86 as image; any other value leaves the type unset.
        if (mediaType == 87)
            intent.setType("video/*");
        else if (mediaType == 86)
            intent.setType("image/*");

        intent = Intent.createChooser(intent, getString(R.string.share_via));
        // The chooser is started for a result under request code 122.
        startActivityForResult(intent, 122);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mediaType keeps its default of 0.
            mediaType = getArguments().getInt("IntentData_Overlay_Editor");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery_main, container, false);
        setupList(v);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            // On API levels below 23 the context is also taken from this older callback.
            context = activity;
        }
    }
}

/*
 * Runs a screen where the user picks photos from the device gallery or takes a new one with the
 * camera, fills in a name, a phone number and a message, and posts them as one multipart form. The
 * gallery is read from MediaStore on a background task into medias, thumbnail paths are attached
 * by image id, and the list is sorted before the pick adapter receives it together with
 * mediaPicked, the selection list that the picked strip's adapter also displays. Two panels, the
 * picker and the send form, are swapped by cross-fades in handleVisibility. A captured photo is
 * written into MediaStore with a thumbnail, and then the gallery is reloaded. On submit, the
 * picked images are decoded, scaled so neither side exceeds 2000 pixels, JPEG-encoded and
 * uploaded.
 */
package fr.torrolix.reporter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.torrolix.R;
import fr.torrolix.beans.ReporterData;
import fr.torrolix.elements.NMActivity;
import fr.torrolix.helpers.AnalyticsReporter;
import fr.torrolix.helpers.Helper;
import fr.torrolix.helpers.JSONHelper;
import fr.torrolix.helpers.UrlHelper;
import fr.torrolix.uiElements.NMEditText;
import fr.torrolix.uiElements.ReporterDataView;
import fr.torrolix.uiElements.dialogs.NMDialog;
import fr.torrolix.uiElements.dialogs.NMLoadingDialog;
import fr.torrolix.uiElements.recyclerView.ItemOffsetDecoration;
import fr.torrolix.uiElements.recyclerView.LoadingRecyclerView;
import fr.torrolix.uiElements.recyclerView.SpaceItemDecorator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.blurry.Blurry;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import rebus.permissionutils.FullCallback;
import rebus.permissionutils.PermissionEnum;
import rebus.permissionutils.PermissionManager;
import rebus.permissionutils.PermissionUtils;

/**
 * Implements the listener interfaces so that onPickedChanged, onPickedLimit and onDecodeFailed
 * below receive callbacks from the adapters and data views it hosts, and acts as the click
 * listener for the buttons wired in onCreate.
 */
public class ReporterActivity extends NMActivity implements View.OnClickListener, ReporterAdapterListener,
        ReporterDataView.ReporterDataListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Only
     * REQUEST_IMAGE_CAPTURE is acted on, since startCameraCapture launches nothing for other
     * codes.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_VIDEO_CAPTURE = 2;

    private View llAdd, llPicked;
    private RecyclerView rvPicked;
    private NMEditText etPseudo, etMobile, etCommentaire;
    private TextView tvTop, tvSelectValid, tvSubmit;

    private View vSend;
    private View vPicker;
    private LoadingRecyclerView lrvPick;

    /**
     * medias holds the gallery images found by loadMedias and is replaced with a new list on each
     * load. mediaPicked holds the user's selection and is the same instance handed to both
     * ReporterPickedAdapter and ReporterPickAdapter, so it is cleared and changed in place rather
     * than reassigned.
     */
    private List<ReporterData> medias = new LinkedList<>(), mediaPicked = new LinkedList<>();
    /**
     * photoFile and mCurrentPhotoUri describe the pending camera capture. They are set in
     * startCameraCapture, read by storeImage, and reset to null in storeThumbnail's finally block.
     */
    private File photoFile;
    private Uri mCurrentPhotoUri = null;
    private View llPickerAuth;

    /**
     * Opens the reporter screen from any activity with a slide-in transition; onBackPressed plays
     * the reverse pair of animations on exit.
     */
    public static void startReporter(Activity activity) {
        activity.startActivity(new Intent(activity, ReporterActivity.class));
        activity.overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporter);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tvTitle = findViewById(R.id.tv_toolbar_title);
        tvTitle.setText(R.string.reporter_title);
        findViewById(R.id.iv_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsReporter.reportAction(ReporterActivity.this, "click_retour","reporter");
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar);
        // BG
        final ViewGroup flBGContainer = findViewById(R.id.fl_bg_container);
        // The blur needs the container's measured size, so it waits for the first layout pass and
        // unregisters itself at once, which makes the blur run a single time. An exception from
        // Blurry is only printed, and the background is left as it is.
        flBGContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                flBGContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                try {
                    Blurry.with(ReporterActivity.this).sampling(8).radius(15).onto(flBGContainer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ImageView ivCamera = findViewById(R.id.iv_reporter_camera);
        Helper.setColorFilter(this, ivCamera, R.color.colorAccent);
        tvTop = findViewById(R.id.tv_reporter_top);
        // After the first layout, the header's measured height is fixed as an explicit height, so
        // later text changes made by showPicker and quitPicker do not resize it.
        tvTop.post(new Runnable() {
            @Override
            public void run() {
                tvTop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        tvTop.getHeight()));
            }
        });

        vSend = findViewById(R.id.nsv_reporter_send);
        llAdd = findViewById(R.id.ll_reporter_add);

        llPicked = findViewById(R.id.ll_reporter_picked);
        findViewById(R.id.tv_reporter_picked).setOnClickListener(this);
        rvPicked = findViewById(R.id.rv_reporter_picked);
        // Layout
        rvPicked.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvPicked.addItemDecoration(new SpaceItemDecorator((int) Helper.getValueInPX(8, this), false, false));
        // The strip's adapter shares the mediaPicked list, so quitPicker only needs
        // notifyDataSetChanged to show a new selection.
        rvPicked.setAdapter(new ReporterPickedAdapter(this, mediaPicked));

        etPseudo = findViewById(R.id.et_reporter_pseudo);
        etMobile = findViewById(R.id.et_reporter_mobile);
        etCommentaire = findViewById(R.id.et_reporter_message);

        etPseudo.setColor(Color.WHITE);
        etMobile.setColor(Color.WHITE);
        etCommentaire.setColor(Color.WHITE);
        tvSubmit = findViewById(R.id.tv_reporter_submit);

        // Focus moves from name to mobile to message, and Done on the message submits. Each
        // listener returns false, so the editor action still gets its default handling after focus
        // moves.
        etPseudo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    etMobile.requestFocus();
                }
                return false;
            }
        });
        etMobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    etCommentaire.requestFocus();
                }
                return false;
            }
        });
        etCommentaire.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    submit();
                }
                return false;
            }
        });

        llPickerAuth = findViewById(R.id.ll_reporter_pick_auth);

        vPicker = findViewById(R.id.ll_reporter_pick);
        lrvPick = findViewById(R.id.rv_reporter_pick);
        // Pull-to-refresh is turned off on the picker list. loadMedias switches the list between
        // its loading indicator and the items.
        lrvPick.setSRLEnabled(false);
        lrvPick.showRV();
        // Layout
        lrvPick.rv.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.HORIZONTAL, false));
        lrvPick.rv.addItemDecoration(new ItemOffsetDecoration(3, (int) Helper.getValueInPX(4, this), false));

        // Loads the gallery straight away, or asks for the storage permissions first.
        loadGallery();
        tvSelectValid = findViewById(R.id.tv_reporter_pick_select_valid);

        tvSubmit.setOnClickListener(this);
        llAdd.setOnClickListener(this);
        tvSelectValid.setOnClickListener(this);
        findViewById(R.id.tv_reporter_pick_take).setOnClickListener(this);
        findViewById(R.id.tv_reporter_pick_cancel).setOnClickListener(this);
        findViewById(R.id.tv_reporter_pick_auth).setOnClickListener(this);

        // The screen opens on the picker panel, with the send form hidden.
        handleVisibility(vPicker, vSend);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsReporter.reportScreen(this,"REPORTER",null);
    }

    /**
     * Called when the selection changes. An empty selection shows the add button and the select
     * label; otherwise the picked strip and the validate label are shown. For example, removing
     * the last of two picked items takes the size to 0 and swaps llPicked back to llAdd.
     */
    @Override
    public void onPickedChanged() {
        if (mediaPicked.size() == 0) {
            tvSelectValid.setText(R.string.reporter_pick_select);
            handleVisibility(llAdd, llPicked);
        } else {
            tvSelectValid.setText(R.string.reporter_pick_valid);
            handleVisibility(llPicked, llAdd);
        }
        canSubmit();
    }

    /**
     * Only shows the notice; the limit itself is not checked in this class.
     */
    @Override
    public void onPickedLimit() {
        NMDialog.showDialog(getSupportFragmentManager(), R.string.reporter_limit_title, R.string.reporter_limit,
                R.string.ok, -1, null);
    }

    /**
     * Both storage permissions must be granted before MediaStore is read. If either one is
     * missing, askPermissions requests the pair.
     */
    private void loadGallery() {
        if (PermissionUtils.isGranted(ReporterActivity.this, PermissionEnum.READ_EXTERNAL_STORAGE,
                PermissionEnum.WRITE_EXTERNAL_STORAGE)) { // Permission granted
            loadMedias();
        } else { // Permission needed
            askPermissions();
        }
    }

    /**
     * Loading goes ahead only when both requested permissions come back granted (size 2). Any
     * other result, including one of the two granted, reveals llPickerAuth, whose button calls
     * this method again. askAgain(false) is passed to the library for this request.
     */
    private void askPermissions() {
        PermissionManager.Builder()
                        .permission(PermissionEnum.WRITE_EXTERNAL_STORAGE,
                                PermissionEnum.READ_EXTERNAL_STORAGE).askAgain(false)
                        .callback(new FullCallback() {
                            @Override
                            public void result(ArrayList<PermissionEnum> permissionsGranted,
                                               ArrayList<PermissionEnum> permissionsDenied,
                                               ArrayList<PermissionEnum> permissionsDeniedForever,
                                               ArrayList<PermissionEnum> permissionsAsked) {
                                if (permissionsGranted.size() == 2) { // Authorization OK
                                    loadMedias();
                                } else { // Authorization refused
                                    llPickerAuth.setVisibility(View.VISIBLE);
                                }
                            }

                        }).ask(ReporterActivity.this);
    }

    /**
     * Hides the permission prompt and then rebuilds medias off the main thread. medias is replaced
     * in onPreExecute before the background work fills it, and the adapter is created only in
     * onPostExecute, so the grid never shows a list that is still being filled. A reload after a
     * capture builds a new adapter but passes the existing mediaPicked.
     */
    public void loadMedias() {
        llPickerAuth.setVisibility(View.GONE);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                lrvPick.showLoading();
                medias = new LinkedList<>();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Thumbnails are matched to images by id, so the images must be loaded first.
                // Sorting uses ReporterData's natural order.
                getImages();
                getImagesThumbnails();
                Collections.sort(medias);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                lrvPick.rv.setAdapter(new ReporterPickAdapter(ReporterActivity.this, medias, mediaPicked));
                lrvPick.showRV();
            }
        }.execute();
    }

    /**
     * Appends one IMAGE entry to medias for each MediaStore row whose DATA path still points to an
     * existing file, so rows for deleted files are skipped. DATA is looked up with
     * getColumnIndexOrThrow, while DATE_TAKEN and _ID are looked up with getColumnIndex.
     */
    public void getImages() {
        String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns
                .DATE_TAKEN, MediaStore.Images.ImageColumns._ID};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, null);
        int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
        int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

        while (cursor.moveToNext()) {
            String path = cursor.getString(dataIndex);
            long dateTaken = cursor.getLong(dateTakenIndex);
            int id = cursor.getInt(idIndex);
            File tmpFile = new File(path);
            if (tmpFile.exists()) {
                medias.add(new ReporterData(id, ReporterData.MediaType.IMAGE, path, dateTaken));
            }
        }
        cursor.close();
    }

    /**
     * Copies each stored thumbnail's path and its own id onto the medias entry whose id equals the
     * thumbnail's IMAGE_ID. For example, a thumbnail row with IMAGE_ID 42 updates the entry
     * created from image _ID 42. Thumbnails whose image was skipped by getImages find no match and
     * are ignored.
     */
    public void getImagesThumbnails() {
        String[] projection = new String[]{MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails
                .IMAGE_ID, MediaStore.Images.Thumbnails._ID};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                null, null, null);
        int dataIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
        int imageIdIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
        int thumbIdIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);

        while (cursor.moveToNext()) {
            String path = cursor.getString(dataIndex);
            int originalId = cursor.getInt(imageIdIndex);
            ReporterData rd = Helper.getReporterDataById(medias, originalId);
            if (rd != null) {
                rd.thumbnail = path;
                rd.thumbId = cursor.getInt(thumbIdIndex);
            }
        }
        cursor.close();
    }

    /**
     * The position is read while the entry is still in the list, because indexOf would return -1
     * once the entry had been removed.
     */
    @Override
    public void onDecodeFailed(ReporterData rd) {
        int pos = medias.indexOf(rd);
        lrvPick.rv.getAdapter().notifyItemRemoved(pos);
        medias.remove(rd);
    }

    /**
     * Same query pattern as getImages, for videos. Here the entries are added without checking
     * that the file still exists.
     */
    public void getVideos() {
        String[] projection = new String[]{MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns._ID};
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                null);

        int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        int dateTakenIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
        int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);

        while (cursor.moveToNext()) {
            String path = cursor.getString(dataIndex);
            long dateTaken = cursor.getLong(dateTakenIndex);
            int id = cursor.getInt(idIndex);

            medias.add(new ReporterData(id, ReporterData.MediaType.VIDEO, path, dateTaken));
        }
        cursor.close();
    }

    /**
     * Attaches only the thumbnail path to the matching video entry, matched through VIDEO_ID; no
     * thumbnail id is recorded.
     */
    public void getVideoThumbnails() {
        String[] projection = new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
        Cursor cursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, null,
                null, null);

        int dataIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
        int videoIdIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);

        while (cursor.moveToNext()) {
            String path = cursor.getString(dataIndex);
            int originalId = cursor.getInt(videoIdIndex);

            ReporterData rd = Helper.getReporterDataById(medias, originalId);
            if (rd != null) {
                rd.thumbnail = path;
            }
        }
        cursor.close();
    }

    /**
     * All three field checks run before returning, so each invalid field shows its error at the
     * same time. The picker opens for an empty selection only when the fields are valid. For
     * example, a two-letter name with no photos shows only the name error and does not open the
     * picker.
     */
    private void submit() {
        AnalyticsReporter.reportAction(this,"click_bouton","reporter","envoyer reporter");
        boolean ok = true;
        if (!nameOK()) { // Name
            etPseudo.showError(R.string.reporter_error_name);
            ok = false;
        } else {
            etPseudo.hideError();
        }
        if (!mobileOK()) { // Mobile
            etMobile.showError(R.string.reporter_error_tel);
            ok = false;
        } else {
            etMobile.hideError();
        }
        if (!messageOK()) { // Message
            etCommentaire.showError(R.string.reporter_error_message);
            ok = false;
        } else {
            etCommentaire.hideError();
        }
        if (mediaPicked.size() == 0 && ok) {
            ok = false;
            showPicker();
        }
        if (!ok) {
            return;
        }

        // The field values are read on the main thread before the task starts, since views may
        // only be accessed from the UI thread.
        final String name = etPseudo.getText(), mobile = etMobile.getText(), commentaire = etCommentaire.getText();
        final NMLoadingDialog dialog = NMLoadingDialog.getInstance(R.string.reporter_send_text);
        dialog.show(getSupportFragmentManager(), null);

        new AsyncTask<Void, Void, Void>() {

            // Longest side allowed for an uploaded image, in pixels.
            private final int SIZE_LIMIT = 2000;
            private final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");

            // The builder is filled in three stages: text parts in onPreExecute on the main
            // thread, image parts in doInBackground, and it is built in onPostExecute. AsyncTask
            // runs these steps one after another, so no two of them touch the builder at once.
            private MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            private List<byte[]> jpegs = new LinkedList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                builder.addFormDataPart("mobile_reporter[name]", name);
                builder.addFormDataPart("mobile_reporter[phone]", mobile);
                builder.addFormDataPart("mobile_reporter[message]", commentaire);
            }

            @Override
            protected Void doInBackground(Void... params) {
                for (int i = 0; i < mediaPicked.size(); i++) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bm = BitmapFactory.decodeFile(mediaPicked.get(i).uri, opts);
                    // A file that can no longer be read (deleted or corrupt) is left out.
                    if (bm == null) continue;

                    // Scaling keeps the aspect ratio by setting the longer side to SIZE_LIMIT and
                    // scaling the other side with integer math. For example, 4000 x 3000 becomes
                    // 2000 x (3000*2000/4000) = 1500, and a 1500 x 3000 portrait becomes 1000 x
                    // 2000. A square goes through the else branch and becomes 2000 x 2000. If
                    // neither side is over 2000, the image is encoded unchanged.
                    if (bm.getWidth() > SIZE_LIMIT || bm.getHeight() > SIZE_LIMIT) {
                        int newWidth, newHeight;
                        if (bm.getWidth() > bm.getHeight()) {
                            newWidth = SIZE_LIMIT;
                            newHeight = bm.getHeight() * SIZE_LIMIT / bm.getWidth();
                        } else {
                            newWidth = bm.getWidth() * SIZE_LIMIT / bm.getHeight();
                            newHeight = SIZE_LIMIT;
                        }
                        Bitmap bitmap = Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
                        Log.d("Reporter", "bm : " + bitmap.getByteCount());
                        jpegs.add(toByteArray(bitmap));
                        // The scaled copy is released as soon as its JPEG bytes have been kept.
                        bitmap.recycle();
                    } else {
                        jpegs.add(toByteArray(bm));
                    }
                }

                // Parts are numbered by their position in jpegs, so skipped files leave no gaps.
                // With three picks where the second fails to decode, the parts are image_0.jpg and
                // image_1.jpg.
                for (int i = 0; i < jpegs.size(); i++) {
                    builder.addFormDataPart("mobile_reporter[photos][]", "image_" + i + ".jpg",
                            RequestBody.create(MEDIA_TYPE_JPG, jpegs.get(i)));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The request is handed to UrlHelper from the main thread once the body is built.
                // The loading dialog stays up until one of the two callbacks dismisses it.
                UrlHelper.with(ReporterActivity.this).handlePostRequest("mobile_reporter/send", builder.build(),
                        new UrlHelper.UrlHelperListener() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                dialog.dismiss();
                                try {
                                    // Success is read from a boolean "sent" field in the reply.
                                    // The confirmation closes and the screen exits after 2000 ms.
                                    // A Timer runs its task on its own thread, so the dismiss and
                                    // back navigation are posted to the UI thread.
                                    if (JSONHelper.getBoolean(result, "sent")) { // Sent
                                        final NMDialog d = NMDialog.getInstance(R.string.reporter_sent_title,
                                                R.drawable.ic_dialog_ok);
                                        d.show(getSupportFragmentManager(), null);
                                        new Timer().schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        d.dismiss();
                                                        onBackPressed();
                                                    }
                                                });
                                            }
                                        }, 2000);
                                    } else { // Not sent
                                        // A reply without a true "sent" value offers a retry. The
                                        // retry reruns submit from the start, which validates the
                                        // fields again and re-encodes every picked image.
                                        NMDialog d = NMDialog.getInstance(R.string.reporter_error_title,
                                                R.string.reporter_error_msg, R.string.retry,
                                                R.string.reporter_pick_cancel, R.drawable.ic_dialog_erreur);
                                        // The buttons exist once the dialog is created, so it is
                                        // shown at once before they are styled.
                                        d.showNow(getSupportFragmentManager(), null);
                                        d.tvPositive.setBackground(getResources().getDrawable(R.drawable
                                                .rounded_corners_error));
                                        d.tvPositive.setTextColor(Color.WHITE);
                                        d.tvNegative.setBackground(getResources().getDrawable(R.drawable
                                                .rounded_corners_white));
                                        d.setListener(new NMDialog.NMDialogListener() {
                                            @Override
                                            public void onPositive() {
                                                submit();
                                            }

                                            @Override
                                            public void onNegative() {

                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String response, IOException exception) {
                                dialog.dismiss();
                                NMDialog.showDialog(getSupportFragmentManager(), R.string.reporter_error_title,
                                        R.string.reporter_error_msg, R.string.retry, R.string.reporter_pick_cancel,
                                        new NMDialog.NMDialogListener() {
                                            @Override
                                            public void onPositive() {
                                                submit();
                                            }

                                            @Override
                                            public void onNegative() {

                                            }
                                        });
                            }
                        });
            }

            // Encodes at JPEG quality 100, so the only size reduction comes from the scaling in
            // doInBackground.
            private byte[] toByteArray(Bitmap b) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                return bos.toByteArray();
            }
        }.execute();
    }

    /**
     * Validation counts characters only: a name needs at least 3, the mobile number exactly 10,
     * and the message at least 10. The content is not checked, so "abcdefghij" passes as a mobile
     * number.
     */
    private boolean nameOK() {
        return etPseudo.getText().length() >= 3;
    }

    private boolean mobileOK() {
        return etMobile.getText().length() == 10;
    }

    private boolean messageOK() {
        return etCommentaire.getText().length() >= 10;
    }

    private void canSubmit() {
    }

    /**
     * Routes clicks from the views registered in onCreate. Cancel empties mediaPicked before
     * leaving the picker, while validate keeps the selection; both return to the send form.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_reporter_add:
                showPicker();
                break;
            case R.id.tv_reporter_pick_select_valid:
                quitPicker();
                break;
            case R.id.tv_reporter_pick_cancel:
                mediaPicked.clear();
                quitPicker();
                break;
            case R.id.tv_reporter_picked:
                showPicker();
                break;
            case R.id.tv_reporter_pick_take:
                // The camera opens directly when the permission is already held. Otherwise the
                // permission is requested with askAgain(false), and capture starts only if it is
                // granted; a refusal leaves the picker as it is.
                if (PermissionUtils.isGranted(this, PermissionEnum.CAMERA)) {
                    showCaptureDialog();
                } else {
                    PermissionManager.Builder()
                            .permission(PermissionEnum.CAMERA).askAgain(false).callback(new FullCallback() {
                        @Override
                        public void result(ArrayList<PermissionEnum> permissionsGranted, ArrayList<PermissionEnum>
                                permissionsDenied, ArrayList<PermissionEnum> permissionsDeniedForever, ArrayList<PermissionEnum> permissionsAsked) {
                            if (permissionsGranted.size() == 1) {
                                showCaptureDialog();
                            }
                        }
                    }).ask(this);
                }

                break;
            case R.id.tv_reporter_submit:
                submit();
                break;
            case R.id.tv_reporter_pick_auth:
                askPermissions();
                break;
        }
    }

    /**
     * The grid is refreshed so it reflects the current mediaPicked before it is shown again.
     */
    private void showPicker() {
        tvTop.setText(getResources().getString(R.string.reporter_msg));
        if (lrvPick.rv.getAdapter() != null) {
            lrvPick.rv.getAdapter().notifyDataSetChanged();
        }
        handleVisibility(vPicker, vSend);
    }

    /**
     * The header text changes only when something is picked; with an empty selection it keeps its
     * previous text.
     */
    private void quitPicker() {
        if (mediaPicked.size() > 0) {
            tvTop.setText(getResources().getString(R.string.reporter_picked_send));
        }
        handleVisibility(vSend, vPicker);
        rvPicked.getAdapter().notifyDataSetChanged();
    }

    private void showCaptureDialog() {
        startCameraCapture(MediaStore.ACTION_IMAGE_CAPTURE, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Acts only when some app can handle the intent. For image capture it creates an output file
     * and passes a FileProvider URI as EXTRA_OUTPUT so the camera app can write to it. If the file
     * cannot be created, the camera still launches without an output target and mCurrentPhotoUri
     * keeps its previous value.
     */
    private void startCameraCapture(String action, int requestCode) {
        Intent takePictureIntent = new Intent(action);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                try {
                    photoFile = createImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(this, "fr.torrolix.varmatin.provider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, requestCode);
                    mCurrentPhotoUri = photoURI;
                } else {
                    startActivityForResult(takePictureIntent, requestCode);
                }
            }
        }
    }

    /**
     * Creates an empty .jpg in the public DCIM/Camera folder. createTempFile adds a unique part
     * after the timestamp prefix, so two captures in the same second get different names. If the
     * folder is missing, createTempFile throws, and startCameraCapture launches the camera without
     * an output file.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        return File.createTempFile(imageFileName, ".jpg", new File(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DCIM), "Camera"));
    }

    /**
     * Only a successful image capture that has a prepared output URI is stored; a cancelled
     * capture changes nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if (mCurrentPhotoUri != null) {
                galleryAddPic();
            }
        }
    }


    /**
     * Stores the capture off the main thread and then reloads the gallery so the new photo appears
     * in the pick grid. If storing fails, the grid is left as it is.
     */
    private void galleryAddPic() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... values) {
                return storeImage();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    loadGallery();
                }
            }
        }.execute();
    }

    /**
     * Registers the captured file in MediaStore in three steps. It inserts a row pointing to
     * photoFile, writes the photo read back through mCurrentPhotoUri into the new row's stream at
     * JPEG quality 50, and stores a thumbnail under the new row's id. Any exception is printed and
     * reported as false.
     */
    private boolean storeImage() {
        ContentResolver cr = null;
        try {
            cr = getContentResolver();
            String filename = mCurrentPhotoUri.getLastPathSegment();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.DESCRIPTION, android.R.attr.description);
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() );
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis() );
            values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() );
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATA, photoFile.getAbsolutePath());

            // The bucket groups the photo with others from the same folder: its id is the String
            // hashCode of the folder's absolute path, and its name is the folder name.
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, photoFile.getParentFile().getAbsolutePath().hashCode());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, photoFile.getParentFile().getName());
            // The stream is opened only to read available(), which is recorded as the file size.
            InputStream sizeIn = cr.openInputStream(mCurrentPhotoUri);
            values.put(MediaStore.MediaColumns.SIZE, sizeIn.available());
            sizeIn.close();

            Bitmap source = MediaStore.Images.Media.getBitmap(getContentResolver(), mCurrentPhotoUri);

            Uri url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (source == null) return false;

            OutputStream imageOut = cr.openOutputStream(url);
            try {
                source.compress(Bitmap.CompressFormat.JPEG, 50, imageOut);
            } finally {
                imageOut.close();
            }

            // The new row's id is parsed from the end of the inserted URI and links the thumbnail
            // to the image.
            long id = ContentUris.parseId(url);
            return storeThumbnail(cr, source, id);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores a 96 x 96 MICRO_KIND thumbnail linked through IMAGE_ID, which getImagesThumbnails
     * later matches back to the gallery entry. The source is stretched to a square whatever its
     * shape, so 4000 x 3000 also becomes 96 x 96. The finally block frees both bitmaps and clears
     * the pending capture fields whether or not the write succeeded.
     */
    private boolean storeThumbnail(ContentResolver cr, Bitmap source, long id) {
        Bitmap resisedBM = Bitmap.createScaledBitmap(source, 96, 96, true);
        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MICRO_KIND);
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int) id);
        values.put(MediaStore.Images.Thumbnails.HEIGHT, resisedBM.getHeight());
        values.put(MediaStore.Images.Thumbnails.WIDTH, resisedBM.getWidth());

        Uri uri = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
        try {
            OutputStream thumbOut = cr.openOutputStream(uri);
            resisedBM.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
            thumbOut.close();
            return true;
        } catch (FileNotFoundException ex) {
            Log.e("IMAGE_COMPRESSION_ERROR", "File not found");
            ex.printStackTrace();
        } catch (IOException ex) {
            Log.e("IMAGE_COMPRESSION_ERROR", "IO Exception");
            ex.printStackTrace();
        } finally {
            source.recycle();
            resisedBM.recycle();
            photoFile = null;
            mCurrentPhotoUri = null;
        }
        return false;
    }

    /**
     * Cross-fades two panels. When the animation starts, toShow is made transparent and visible,
     * and toHide fades out over 250 ms and is set INVISIBLE at the end; meanwhile toShow fades in
     * over 500 ms. INVISIBLE keeps the hidden panel's layout space.
     */
    private void handleVisibility(final View toShow, final View toHide) {
        toShow.animate().alpha(1f).withStartAction(new Runnable() {
            @Override
            public void run() {
                final Runnable setInvisible = new Runnable() {
                    @Override
                    public void run() {
                        toHide.setVisibility(View.INVISIBLE);
                    }
                };
                toHide.animate().alpha(0f).setDuration(250).withEndAction(setInvisible).start();
                toShow.setAlpha(0f);
                toShow.setVisibility(View.VISIBLE);
            }
        }).setDuration(500).start();
    }

    /**
     * The home item is handled like the toolbar back arrow, and the event is still passed on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The toolbar arrow, the home item and the post-send timer all call this method, so each of
     * those exits plays the reverse of the entry animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Passes the results on to PermissionManager so that the callbacks given in askPermissions and
     * in onClick are run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handleResult(this, requestCode, permissions, grantResults);
    }
}

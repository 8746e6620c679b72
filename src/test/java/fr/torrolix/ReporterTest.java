/*
 * Robolectric tests of ReporterActivity's photo picker and send flow. Before each test a Media
 * provider registered under the MediaStore authority and four small JPEGs written into DCIM/Camera
 * make up the device gallery, with storage and camera permissions granted. openReporter walks in
 * from the splash and the main screen's reporter button and waits until the picker shows all four
 * photos. The tests cover the three-photo limit and a successful send, a photo deleted before the
 * send, field validation, a camera capture written through FileProvider, and the retry dialog when
 * the server answers not sent; dialogs are found among the activity's fragments by their title.
 */
package fr.torrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fr.torrolix.beans.App;
import fr.torrolix.reporter.ReporterActivity;
import fr.torrolix.uiElements.NMEditText;
import fr.torrolix.uiElements.dialogs.NMDialog;
import fr.torrolix.uiElements.recyclerView.LoadingRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

    /** The device's MediaStore: image and thumbnail rows, each row's file opened through openFile. */
    public static class Media extends ContentProvider {
        /**
         * One ContentValues per inserted row across both tables, each tagged with its table path;
         * list index plus one is the row's _id, which openFile relies on.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Returns exactly the requested columns, each read from the row by name (null if absent),
         * for rows whose table matches the URI path; selection, arguments and sort order are
         * ignored, so rows come back in insertion order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues v : rows) {
                if (!uri.getPath().equals(v.getAsString("table"))) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) row[i] = v.get(projection[i]);
                c.addRow(row);
            }
            return c;
        }

        @Override public Uri insert(Uri uri, ContentValues v) {
            v.put("table", uri.getPath());
            // Ids are 1-based and count inserts across both tables: with four photos, images get
            // ids 1, 3, 5, 7 and thumbnails 2, 4, 6, 8.
            v.put("_id", rows.size() + 1);
            // A row inserted without a file path gets a new file name in the camera folder, so
            // openFile on the returned URI has a file to open.
            if (!v.containsKey("_data")) v.put("_data", new File(camera(), "row" + rows.size() + ".jpg").getPath());
            rows.add(v);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the id back to its slot (id - 1) and opens that row's file in the requested
            // mode; a missing file surfaces as FileNotFoundException from
            // ParcelFileDescriptor.open.
            File f = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString("_data"));
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Every URI reports image/jpeg; delete and update change nothing and report zero rows.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void device() throws Exception {
        // As on a device, DCIM lies in the external storage (where FileProvider's external-path points).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registers Media under MediaStore's authority so content resolver calls to the media URIs
        // reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // DATE_TAKEN rises with i (0, 1000, 2000, 3000 ms), so photo3 is the newest.
        for (int i = 0; i < 4; i++) {
            File f = new File(camera(), "photo" + i + ".jpg");
            jpeg(new FileOutputStream(f));
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DATA, f.getPath());
            image.put(MediaStore.Images.Media.DATE_TAKEN, 1000L * i);
            long id = ContentUris.parseId(resolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image));
            ContentValues thumb = new ContentValues();
            // The thumbnail points at the same file and carries the image's id, linking the two
            // tables.
            thumb.put(MediaStore.Images.Thumbnails.IMAGE_ID, id);
            thumb.put(MediaStore.Images.Thumbnails.DATA, f.getPath());
            resolver().insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb);
        }
        // Granted so the reporter's permission checks pass for gallery reads, file writes and the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private static File camera() {
        // Created on demand because files can't be written into a folder that doesn't exist;
        // mkdirs does nothing if it already does.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        return dir;
    }

    private static void jpeg(OutputStream out) throws Exception {
        // A real 40x30 JPEG, so decoders get valid image data; the stream is closed here, so
        // callers hand it over.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static android.content.ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Launches the app from the splash, then taps the reporter button of the main screen. */
    private ReporterActivity openReporter() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestServer.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.fabReporter).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReporterActivity.class.getName(), next.getComponent().getClassName());
        ReporterActivity reporter = Robolectric.buildActivity(ReporterActivity.class, next).setup().get();
        // Waits until all four gallery photos are listed and the last one has a bound holder.
        TestServer.await(() -> pickable(reporter, 4));
        return reporter;
    }

    private static boolean pickable(ReporterActivity a, int count) {
        RecyclerView rv = ((LoadingRecyclerView) a.findViewById(R.id.rv_reporter_pick)).rv;
        // Requiring the last holder, not just the count, makes sure pick finds a view at every
        // position.
        return rv.getAdapter() != null && rv.getAdapter().getItemCount() == count && rv.findViewHolderForAdapterPosition(count - 1) != null;
    }

    private static void pick(ReporterActivity a, int position) {
        RecyclerView rv = ((LoadingRecyclerView) a.findViewById(R.id.rv_reporter_pick)).rv;
        // Taps the selection control in the item at that position, then idles so the selection and
        // any dialog it raises are processed.
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rdv_item_reporter_pick).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(ReporterActivity a) {
        ((NMEditText) a.findViewById(R.id.et_reporter_pseudo)).setText("Lucie");
        ((NMEditText) a.findViewById(R.id.et_reporter_mobile)).setText("0612345678");
        ((NMEditText) a.findViewById(R.id.et_reporter_message)).setText("Un arbre est tombé sur la route.");
    }

    private static NMDialog dialog(ReporterActivity a, int title) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Matches by the title string resource stored in the dialog's arguments; null when no
            // such dialog is attached.
            if (f instanceof NMDialog && f.getArguments().getInt(NMDialog.TITLE_KEY) == title) return (NMDialog) f;
        }
        return null;
    }

    @Test
    public void picksThreePhotosAndSendsThem() throws Exception {
        ReporterActivity reporter = openReporter();
        // The fourth pick goes past the limit: the limit dialog appears and only three photos stay
        // picked.
        for (int i = 0; i < 4; i++) pick(reporter, i);
        assertNotNull(dialog(reporter, R.string.reporter_limit_title));
        reporter.findViewById(R.id.tv_reporter_pick_select_valid).performClick();
        assertEquals(3, ((RecyclerView) reporter.findViewById(R.id.rv_reporter_picked)).getAdapter().getItemCount());
        fill(reporter);
        reporter.findViewById(R.id.tv_reporter_submit).performClick();
        // The send runs against TestServer in the background; the test waits for the sent dialog,
        // then for the activity to finish.
        TestServer.await(() -> dialog(reporter, R.string.reporter_sent_title) != null);
        TestServer.await(reporter::isFinishing);
    }

    /** A picked photo deleted before the send is left out; the others are sent. */
    @Test
    public void aPickedPhotoDeletedBeforeTheSendIsLeftOut() throws Exception {
        // As on a device, a file that cannot be read decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ReporterActivity reporter = openReporter();
        pick(reporter, 0);
        pick(reporter, 1);
        reporter.findViewById(R.id.tv_reporter_pick_select_valid).performClick();
        fill(reporter);
        // The newest photo comes first in the picker.
        new File(camera(), "photo3.jpg").delete();
        reporter.findViewById(R.id.tv_reporter_submit).performClick();
        TestServer.await(() -> dialog(reporter, R.string.reporter_sent_title) != null);
    }

    @Test
    public void submitChecksEachFieldThenAsksForAPhoto() throws Exception {
        ReporterActivity reporter = openReporter();
        reporter.findViewById(R.id.tv_reporter_pick_select_valid).performClick();
        NMEditText name = reporter.findViewById(R.id.et_reporter_pseudo), phone = reporter.findViewById(R.id.et_reporter_mobile),
                message = reporter.findViewById(R.id.et_reporter_message);
        // Each value is a shortened form of what fill sets, and one submit shows all three field
        // errors together.
        name.setText("Lu");
        phone.setText("061234567");
        message.setText("Un arbre");
        reporter.findViewById(R.id.tv_reporter_submit).performClick();
        assertEquals(reporter.getString(R.string.reporter_error_name), error(name));
        assertEquals(reporter.getString(R.string.reporter_error_tel), error(phone));
        assertEquals(reporter.getString(R.string.reporter_error_message), error(message));
        fill(reporter);
        // The idle lets the earlier select-valid step finish, so the picker panel is hidden before
        // the next submit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, reporter.findViewById(R.id.ll_reporter_pick).getVisibility());
        // With valid fields but no photo, submit shows the picker panel again and hides the send
        // panel.
        reporter.findViewById(R.id.tv_reporter_submit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, reporter.findViewById(R.id.ll_reporter_pick).getVisibility());
        assertEquals(View.INVISIBLE, reporter.findViewById(R.id.nsv_reporter_send).getVisibility());
    }

    private static String error(NMEditText et) {
        return ((TextView) et.findViewById(R.id.tv_nmet_error)).getText().toString();
    }

    @Test
    public void takenPhotoJoinsThePicker() throws Exception {
        // FileProvider caches its roots statically: a fresh one for this test's storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ProviderInfo files = new ProviderInfo();
        files.authority = "fr.torrolix.varmatin.provider";
        // FileProvider refuses to attach unless grantUriPermissions is true.
        files.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(files);
        // A fake camera activity so an ACTION_IMAGE_CAPTURE intent resolves to a handler.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ReporterActivity reporter = openReporter();
        reporter.findViewById(R.id.tv_reporter_pick_take).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(reporter).getNextStartedActivityForResult();
        // The reporter passes a FileProvider URI as EXTRA_OUTPUT; the test plays the camera by
        // writing a JPEG through it and returning RESULT_OK.
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("fr.torrolix.varmatin.provider", out.getAuthority());
        jpeg(resolver().openOutputStream(out));
        shadowOf(reporter).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The taken photo joins the four set up in device(), so the picker should list five.
        TestServer.await(() -> pickable(reporter, 5));
    }

    @Test
    public void notSentShowsTheRetryDialog() throws Exception {
        // A separate server built by TestServer.answering with a sent-false body; stopped in
        // finally so its port is released even when an assertion fails.
        HttpServer refusing = TestServer.answering("{\"sent\":false}");
        try {
            ReporterActivity reporter = openReporter();
            pick(reporter, 0);
            reporter.findViewById(R.id.tv_reporter_pick_select_valid).performClick();
            fill(reporter);
            // Switched only after the reporter is open and filled, so only requests made from here
            // on go to the refusing server.
            App.serviceUrl = "http://localhost:" + refusing.getAddress().getPort();
            reporter.findViewById(R.id.tv_reporter_submit).performClick();
            TestServer.await(() -> dialog(reporter, R.string.reporter_error_title) != null);
            // The error dialog's positive button is the retry, and it must be visible.
            View retry = dialog(reporter, R.string.reporter_error_title).tvPositive;
            assertEquals(View.VISIBLE, retry.getVisibility());
        } finally {
            refusing.stop(0);
        }
    }
}

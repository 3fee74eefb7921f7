/*
 * Exercises the issue detail screen and the screens it starts, against the stub backend over real
 * HTTP. setUp signs in a fresh user and posts a new issue through raw calls, and openDetail
 * parcels that issue into the detail's intent. Robolectric does not launch started activities, so
 * each test takes the intent the detail recorded, builds the child screen itself, and hands its
 * result back with receiveResult. Lost network is simulated with TestBackend.whileDropping,
 * background work is awaited with TestBackend.waitFor, and what the server stored is checked with
 * raw GET calls.
 */
package com.talvotra.fixi.detail;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talvotra.fixi.Gallery;
import com.talvotra.fixi.R;
import com.talvotra.fixi.TestBackend;
import com.talvotra.fixi.Views;
import com.talvotra.fixi.activities.ActivityAddImage;
import com.talvotra.fixi.activities.ActivityIssueCommentsList;
import com.talvotra.fixi.activities.IssueDetailActivity;
import com.talvotra.fixi.fragments.FragmentImagePreview;
import com.talvotra.fixi.galleryfixi.PhotoSelectActivity;
import com.talvotra.fixi.galleryfixi.UploadPhotoActivity;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.IssueHelpers;
import com.talvotra.fixi.helpers.MyNotificationHandler;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.models.ModelComment;
import com.talvotra.fixi.models.ModelFixiIssue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The issue detail, its comments, adding pictures, and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class IssueDetailJobsTest {

    /**
     * The server's sign-up answer; its token authorizes every raw call below.
     */
    private JsonObject user;
    private JsonObject issue;

    @Before
    public void setUp() {
        TestBackend.start();
        // nanoTime makes the e-mail unique per test, so sign-up does not clash with accounts
        // already on the shared server.
        user = TestBackend.signIn("Detail Tester", "detail" + System.nanoTime() + "@example.org", "secret1");
        JsonObject body = new JsonObject();
        body.addProperty("title", "Lamp post 12");
        // The detail test later expects this category id to be shown as "Street light".
        body.addProperty("categoryID", 1);
        body.addProperty("description", "Lamp out at the bridge");
        body.addProperty("address", "Oudegracht 1, Utrecht");
        body.addProperty("latitude", 52.09);
        body.addProperty("longitude", 5.12);
        // The issue is posted without a picture. Pictures are added separately as image rows.
        body.addProperty("imageName", "");
        // The server's answer carries the assigned id, and this object is the issue every test
        // opens.
        issue = TestBackend.call("POST", "tables/issue", body.toString(), token()).getAsJsonObject();
    }

    private String token() {
        return user.get("token").getAsString();
    }

    private int issueId() {
        return issue.get("id").getAsInt();
    }

    private IssueDetailActivity openDetail() {
        // Wraps the model the way the detail's intent expects it: a Parcelable under
        // EXTRA_IMCISSUEUTILS inside a Bundle extra named "bundle".
        ModelFixiIssue model = IssueHelpers.getSingleTon().jsonToIssueObject(issue, 2);
        Bundle bundle = new Bundle();
        bundle.putParcelable("EXTRA_IMCISSUEUTILS", model);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueDetailActivity.class).putExtra("bundle", bundle);
        // setup() runs create, start and resume, so the detail begins its background loads right
        // away.
        return Robolectric.buildActivity(IssueDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The issue's picture rows on the server. */
    private JsonArray imageRows() {
        // Image rows filtered by issueID, used to confirm which uploads actually reached the
        // server.
        return TestBackend.call("GET", "tables/image?issueID=" + issueId(), null, token()).getAsJsonArray();
    }

    private void addImageRow(String name) {
        JsonObject row = new JsonObject();
        row.addProperty("issueID", issueId());
        row.addProperty("url", name);
        row.addProperty("imageType", "issueImage");
        // Posted straight to the server before the detail opens, so the detail can only learn of
        // these rows through its own load.
        TestBackend.call("POST", "tables/image?userID=" + PreferenceHelper.getInteger("PREFERECE_USER_ID"), row.toString(), token());
    }

    @Test
    public void detailShowsTheStoredIssueAndItsPictures() {
        addImageRow("first-picture");
        addImageRow("second-picture");
        IssueDetailActivity detail = openDetail();

        assertTrue(text(detail, R.id.lblIssueDetailTitle).contains("Lamp post 12"));
        assertEquals("Street light", text(detail, R.id.lblIssueDetailCategory));
        assertEquals("Oudegracht 1, Utrecht", text(detail, R.id.lblIssueDetailAddress));
        assertEquals("Lamp out at the bridge", text(detail, R.id.lblIssueDetailDescription));
        assertEquals(detail.getString(R.string.issue_status_reported), text(detail, R.id.lblIssueDetailStatus));
        // The picture count arrives in the background. The label starting with "2 " means both
        // rows posted above were loaded.
        TestBackend.waitFor("pictures", () -> text(detail, R.id.lblIssueDetailPictures).startsWith("2 "));

        detail.findViewById(R.id.lblIssueDetailPictures).performClick();
        // Runs the click's pending fragment transaction, so the preview can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentImagePreview preview = (FragmentImagePreview) detail.getSupportFragmentManager()
                .findFragmentByTag(FragmentImagePreview.TAG);
        ViewPager pager = (ViewPager) preview.getView().findViewById(R.id.vp_pager);
        // One pager page per image row on the server.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void commentAddedFromTheDetailReachesListServerAndDetail() {
        IssueDetailActivity detail = openDetail();
        detail.findViewById(R.id.btnIssueDetailComments).performClick();
        // The comments screen is built by hand from the intent the click recorded, since
        // Robolectric does not start it.
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        ActivityIssueCommentsList comments = Robolectric.buildActivity(ActivityIssueCommentsList.class, started.intent).setup().get();
        ListView list = (ListView) comments.findViewById(R.id.listViewComments);
        // The adapter is set once the first load of comments ends.
        TestBackend.waitFor("comments loaded", () -> list.getAdapter() != null);

        ((EditText) comments.findViewById(R.id.txtAddComment)).setText("   ");
        // Text made only of spaces must be refused with the "cannot be empty" message, which is
        // searched for in every text view of the window.
        comments.findViewById(R.id.lblAddComment).performClick();
        TestBackend.waitFor("empty comment refused", () -> Views.shows(comments,
                comments.getString(R.string.message_cannot_be_empty)));

        ((EditText) comments.findViewById(R.id.txtAddComment)).setText("Still dark tonight");
        comments.findViewById(R.id.lblAddComment).performClick();
        TestBackend.waitFor("comment in list", () -> listed(list, "Still dark tonight"));
        // Exactly one stored comment also shows that the refused blank text was never posted.
        JsonArray stored = TestBackend.call("GET", "tables/comment?issueID=" + issueId(), null, token()).getAsJsonArray();
        assertEquals(1, stored.size());
        assertEquals("Still dark tonight", stored.get(0).getAsJsonObject().get("commentText").getAsString());

        // After a comment is added, the comments screen's result code is 2570. Handing that code
        // and its intent back to the detail simulates returning to it.
        assertEquals(2570, shadowOf(comments).getResultCode());
        shadowOf(detail).receiveResult(started.intent, 2570, shadowOf(comments).getResultIntent());
        // The count label is updated from the returned result alone.
        assertTrue(text(detail, R.id.lblIssueDetailCommentCount).startsWith("1 "));
        // The detail then sets its own result, code 1550 with this issue's id under
        // EXTRA_ISSUE_ID.
        assertEquals(1550, shadowOf(detail).getResultCode());
        assertEquals(issueId(), shadowOf(detail).getResultIntent().getIntExtra("EXTRA_ISSUE_ID", -1));
    }

    @Test
    public void commentPostedAfterTheCommentsFailedToLoadIsListed() throws Exception {
        IssueDetailActivity detail = openDetail();
        detail.findViewById(R.id.btnIssueDetailComments).performClick();
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        // A one-element array, because the lambda can only capture effectively final locals, yet
        // the activity built inside it is needed afterwards.
        ActivityIssueCommentsList[] comments = new ActivityIssueCommentsList[1];
        // While paths under /tables/comment are dropped, the screen's first comment load fails.
        // The test takes the single footer view on the list as that failed state.
        TestBackend.whileDropping("/tables/comment", () -> {
            comments[0] = Robolectric.buildActivity(ActivityIssueCommentsList.class, started).setup().get();
            ListView failed = (ListView) comments[0].findViewById(R.id.listViewComments);
            TestBackend.waitFor("comments failed to load", () -> failed.getFooterViewsCount() == 1);
        });
        // Back on the normal network: posting must succeed, and the comment must appear in the
        // list although the first load failed.
        ListView list = (ListView) comments[0].findViewById(R.id.listViewComments);
        ((EditText) comments[0].findViewById(R.id.txtAddComment)).setText("Still dark tonight");
        comments[0].findViewById(R.id.lblAddComment).performClick();
        // Checks the adapter for null first, since after a failed load it may never have been set,
        // and listed would then throw.
        TestBackend.waitFor("comment in list", () -> list.getAdapter() != null && listed(list, "Still dark tonight"));
        assertEquals(2570, shadowOf(comments[0]).getResultCode());
    }

    @Test
    public void pictureAddedAfterAFailedUploadIsReturnedAlsoWhilePaused() throws Exception {
        IssueDetailActivity detail = openDetail();
        detail.findViewById(R.id.btnIssueDetailAddPicture).performClick();
        ActivityController<ActivityAddImage> controller = Robolectric.buildActivity(ActivityAddImage.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup();
        ActivityAddImage add = controller.get();
        Gallery.pick(add, Gallery.picture("c.png"));

        // Uploads under /blobs/ are dropped, so the first tap ends with the not-responding
        // message.
        TestBackend.whileDropping("/blobs/", () -> {
            add.findViewById(R.id.btnAddPicture).performClick();
            TestBackend.waitFor("upload failed", () -> Views.shows(add,
                    add.getString(R.string.crouton_server_not_responding)));
        });
        // After the failure, the latest dialog is no longer showing and the delete button is
        // enabled again, so a second try is possible.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(add.findViewById(R.id.viewDeleteImage).isEnabled());

        add.findViewById(R.id.btnAddPicture).performClick();
        // Pauses right after the second tap. The upload must still finish, set result 2562 and
        // finish the screen while it is not in front.
        controller.pause();
        TestBackend.waitFor("upload finished while paused", add::isFinishing);
        assertEquals(2562, shadowOf(add).getResultCode());
        JsonArray rows = imageRows();
        // Exactly one row shows the failed attempt stored nothing. The returned name has to equal
        // that row's url.
        assertEquals(1, rows.size());
        assertEquals(rows.get(0).getAsJsonObject().get("url").getAsString(),
                shadowOf(add).getResultIntent().getBundleExtra("bundle").getString(ActivityAddImage.EXTRA_ISSUE_IMAGE));
    }

    @Test
    public void twoPicturesPickedAreUploadedToTheServer() throws Exception {
        IssueDetailActivity detail = openDetail();
        // A different button from the one above: it opens the multi-picture upload screen.
        detail.findViewById(R.id.btnIssueDetailAddPictures).performClick();
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        UploadPhotoActivity upload = Robolectric.buildActivity(UploadPhotoActivity.class, started.intent).setup().get();

        // Two pictures come back from the system picker, after which the gallery picker has
        // finished.
        PhotoSelectActivity picker = pick(upload, Gallery.picture("a.png"), Gallery.picture("b.png"));
        assertTrue(picker.isFinishing());

        assertTrue(upload.findViewById(R.id.btnUpload).isEnabled());
        upload.findViewById(R.id.btnUpload).performClick();
        TestBackend.waitFor("upload finished", upload::isFinishing);

        JsonArray rows = imageRows();
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            String name = rows.get(i).getAsJsonObject().get("url").getAsString();
            // Each row's url is a blob name under blobs/issue/. Status 200 and a readable first
            // byte show the file itself was stored, not only its row.
            HttpURLConnection blob = (HttpURLConnection) new URL(System.getProperty("fixi.server.url") + "blobs/issue/" + name).openConnection();
            assertEquals(200, blob.getResponseCode());
            assertTrue(blob.getInputStream().read() >= 0);
        }
        // Hands the upload screen's result to the detail, whose picture label must then start with
        // "2 ".
        shadowOf(detail).receiveResult(started.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        assertTrue(text(detail, R.id.lblIssueDetailPictures).startsWith("2 "));
        assertEquals(1550, shadowOf(detail).getResultCode());
    }

    @Test
    public void picturesPickedSurviveRecreation() throws Exception {
        IssueDetailActivity detail = openDetail();
        detail.findViewById(R.id.btnIssueDetailAddPictures).performClick();
        ActivityController<UploadPhotoActivity> controller = Robolectric.buildActivity(UploadPhotoActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup();
        pick(controller.get(), Gallery.picture("a.png"), Gallery.picture("b.png"));

        // recreate() destroys and rebuilds the activity as a configuration change does. Both
        // picked pictures must still be there, since the upload has to produce 2 rows.
        UploadPhotoActivity upload = controller.recreate().get();
        assertTrue(upload.findViewById(R.id.btnUpload).isEnabled());
        upload.findViewById(R.id.btnUpload).performClick();
        TestBackend.waitFor("upload finished", upload::isFinishing);
        assertEquals(2, imageRows().size());
    }

    @Test
    public void pictureWhoseUploadFailsIsNotStored() throws Exception {
        IssueDetailActivity detail = openDetail();
        detail.findViewById(R.id.btnIssueDetailAddPictures).performClick();
        UploadPhotoActivity upload = Robolectric.buildActivity(UploadPhotoActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        pick(upload, Gallery.picture("a.png"));

        // With blobs dropped, the upload fails but the screen still finishes.
        TestBackend.whileDropping("/blobs/", () -> {
            upload.findViewById(R.id.btnUpload).performClick();
            TestBackend.waitFor("upload ended", upload::isFinishing);
        });
        // No row exists for a picture whose blob failed, and the returned extra_uploaded_images
        // list is empty.
        assertEquals(0, imageRows().size());
        assertTrue(shadowOf(upload).getResultIntent().getBundleExtra("bundle")
                .getParcelableArrayList("extra_uploaded_images").isEmpty());
    }

    /** Picks the pictures through the gallery picker as the system picker would hand them back; answers the gallery picker. */
    private static PhotoSelectActivity pick(UploadPhotoActivity upload, File... pictures) {
        upload.findViewById(R.id.view_gallery).performClick();
        // The gallery button starts PhotoSelectActivity with a plain startActivity, so it is built
        // from the next started intent.
        PhotoSelectActivity picker = Robolectric.buildActivity(PhotoSelectActivity.class, shadowOf(upload).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult systemPicker = shadowOf(picker).getNextStartedActivityForResult();
        // The gallery picker hands the choice to the system picker with ACTION_GET_CONTENT, and
        // the test answers for it.
        assertEquals(Intent.ACTION_GET_CONTENT, systemPicker.intent.getAction());
        // A multiple selection comes back as ClipData: the first picture is the raw URI and the
        // others are added as items, so two files give two items. At least one picture is
        // required, or pictures[0] throws.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(pictures[0]));
        for (int i = 1; i < pictures.length; i++)
            clip.addItem(new ClipData.Item(Uri.fromFile(pictures[i])));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(picker).receiveResult(systemPicker.intent, Activity.RESULT_OK, picked);
        return picker;
    }

    @Test
    public void pushPostsDistinctNotificationsThatOpenTheIssue() {
        Context app = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        push.putString("message", "Your issue has a new comment");
        push.putString("actId", "2");
        // The payload carries the new issue's id but the stale title "old title". The opened
        // detail must show "Lamp post 12", so it reloads the issue from the server.
        push.putString("issue", "{\"id\":" + issueId() + ",\"title\":\"old title\",\"status\":1}");
        new MyNotificationHandler().onReceive(app, push);
        // The same push twice must leave two notifications. The manager replaces a notification
        // posted again with the same id and tag, so each push needs its own.
        new MyNotificationHandler().onReceive(app, push);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals("two pushes, two notifications", 2, posted.size());
        // The notification's PendingIntent must open the detail with ACTION_FROM_NOTIFICATION.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(IssueDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Commons.IntentFilters.ACTION_FROM_NOTIFICATION, open.getAction());

        IssueDetailActivity detail = Robolectric.buildActivity(IssueDetailActivity.class, open).setup().get();
        TestBackend.waitFor("issue read from the server", () -> text(detail, R.id.lblIssueDetailTitle).contains("Lamp post 12"));
        // A detail opened from a notification sets result 1550 as well.
        assertEquals(1550, shadowOf(detail).getResultCode());
    }

    /**
     * Scans the adapter items for a comment with exactly that description, skipping items that are
     * not ModelComment. The adapter must not be null.
     */
    private static boolean listed(ListView list, String comment) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ModelComment && comment.equals(((ModelComment) item).getDescription()))
                return true;
        }
        return false;
    }
}

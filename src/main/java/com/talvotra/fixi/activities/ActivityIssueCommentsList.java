/*
 * Shows the comments of one issue passed in through the intent and lets the user post new ones.
 * onCreate reads the issue, wires the views and asks the auth service for comments with this
 * activity as the query callback. A valid response is parsed off the main thread by AsyncParse,
 * sorted by creation time and bound to AdapterComments; a failed one only shows the empty-state
 * footer. Posting builds a ModelComment from the server reply, appends it to the shared list,
 * increments the issue's comment count, pushes the issue to IssueHelpers and sets it as the
 * activity result.
 */
package com.talvotra.fixi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.talvotra.fixi.R;
import com.talvotra.fixi.adapters.AdapterComments;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.AsyncTaskUtil;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.IssueHelpers;
import com.talvotra.fixi.helpers.NetworkHelper;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.models.ModelComment;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.talvotra.fixi.webservicehelper.parser.ParserAllComments;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.table.TableJsonQueryCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ActivityIssueCommentsList extends BaseActivity implements
		View.OnClickListener ,TableJsonQueryCallback,AdapterComments.IActionOnComment{
	public static final String TAG = ActivityIssueCommentsList.class
			.getSimpleName();
	/**
	 * Issue whose comments are shown; read in extractBundle, and returned as the result after each
	 * posted comment.
	 */
	private ModelFixiIssue mImcIssue = null;
	private AuthService mAuthService=null;
	public static final String EXTRA_MODEL_COMMENT = "EXTRA_MODEL_COMMENT";
	/**
	 * Backing list shared with the adapter. It stays null until a fetch succeeds or the first
	 * comment is posted, so setList and checkEmptyView must accept null.
	 */
	private List<ModelComment> listComment = null;
	private AdapterComments adapterComments = null;
	/**
	 * Created in initVariables; the comparator dereferences it, so sorting cannot happen before
	 * that setup.
	 */
	private SimpleDateFormat simpleDateFormat = null;
	private ListView mListView = null;
	/**
	 * Footer inflated once in init; checkEmptyView adds or removes it to show the
	 * be-first-to-comment message.
	 */
	private View emptyView = null;
	private EditText txtAddComment = null;
	private TextView lblAddComment = null;
	/**
	 * Set to this activity in onStart; setList hands it to each adapter it builds, so an adapter
	 * built before onStart would get null.
	 */
	private AdapterComments.IActionOnComment initActionOnComment = null;

	/**
	 * Orders comments oldest first by parsing createdDate. A comment created an hour before
	 * another gives -1, equal timestamps give 0. If either string fails to parse, the exception is
	 * printed and the pair compares as 0, so those comments keep their relative order under the
	 * stable Collections.sort.
	 */
	private Comparator<ModelComment> commentDateComparator = new Comparator<ModelComment>() {

		@Override
		public int compare(ModelComment lhs, ModelComment rhs) {

			int value = 0;
			Date date1 = null;
			Date date2 = null;
			try {
				date1 = simpleDateFormat.parse(lhs.getCreatedDate());
				date2 = simpleDateFormat.parse(rhs.getCreatedDate());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (date1 != null && date2 != null) {
				if (date1.before(date2))
					value = -1;
				else if (date1.after(date2))
					value = +1;
			}
			return value;
		}
	};

	/**
	 * Packs the issue under "EXTRA_IMCISSUEUTILS"; callers must put this bundle into the intent
	 * extras under "bundle", because extractBundle reads it from there.
	 */
	public static Bundle getBundle(ModelFixiIssue mImcIssue) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("EXTRA_IMCISSUEUTILS", mImcIssue);
		return bundle;
	}

	private void init() {
		mListView = (ListView) findViewById(R.id.listViewComments);
		emptyView = getLayoutInflater().inflate(
				R.layout.empty_view_textview, null);
		
		txtAddComment = (EditText) findViewById(R.id.txtAddComment);
		lblAddComment = (TextView) findViewById(R.id.lblAddComment);
		lblAddComment.setOnClickListener(this);
	}

	private void initVariables() {
		mAuthService=((FixiApplication) FixiApplication
				.getFixiApplicationContext()).getAuthService();
		// The quoted 'T' and 'Z' are matched as plain text, so no zone is read from the string and
		// parsing uses the device's default zone.
		simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	}

	/**
	 * Expects an inner Bundle under "bundle" built by getBundle; a missing extra or inner bundle
	 * throws NullPointerException during onCreate.
	 */
	private void extractBundle() {
		mImcIssue = (ModelFixiIssue) getIntent().getExtras()
				.getBundle("bundle")
				.getParcelable("EXTRA_IMCISSUEUTILS");
	}

	/**
	 * The progress HUD shown here is hidden in onCompleted on failure, or in
	 * AsyncParse.onPostExecute after parsing succeeds.
	 */
	private void fetchComments() {
		showProgress();
		mAuthService.getComments(mImcIssue.getIssueId(), ActivityIssueCommentsList.this);
	}

	private void showProgress() {
		startProgressbarHUD(ActivityIssueCommentsList.this, "", true);
	}

	private void hideProgress() {
		stopProgressBarHUD(ActivityIssueCommentsList.this);
	}

	/**
	 * Shows the footer with the be-first message; checkEmptyView and the failure branch of
	 * onCompleted call it.
	 */
	private void addEmptyViewFooter() {
		TextView txtMessage = (TextView) emptyView
				.findViewById(R.id.txtMessage);
		txtMessage.setText(ActivityIssueCommentsList.this
				.getString(R.string.be_first_comment));
		mListView.addFooterView(emptyView);

	}

	private void removeEmptyViewFooter() {
		mListView.removeFooterView(emptyView);
	}

	/**
	 * Builds a list header showing the issue category and "#" plus the issue id, e.g. "#42" for id
	 * 42, with this activity as the button's click listener.
	 */
	private View getHeaderView() {
		LayoutInflater headerInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = headerInflater.inflate(R.layout.header_comment_list,
				null);
		TextView txtCategory = (TextView) layout
				.findViewById(R.id.commentUserName);

		txtCategory.setText((mImcIssue.getCategory()));

		TextView lblIssueId = (TextView) layout.findViewById(R.id.txtIssueId);
		lblIssueId.setText("#" + mImcIssue.getIssueId());

		View btnAddComment = layout.findViewById(R.id.btnAddComment);
		btnAddComment.setOnClickListener(this);
		return layout;
	}
	/**
	 * Query callback for fetchComments. On failure the progress is hidden and the footer shown,
	 * and listComment stays null.
	 */
	@Override
	public void onCompleted(JsonElement jsonElement, Exception exception,
			ServiceFilterResponse response) {
	
		if (AzureApiResponseHelper.isResponseValid(ActivityIssueCommentsList.this,
				response, exception)) {
			AsyncTaskUtil.execute(new AsyncParse(),
					new JsonElement[] { jsonElement });
		}else{
			hideProgress();
			addEmptyViewFooter();
		}
	}
	
	/**
	 * Only the add-comment label is handled. Text is trimmed before the empty check, so
	 * whitespace-only input shows the cannot-be-empty message. Valid text needs a connection, or a
	 * no-network toast appears and the text stays in the field.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.lblAddComment){
			if (!TextUtils.isEmpty(txtAddComment.getText().toString().trim())) {
				if(NetworkHelper.isOnline(ActivityIssueCommentsList.this))
				  addComment();
				else
					NetworkHelper.noNetworkToast(ActivityIssueCommentsList.this);
			} else {
				CroutonUtils.showCroutonMessage(ActivityIssueCommentsList.this,
						getString(R.string.message_cannot_be_empty),
						1);
			}
		}
	}	
	
	/**
	 * Posts the trimmed text with the stored user id and an empty image name. The callback hides
	 * the keyboard and progress before checking the response. On success it copies each present,
	 * non-null JSON field into a new ModelComment, and missing fields stay unset.
	 */
	private void addComment() {
		startProgressbarHUD(ActivityIssueCommentsList.this, "", true);
		mAuthService.addComment(mImcIssue.getIssueId(),
				String.valueOf(PreferenceHelper.getInteger("PREFERECE_USER_ID")),
				txtAddComment.getText().toString().trim(), // CommentText
				"",// image
				new TableJsonOperationCallback() {
					@Override
					public void onCompleted(JsonObject jsonObject,
							Exception exception, ServiceFilterResponse response) {

						hideKeyboard();
						stopProgressBarHUD(ActivityIssueCommentsList.this);
						if (AzureApiResponseHelper.isResponseValid(
								ActivityIssueCommentsList.this, response, exception)) {
							ModelComment modelComment = new ModelComment();
							// ---------User Name------- //
							if (jsonObject.has("name")
									&& !jsonObject.get(
											"name")
											.isJsonNull()) {
								modelComment
										.setName(jsonObject
												.get("name")
												.getAsString());
							}
							// ---------Comment Description------- //
							if (jsonObject
									.has("commentText")
									&& !jsonObject.get(
											"commentText")
											.isJsonNull()) {
								modelComment.setDescription(jsonObject.get(
										"commentText")
										.getAsString());
							}
							// ---------Comment Time Stamp------- //
							if (jsonObject
									.has("createdDate")
									&& !jsonObject.get(
											"createdDate")
											.isJsonNull()) {
								modelComment.setCreatedDate(jsonObject.get(
										"createdDate")
										.getAsString());
							}
							// ---------Comment Type------- //
							if (jsonObject
									.has("commentType")
									&& !jsonObject.get(
											"commentType")
											.isJsonNull()) {
								modelComment.setCommentType(jsonObject.get(
										"commentType")
										.getAsString());
							}
							// ---------Comment Image Name------- //
							if (jsonObject
									.has("imageName")
									&& !jsonObject.get(
											"imageName")
											.isJsonNull()) {
								modelComment.setCommentImageName(jsonObject
										.get("imageName")
										.getAsString());
							}

							// ---------User Image Name------- //
							if (jsonObject
									.has("imageURL")
									&& !jsonObject.get(
											"imageURL")
											.isJsonNull()) {
								modelComment.setUserImageName(jsonObject.get(
										"imageURL")
										.getAsString());
							}
							
							//-------Update the comment count---------
							mImcIssue.setCommentsCount(String.valueOf(
									((mImcIssue.getCommentsCount()==null)?0:
										Integer.parseInt(mImcIssue.getCommentsCount()))+1));
							// The count string was just incremented with null taken as 0, so "5"
							// becomes "6" and null becomes "1". The filter value passed on is 2
							// for an issue marked all, 0 for own, and -1 otherwise.
							int filterAppliedType=-1;
							if (mImcIssue.isAll())
								filterAppliedType=2;
							else if(mImcIssue.isOwn())
								filterAppliedType=0;
							
							IssueHelpers.getSingleTon().updateImcIssue(mImcIssue, filterAppliedType);
		
							//------Comment related Code-------
							// A failed fetch left no list; the first comment starts one.
							if (listComment == null) {
								listComment = new ArrayList<ModelComment>();
								// setList wraps this same list object in the adapter, so the add
								// below appears after notifyDataSetChanged.
								setList();
							}
							listComment.add(modelComment);
							// Removes the empty footer, since the list now holds at least one
							// comment.
							checkEmptyView(listComment);
							adapterComments.notifyDataSetChanged();
							scrollListToBottom();
							
							// This second update sends 2 for an all issue and 0 in every other
							// case.
							int filterApplied=0;
							if (mImcIssue.isAll())
								filterApplied=2;

							IssueHelpers.getSingleTon().updateImcIssue(mImcIssue, filterApplied);

							//------Send back the imcIssue
							Intent intent = new Intent();
							// The result carries the updated issue and its id under result code
							// 2570. It is set again after every posted comment, so the caller gets
							// the latest count.
							intent.putExtra("EXTRA_IMCISSUEUTILS", mImcIssue);
							intent.putExtra("EXTRA_ISSUE_ID", mImcIssue.getIssueId());
							ActivityIssueCommentsList.this.setResult(
									2570, intent);
							
							// The field is cleared only on success, so a failed post keeps the
							// text for another try.
							txtAddComment.setText("");
							logCustomEventInAnswers();
						}
					}
				});
	}

	/**
	 * Logs a custom analytics event naming the action and the screen; attribute keys are sent
	 * exactly as written.
	 */
	private void logCustomEventInAnswers() {

		Answers.getInstance().logCustom(
				new CustomEvent("Action on Issue")
						.putCustomAttribute("Key Action",
								"Comment to Issue").putCustomAttribute(
										"Key Sreen Name", "Comment List"));
	}	 
	
	/**
	 * Posting to the list view defers the selection until queued layout work has run; the index is
	 * the last comment, e.g. 9 for 10 comments.
	 */
	private void scrollListToBottom() {
		mListView.post(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(adapterComments.getCount() - 1);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		initActionOnComment = this;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		// Keeps the soft keyboard hidden when the screen opens; addComment calls this again after
		// each post.
		hideKeyboard();
		// The issue must be read before fetchComments uses its id, and init and initVariables must
		// run before any response handler touches the views, list or date format.
		extractBundle();
		init();
		initVariables();
		initializeActionBar();


		fetchComments();
	}
	
	private void hideKeyboard(){
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	/**
	 * Does nothing while listComment is null. Otherwise it wraps the list in a new adapter,
	 * replacing any previous one, and scrolls to the newest comment.
	 */
	private void setList() {
		// ----------comments---------//
		if (listComment != null) {
			adapterComments = new AdapterComments(
					ActivityIssueCommentsList.this, listComment, initActionOnComment);
			mListView.setAdapter(adapterComments);
			scrollListToBottom();
		}
	}

	/**
	 * Opens ActivityEnlargeImage with the comment's image name under "EXTRA_IMAGE_NAME" inside a
	 * "bundle" extra; the intent type is set to the EXTRA_MODEL_COMMENT string.
	 */
	@Override
	public void actionOnComment(int position, ModelComment item) {
		Intent intentEnlargeImage = new Intent();
		intentEnlargeImage.setClass(ActivityIssueCommentsList.this,
				ActivityEnlargeImage.class);
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_IMAGE_NAME",
				item.getCommentImageName());
		intentEnlargeImage.setType(EXTRA_MODEL_COMMENT);
		intentEnlargeImage.putExtra("bundle", bundle);
		startActivity(intentEnlargeImage);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button finishes the screen through onBackPressed.
			onBackPressed();
			value = false;
			break;
		default:
			value = super.onOptionsItemSelected(item);
			break;
		}
		return value;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Parses the comments JSON on a background thread and hands the list to the activity on the
	 * main thread.
	 */
	private class AsyncParse extends AsyncTask<JsonElement, Void, List<ModelComment>> {

		@Override
		protected void onPostExecute(List<ModelComment> listComment) {
			// Replaces the shared list with the parsed one, sorts it oldest first, then sets the
			// footer and the adapter; the progress started by fetchComments ends here.
			super.onPostExecute(listComment);
			hideProgress();
			ActivityIssueCommentsList.this.listComment = listComment;
			Collections.sort(listComment, commentDateComparator);
			checkEmptyView(listComment);
			setList();
		}

		@Override
		protected List<ModelComment> doInBackground(JsonElement... params) {
			List<ModelComment> listComment = null;
			// A null element yields an empty list, so onPostExecute shows the footer instead of
			// sorting null. Otherwise the element must be a JSON array, or getAsJsonArray throws.
			if (params[0] == null) {
				listComment = new ArrayList<ModelComment>();
				return listComment;
			} else {
				ParserAllComments parser = new ParserAllComments(params[0]
						.getAsJsonArray());
				listComment = parser.parse();
				return listComment;
			}
		}
	}
	
	private void addHeader() {
		mListView.addHeaderView(getHeaderView());
	}

	/**
	 * Shows the footer for a null or empty list and removes it otherwise.
	 */
	private void checkEmptyView(List<ModelComment> comments) {
		if (comments != null && comments.size() > 0) {
			removeEmptyViewFooter();
		} else {
			addEmptyViewFooter();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always finishes; any result was already set by addComment after a successful post.
		finish();
	}
}

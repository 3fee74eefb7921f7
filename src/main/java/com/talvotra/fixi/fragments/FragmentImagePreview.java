/*
 * Shows an issue's images in a full-screen pager, opened at a chosen index. newInstance packs the
 * start index, the issue and the image list into the arguments. onCreate turns each
 * ModelIssueImage into a PhotoInfo whose path joins a base URL with the image name. onViewCreated
 * fills the header from the issue, attaches ImagePreviewAdapter and moves to the start index.
 * Scrolling updates an "n/total" indicator, and the back icon hands off to the activity's back
 * handling.
 */
package com.talvotra.fixi.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.adapters.ImagePreviewAdapter;
import com.talvotra.fixi.galleryfixi.model.PhotoInfo;
import com.talvotra.fixi.galleryfixi.widget.GFViewPager;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.models.ModelIssueImage;

import java.util.ArrayList;
import java.util.List;

public class FragmentImagePreview extends BaseFragment implements ViewPager.OnPageChangeListener {

    public static final String TAG = FragmentImagePreview.class.getSimpleName();

    private static final String PHOTO_LIST = "photo_list";

    private static final String SLIDER_POSITION = "sliderPosition";

    private ArrayList<PhotoInfo> mPhotoList;

    private GFViewPager mVpPager;

    private ImagePreviewAdapter mPhotoPreviewAdapter;

    private TextView mTvIndicator;

    private ImageView mIvBack;

    private TextView mTvIssueTitle;
    private int sliderPosition = 0;

    private ModelFixiIssue modelFixiIssue;

    /**
     * The cast needs photoList to be an ArrayList; any other List type throws ClassCastException.
     */
    public static FragmentImagePreview newInstance(int sliderPosition, List<ModelIssueImage> photoList, ModelFixiIssue modelFixiIssue) {
        Bundle argument = new Bundle();
        argument.putInt(SLIDER_POSITION, sliderPosition);
        // This key is a literal that onCreate must repeat exactly to read the issue back.
        argument.putParcelable("EXTRA_IMCISSUEUTILS", modelFixiIssue);
        argument.putParcelableArrayList(PHOTO_LIST, (ArrayList<ModelIssueImage>) photoList);
        FragmentImagePreview fragment = new FragmentImagePreview();
        fragment.setArguments(argument);


        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        ArrayList<ModelIssueImage> listIssueImage = new ArrayList<>();
        // This replaces the empty list made just above; getArguments is non-null only when the
        // fragment was built through newInstance.
        listIssueImage = bundle.getParcelableArrayList(PHOTO_LIST);
        sliderPosition = bundle.getInt(SLIDER_POSITION);

        modelFixiIssue= new ModelFixiIssue();
        // May be null if the arguments hold no issue; onViewCreated checks for that before writing
        // the header.
        modelFixiIssue = bundle.getParcelable("EXTRA_IMCISSUEUTILS");
        mPhotoList = new ArrayList<>();
        for (ModelIssueImage modelIssueImage : listIssueImage) {
            PhotoInfo photoInfo = new PhotoInfo();


            // Type "solvedimage" with name "x.jpg" gives SOLVED_ISSUE_IMAGE_URL + "x.jpg"; a null
            // or other type uses ISSUE_IMAGE_URL.
            if(modelIssueImage.getImageType()!=null && modelIssueImage.getImageType().equals("solvedimage")){
                photoInfo.setPhotoPath(Commons.UrlClass.SOLVED_ISSUE_IMAGE_URL + modelIssueImage.getImageName());
            } else {
                photoInfo.setPhotoPath(Commons.UrlClass.ISSUE_IMAGE_URL + modelIssueImage.getImageName());
            }



            photoInfo.setPhotoId(modelIssueImage.getImageId());
            mPhotoList.add(photoInfo);

        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIvBack = (ImageView) view.findViewById(R.id.iv_back);
        mTvIndicator = (TextView) view.findViewById(R.id.tv_indicator);
        mVpPager = (GFViewPager) view.findViewById(R.id.vp_pager);
        mTvIssueTitle = (TextView) view.findViewById(R.id.lblIssueTitle);
        // TextUtils.isEmpty treats null and "" alike, so an issue with no description shows "id,
        // title"; otherwise it shows "id, description".
        if(modelFixiIssue!=null){
          if(TextUtils.isEmpty(modelFixiIssue.getDescription())){
              mTvIssueTitle.setText(modelFixiIssue.getIssueId()+", ");
              mTvIssueTitle.append(modelFixiIssue.getTitle());
          }else{
              mTvIssueTitle.setText(modelFixiIssue.getIssueId()+", ");
              mTvIssueTitle.append(modelFixiIssue.getDescription());
          }
        }
        mVpPager.setBackgroundColor(getResources().getColor(R.color.black_translucent));
        mVpPager.addOnPageChangeListener(this);
        mIvBack.setOnClickListener(mBackListener);
        mPhotoPreviewAdapter = new ImagePreviewAdapter(getActivity(), mPhotoList);
        mVpPager.setAdapter(mPhotoPreviewAdapter);
        // The adapter is set first so the start index has pages to land on; ViewPager clamps an
        // index outside the page range.
        mVpPager.setCurrentItem(sliderPosition);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Shows the leftmost visible page as 1-based; position 0 of 3 photos reads "1/3".
        mTvIndicator.setText((position + 1) + "/" + mPhotoList.size());
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private View.OnClickListener mBackListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Back from this screen goes through the activity, the same as the system back key.
            getParentActivity().onBackPressed();
        }
    };
}

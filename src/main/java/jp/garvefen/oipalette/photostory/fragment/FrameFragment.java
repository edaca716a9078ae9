/*
 * Shows a row of frame thumbnails for one photo-story layout mode and reports the clicked
 * thumbnail's index to the hosting PhotoStoryActivity through selectFrame. newInstance stores the
 * mode as an argument; onCreate reads it, and onCreateView binds the container. onActivityCreated
 * calls loadCategory, which fills the index-aligned drawable and name arrays and inflates one
 * thumbnail per drawable. The initial selection of the first thumbnail is not reported to the
 * activity; only clicks are. A locale receiver registered in onAttach and removed in onDestroy
 * reloads only the label texts.
 */
package jp.garvefen.oipalette.photostory.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;
import jp.garvefen.oipalette.photostory.activity.PhotoStoryActivity;
import jp.garvefen.oipalette.photostory.view.PhotoStoryLayout;

/**
 * This fragment allows you to choose a frame from the list.
 */
public class FrameFragment extends Fragment implements View.OnClickListener {

    private String[] frameNames;

    /**
     * Holds one thumbnail per index, added in index order, so child i belongs to index i.
     */
    private LinearLayout thumbnailParent;

    /**
     * Drawable per thumbnail; its length is the number of thumbnails loadCategory adds.
     */
    private int[] thumbnailResIds;

    /**
     * Layout mode from the arguments; null leaves the row empty.
     */
    private PhotoStoryLayout.LayoutMode category;

    /**
     * Index whose focus frame is visible; reset to 0 by loadCategory.
     */
    private int selectedIndex=0;



    /**
     * Host activity, set in onActivityCreated; receives the selectFrame calls.
     */
    private PhotoStoryActivity activity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if(bundle != null) {

            // load category from incoming bundle
            category = (PhotoStoryLayout.LayoutMode) bundle.getSerializable("selectedCategory");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the art filter layout, which must contain the thumbnail_parent LinearLayout bound
        // next.
        View view = inflater.inflate(R.layout.fragment_photo_story_art_filter, container, false);

        bindThumbnailParent(view);

        return view;
    }



    /**
     * Reloads the label texts on a locale change without rebuilding the thumbnails.
     */
    BroadcastReceiver localeReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){
                refreshFrameNames();
            }
        }
    };


    /**
     * Reloads names for the current category and writes name i into child i's label. It returns
     * early for categories without a names array, before the container is bound, and while there
     * are fewer children than names.
     */
    private void refreshFrameNames(){
        if(category == PhotoStoryLayout.LayoutMode.STANDARD){
            frameNames = getResources().getStringArray(R.array.photo_story_standard_frame_names);
        }else if(category == PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT){
            frameNames = getResources().getStringArray(R.array.photo_story_zoominout_frame_names);
        }else{
            return;
        }

        if(thumbnailParent==null){
            return;
        }
        if(thumbnailParent.getChildCount() < frameNames.length){
            return;
        }
        for(int index=0; index<thumbnailParent.getChildCount(); index ++){
            View oneThumbnail = thumbnailParent.getChildAt(index);
            TextView tvFrameName = (TextView) oneThumbnail.findViewById(R.id.filter_name);
            tvFrameName.setText(frameNames[index]);
        }
    }



    /**
     * Inflates one thumbnail and derives every size from the frame drawable's pixel height. On a
     * tablet with a 200 px frame: font 20 px, side margins 15 px, cell 200 by 265 px, label 65 px
     * tall, image 150 px square, focus frame 200 px square.
     */
    private void addThumbnail(int index){
        if(thumbnailParent.getChildCount()>thumbnailResIds.length){
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the drawable's size, scaled for density, without allocating a bitmap.
        options.inJustDecodeBounds = true;
        if(ImageUtils.isLargeScreen(getActivity())) {
            BitmapFactory.decodeResource(getResources(), R.drawable.co_21_thumbnail_frame_tablet, options);
        }else{
            BitmapFactory.decodeResource(getResources(), R.drawable.co_21_thumbnail_frame, options);
        }
        float parentHeight = options.outHeight;



        // inflate thumbnail
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // With no root the view has no layout params until addView supplies them.
        RelativeLayout oneThumbnail = (RelativeLayout) inflater.inflate(R.layout.fragment_photo_story_thumbnail_one, null);
        FrameLayout focusFrame = (FrameLayout) oneThumbnail.findViewById(R.id.focus_frame);
        ImageView thumbnail = (ImageView) oneThumbnail.findViewById(R.id.thumbnail);
        thumbnail.setImageResource(thumbnailResIds[index]);
        TextView tvFrameName = (TextView) oneThumbnail.findViewById(R.id.filter_name);
        tvFrameName.setText(frameNames[index]);

        //Set font size ,focus background
        float fontSize;
        // Font is a tenth of the frame height on tablets and 1/9.5 on phones.
        if(ImageUtils.isLargeScreen(getActivity())) {
            fontSize = parentHeight/10;
            focusFrame.setBackgroundResource(R.drawable.co_21_thumbnail_frame_tablet);
        }else{
            fontSize = parentHeight/9.5f;
            focusFrame.setBackgroundResource(R.drawable.co_21_thumbnail_frame);
        }
        tvFrameName.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);

        // add thumbnail to parent
        oneThumbnail.setOnClickListener(this);
        // The tagged index is what onClick reads and passes to selectFrame.
        oneThumbnail.setTag(R.string.ID_ART_THUMB_NORMAL, Integer.valueOf(index));
        // Must precede getLayoutParams: addView gives the view LinearLayout.LayoutParams, which
        // the cast below needs.
        thumbnailParent.addView(oneThumbnail);


        // 0.075 of the frame height; 200 px gives 15 px.
        int sideMargin = (int)(parentHeight*0.2-0.125f*parentHeight);
        //adjust LinearLayout.LayoutParams
        LinearLayout.LayoutParams parentParam =(LinearLayout.LayoutParams) oneThumbnail.getLayoutParams();
        parentParam.setMargins(sideMargin, 0, sideMargin, 0);
        parentParam.width = (int)parentHeight;
        // Frame plus two text lines plus an eighth of the frame: 200 + 40 + 25 = 265 px on a
        // tablet.
        parentParam.height = (int)(parentHeight + 2*fontSize + 0.125f*parentHeight);
        oneThumbnail.setLayoutParams(parentParam);

        //adjust name'y coordinate
        RelativeLayout.LayoutParams textLayoutParam =(RelativeLayout.LayoutParams) tvFrameName.getLayoutParams();
        textLayoutParam.height = (int)(2*fontSize + 0.125f*parentHeight);
        tvFrameName.setLayoutParams(textLayoutParam);

        //adjust image size
        FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
        // One eighth inset on each side: 200 px gives 150 px, centred inside the frame.
        layoutParam.width = layoutParam.height = (int)(parentHeight- 2*0.125f*parentHeight);
        layoutParam.gravity = Gravity.CENTER;
        thumbnail.setLayoutParams(layoutParam);


        //adjust focus frame
        FrameLayout.LayoutParams frameParam =(FrameLayout.LayoutParams)focusFrame.getLayoutParams();
        frameParam.width=(int)parentHeight;
        frameParam.height=(int)parentHeight;
        focusFrame.setLayoutParams(frameParam);

        // INVISIBLE keeps the frame's space, so selected and unselected cells match in size.
        if(index == selectedIndex){
            focusFrame.setVisibility(View.VISIBLE);
        }else {
            focusFrame.setVisibility(View.INVISIBLE);
        }
    }




    /**
     * Runs before onCreate; a locale change then finds category null and changes nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter intentFilter =new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Paired with the unregisterReceiver call in onDestroy. Each registration needs exactly one
        // unregister.
        context.registerReceiver(localeReceiver, intentFilter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(localeReceiver);

    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Throws ClassCastException unless the host is a PhotoStoryActivity.
        activity = (PhotoStoryActivity) getActivity();

        // onCreateView has already run, so thumbnailParent is bound.
        loadCategory();
    }

    /**
     * Picks drawables and names for the category and then adds the thumbnails; unlike the art
     * filter list it reports nothing to the activity here.
     */
    private void loadCategory(){
        // needs layoutmode to be passed before loading the filter category
        if(category == null) return;

        selectedIndex =0;

        if(category == PhotoStoryLayout.LayoutMode.STANDARD){
            // Four frames, with tablet drawables on large screens.
            thumbnailResIds = new int[4];
			if(ImageUtils.isLargeScreen(getActivity())) {
				thumbnailResIds[0] =R.drawable.ps_22_black_frame_tablet;
				thumbnailResIds[1] =R.drawable.ps_23_white_frame_tablet;
				thumbnailResIds[2] =R.drawable.ps_24_pinhole_tablet;
				thumbnailResIds[3] =R.drawable.ps_25_whiteedge_tablet;
			}else{
				thumbnailResIds[0] =R.drawable.ps_22_black_frame_phone;
				thumbnailResIds[1] =R.drawable.ps_23_white_frame_phone;
				thumbnailResIds[2] =R.drawable.ps_24_pinhole_phone;
				thumbnailResIds[3] =R.drawable.ps_25_whiteedge_phone;
			}

            frameNames = getResources().getStringArray(R.array.photo_story_standard_frame_names);
        }else if(category == PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT){
            // Only the black and white frames, the same drawables as the first two standard
            // entries.
            thumbnailResIds = new int[2];
            if(ImageUtils.isLargeScreen(getActivity())) {
                thumbnailResIds[0] = R.drawable.ps_22_black_frame_tablet;
                thumbnailResIds[1] =R.drawable.ps_23_white_frame_tablet;
			}else{
				thumbnailResIds[0] = R.drawable.ps_22_black_frame_phone;
				thumbnailResIds[1] =R.drawable.ps_23_white_frame_phone;
			}
            frameNames = getResources().getStringArray(R.array.photo_story_zoominout_frame_names);
        }else{
            // Other categories get empty arrays and therefore no thumbnails.
            thumbnailResIds = new int[0];
            frameNames = new String[0];
        }

        addAllThumbnails();
    }

    private void addAllThumbnails(){
        // In-order indices keep child positions equal to the tagged indices.
        for(int index=0; index<thumbnailResIds.length; index ++){
            addThumbnail(index);
        }
    }



    private void bindThumbnailParent(View view){
        this.thumbnailParent = (LinearLayout)view.findViewById(R.id.thumbnail_parent);
    }


    /**
     * Create a new instance of {@link FrameFragment}
     * @return new instance of {@link FrameFragment}
     */
    public static FrameFragment newInstance(PhotoStoryLayout.LayoutMode category) {
        // A Bundle lets the framework restore the argument when it recreates the fragment.
        FrameFragment fragment = new FrameFragment();

        Bundle bundle = new Bundle();
        // This key must match the one read back in onCreate.
        bundle.putSerializable("selectedCategory", category);
        fragment.setArguments(bundle);

        return fragment;
    }



    @Override
    public void onClick(View view) {
        int viewIndex = ((Integer) view.getTag(R.string.ID_ART_THUMB_NORMAL)).intValue();
        // Clicking the focused thumbnail does nothing.
        if(viewIndex!=selectedIndex){
            selectThumbnail(viewIndex);
            // Passes the thumbnail index itself; frames have no code array.
            activity.selectFrame(viewIndex);
        }
    }

    /**
     * Hides the previous focus frame, shows the clicked one and records its index, relying on
     * child position equalling index.
     */
    private void selectThumbnail(int viewIndex){

        View oldSelectedThumb =thumbnailParent.getChildAt(selectedIndex);
        FrameLayout focusFrame = (FrameLayout)oldSelectedThumb.findViewById(R.id.focus_frame);
        focusFrame.setVisibility(View.INVISIBLE);

        View newSelectedThumb =thumbnailParent.getChildAt(viewIndex);
        focusFrame = (FrameLayout)newSelectedThumb.findViewById(R.id.focus_frame);
        focusFrame.setVisibility(View.VISIBLE);

        selectedIndex=viewIndex;
    }



}

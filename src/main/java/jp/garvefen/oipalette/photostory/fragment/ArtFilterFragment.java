/*
 * Shows a row of art-filter thumbnails for one photo-story layout mode and reports the chosen
 * filter code to the hosting PhotoStoryActivity. newInstance stores the mode and layout angle as
 * arguments, and onCreate reads them back. onCreateView binds the thumbnail container.
 * onActivityCreated then calls loadCategory, which fills three index-aligned arrays (drawables,
 * names, codes), reports the first code and inflates one thumbnail per drawable. A click moves the
 * visible focus frame and reports the clicked index's code. A locale receiver, registered in
 * onAttach and removed in onDestroy, rewrites only the label texts.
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
import jp.garvefen.oipalette.jorudan.baseAct.ImageConstants;
import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;
import jp.garvefen.oipalette.photostory.activity.PhotoStoryActivity;
import jp.garvefen.oipalette.photostory.view.PhotoStoryLayout;

/**
 * This fragment displays the art filter selection list.
 */
public class ArtFilterFragment extends Fragment implements View.OnClickListener {

    /**
     * Display names, indexed in step with thumbnailResIds and filterCodes. They are reloaded
     * when the locale changes.
     */
    private String[] filterNames;

    /**
     * Holds one inflated thumbnail per index, added in index order, so child i is the thumbnail
     * for index i; selectThumbnail and refreshFilterNames rely on this.
     */
    private LinearLayout thumbnailParent;

    /**
     * Drawable per thumbnail; its length decides how many thumbnails loadCategory adds.
     */
    private int[] thumbnailResIds;

    /**
     * Code passed to selectArtFilter, looked up by the selected thumbnail's index.
     */
    private int[] filterCodes;
    /**
     * Layout mode from the arguments; null makes loadCategory return without building anything.
     */
    private PhotoStoryLayout.LayoutMode category;

    /**
     * Index whose focus frame is visible; loadCategory resets it to 0.
     */
    private int selectedIndex=0;

    /**
     * Read only by loadCategory, to pick the code set for ZOOM_IN_OUT.
     */
    private int layoutAngle=0;

    /**
     * Set in onActivityCreated; the null checks before selectArtFilter skip reporting until then.
     */
    private PhotoStoryActivity activity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if(bundle != null) {

            // load category from incoming bundle
            category = (PhotoStoryLayout.LayoutMode) bundle.getSerializable("selectedCategory");
            // A missing key yields 0, which keeps the focus code set in loadCategory.
            layoutAngle = bundle.getInt("layoutAngle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_story_art_filter, container, false);

        // Binding here matters because onActivityCreated, which adds the thumbnails into this
        // container, runs after onCreateView.
        bindThumbnailParent(view);

        return view;
    }



    /**
     * On a locale change the thumbnails are not rebuilt; only their label texts are reloaded in
     * the new language.
     */
    BroadcastReceiver localeReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){
                refreshFilterNames();
            }
        }
    };


    /**
     * Reloads names for the current category and writes name i into child i's filter_name label.
     * It returns early for categories without a names array, before the container is bound, and
     * while there are fewer children than names, such as before loadCategory has added them.
     */
    private void refreshFilterNames(){
        if(category == PhotoStoryLayout.LayoutMode.STANDARD){
            filterNames = getResources().getStringArray(R.array.photo_story_standard_artfilter_name);
        }else if(category == PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT){
            filterNames = getResources().getStringArray(R.array.photo_story_zoominout_artfilter_name);
        }else{
            return;
        }

        if(thumbnailParent==null){
            return;
        }
        if(thumbnailParent.getChildCount() < filterNames.length){
            return;
        }
        for(int index=0; index<thumbnailParent.getChildCount(); index ++){
            View oneThumbnail = thumbnailParent.getChildAt(index);
            TextView tvFilterName = (TextView) oneThumbnail.findViewById(R.id.filter_name);
            tvFilterName.setText(filterNames[index]);
        }
    }



    /**
     * Inflates the thumbnail for one index and sizes every part from the pixel height of the
     * thumbnail frame drawable. On a phone with a 200 px frame: font 200/9.5 ≈ 21.05 px, side
     * margins 15 px, cell 200 px wide and 267 px tall, label 67 px tall, image 150 px square,
     * focus frame 200 px square.
     */
    private void addThumbnail(int index){
        if(thumbnailParent.getChildCount()>thumbnailResIds.length){
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the size is read; no bitmap is allocated, and outHeight is the height after the
        // resource's density scaling.
        options.inJustDecodeBounds = true;
        if(ImageUtils.isLargeScreen(getActivity())) {
            BitmapFactory.decodeResource(getResources(), R.drawable.co_21_thumbnail_frame_tablet, options);
        }else{
            BitmapFactory.decodeResource(getResources(), R.drawable.co_21_thumbnail_frame, options);
        }
        float parentHeight = options.outHeight;



        // inflate thumbnail
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no root, the view has no layout params until addView below supplies them.
        RelativeLayout oneThumbnail = (RelativeLayout) inflater.inflate(R.layout.fragment_photo_story_thumbnail_one, null);
        FrameLayout focusFrame = (FrameLayout) oneThumbnail.findViewById(R.id.focus_frame);
        ImageView thumbnail = (ImageView) oneThumbnail.findViewById(R.id.thumbnail);
        thumbnail.setImageResource(thumbnailResIds[index]);
        TextView tvFilterName = (TextView) oneThumbnail.findViewById(R.id.filter_name);
        tvFilterName.setText(filterNames[index]);

        //Set font size ,focus background
        float fontSize;
        // Tablets use a slightly larger divisor: a 200 px frame gives a 20 px font instead of
        // about 21.05 px.
        if(ImageUtils.isLargeScreen(getActivity())) {
            fontSize = parentHeight/10;
            focusFrame.setBackgroundResource(R.drawable.co_21_thumbnail_frame_tablet);
        }else{
            fontSize = parentHeight/9.5f;
            focusFrame.setBackgroundResource(R.drawable.co_21_thumbnail_frame);
        }
        // Pixel units, since the size derives from a decoded pixel height.
        tvFilterName.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);

        // add thumbnail to parent
        oneThumbnail.setOnClickListener(this);
        // onClick reads this tag back to learn the index; the key is a resource id, as
        // View.setTag(int, Object) requires.
        oneThumbnail.setTag(R.string.ID_ART_THUMB_NORMAL, Integer.valueOf(index));
        // Added before its params are read: addView gives the parentless view
        // LinearLayout.LayoutParams, which the cast below depends on.
        thumbnailParent.addView(oneThumbnail);


        // 0.2 minus 0.125 of the frame height, that is 0.075; 200 px gives 15 px on each side.
        int sideMargin = (int)(parentHeight*0.2-0.125f*parentHeight);
        //adjust LinearLayout.LayoutParams
        LinearLayout.LayoutParams parentParam =(LinearLayout.LayoutParams) oneThumbnail.getLayoutParams();
        parentParam.setMargins(sideMargin, 0, sideMargin, 0);
        parentParam.width = (int)parentHeight;
        // The cell holds the frame plus two text lines and one eighth of the frame: 200 + 42.1 +
        // 25 truncates to 267 px.
        parentParam.height = (int)(parentHeight + 2*fontSize + 0.125f*parentHeight);
        oneThumbnail.setLayoutParams(parentParam);

        //adjust name'y coordinate
        RelativeLayout.LayoutParams textLayoutParam =(RelativeLayout.LayoutParams) tvFilterName.getLayoutParams();
        // The label gets that same band, 42.1 + 25 truncating to 67 px for a 200 px frame.
        textLayoutParam.height = (int)(2*fontSize + 0.125f*parentHeight);
        tvFilterName.setLayoutParams(textLayoutParam);

        //adjust image size
        FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) thumbnail.getLayoutParams();
        // Inset by one eighth of the frame on each side and centred, so 200 px gives a 150 px
        // image.
        layoutParam.width = layoutParam.height = (int)(parentHeight- 2*0.125f*parentHeight);
        layoutParam.gravity = Gravity.CENTER;
        thumbnail.setLayoutParams(layoutParam);


        //adjust focus frame
        FrameLayout.LayoutParams frameParam =(FrameLayout.LayoutParams)focusFrame.getLayoutParams();
        // The focus frame takes the full frame size so it surrounds the inset image.
        frameParam.width=(int)parentHeight;
        frameParam.height=(int)parentHeight;
        focusFrame.setLayoutParams(frameParam);

        // INVISIBLE rather than GONE keeps the frame's space, so cells keep the same size whether
        // selected or not.
        if(index == selectedIndex){
            focusFrame.setVisibility(View.VISIBLE);
        }else {
            focusFrame.setVisibility(View.INVISIBLE);
        }
    }




    /**
     * Runs before onCreate, so the receiver can fire while category is still null;
     * refreshFilterNames then changes nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter intentFilter =new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Paired with the unregisterReceiver call in onDestroy. Each registration needs exactly one
        // matching unregister.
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

        // The cast throws ClassCastException if the host is not a PhotoStoryActivity.
        activity = (PhotoStoryActivity) getActivity();

        // Runs after onCreateView, so thumbnailParent is already bound when thumbnails are added.
        loadCategory();
    }

    /**
     * Fills drawables, names and codes for the category, reports the first code to the activity
     * and adds the thumbnails.
     */
    private void loadCategory(){
        // needs layoutmode to be passed before loading the filter category
        if(category == null) return;

        // Starting at 0 makes the first thumbnail focused and its code the one reported below.
        selectedIndex =0;

        if(category == PhotoStoryLayout.LayoutMode.STANDARD){
            filterCodes = ImageConstants.flashCodes;
            filterNames = getResources().getStringArray(R.array.photo_story_standard_artfilter_name);
            // Four thumbnails; large screens get the tablet drawables, others the phone ones.
            thumbnailResIds = new int[4];
			if(ImageUtils.isLargeScreen(getActivity())) {
				thumbnailResIds[0] =R.drawable.ps_13_pale_lightcolor_tablet;
				thumbnailResIds[1] =R.drawable.ps_14_popart_tablet;
				thumbnailResIds[2] =R.drawable.ps_15_grainyfilm_tablet;
				thumbnailResIds[3] =R.drawable.ps_16_none_tablet;
			}else{
				thumbnailResIds[0] =R.drawable.ps_13_pale_lightcolor_phone;
				thumbnailResIds[1] =R.drawable.ps_14_popart_phone;
				thumbnailResIds[2] =R.drawable.ps_15_grainyfilm_phone;
				thumbnailResIds[3] =R.drawable.ps_16_none_phone;
			}
            if (activity != null){
                // Reported at load so the activity's filter matches the focused first thumbnail
                // before any click.
                activity.selectArtFilter(filterCodes[selectedIndex]);
            }
        }else if(category == PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT){
            filterCodes = ImageConstants.focusCodes;
            // The angle modulo 180 is 90 for 90 and 270, which switch to the shutter codes; 0 and
            // 180 keep the focus codes, and so does -90, since Java's % keeps the sign and gives
            // -90.
            if(layoutAngle%180 == 90) filterCodes = ImageConstants.shutterCodes;
            filterNames = getResources().getStringArray(R.array.photo_story_zoominout_artfilter_name);
            thumbnailResIds = new int[2];
            if(ImageUtils.isLargeScreen(getActivity())) {
                thumbnailResIds[0] = R.drawable.ps_17_pinhole_tablet;
                thumbnailResIds[1] =R.drawable.ps_18_diorama_tablet;
			}else{
				thumbnailResIds[0] = R.drawable.ps_17_pinhole_phone;
				thumbnailResIds[1] =R.drawable.ps_18_diorama_phone;
			}
            if (activity != null){
                activity.selectArtFilter(filterCodes[selectedIndex]);
            }
        }else{
            // Any other category gets empty arrays, so no thumbnail is added and no code is
            // reported.
            filterCodes = new int[0];
            filterNames = new String[0];
            thumbnailResIds = new int[0];

        }

        addAllThumbnails();
    }

    private void addAllThumbnails(){
        // Indices run in order, so each child's position equals the index stored in its tag.
        for(int index=0; index<thumbnailResIds.length; index ++){
            addThumbnail(index);
        }
    }



    private void bindThumbnailParent(View view){
        this.thumbnailParent = (LinearLayout)view.findViewById(R.id.thumbnail_parent);
    }


    /**
     * Create a new instance of {@link ArtFilterFragment}
     * @return new instance of {@link ArtFilterFragment}
     */
    public static ArtFilterFragment newInstance(PhotoStoryLayout.LayoutMode category,int layoutAngle) {
        // Arguments go in a Bundle so the framework can hand them back when it recreates the
        // fragment.
        ArtFilterFragment fragment = new ArtFilterFragment();

        Bundle bundle = new Bundle();
        // These keys must match the ones read back in onCreate.
        bundle.putSerializable("selectedCategory", category);
        bundle.putSerializable("layoutAngle", layoutAngle);
        fragment.setArguments(bundle);

        return fragment;
    }



    @Override
    public void onClick(View view) {
        int viewIndex = ((Integer) view.getTag(R.string.ID_ART_THUMB_NORMAL)).intValue();
        // A click on the already focused thumbnail changes nothing and reports nothing.
        if(viewIndex!=selectedIndex){
            selectThumbnail(viewIndex);
            if (activity != null){
                activity.selectArtFilter(filterCodes[selectedIndex]);
            }
        }
    }

    /**
     * Hides the previous selection's focus frame, shows the new one and records the index; child
     * positions must equal indices, as addAllThumbnails ensures.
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

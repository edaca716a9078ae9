/*
 * Stand-in for the PickPhotoView library, which can't be had here. The builder collects the
 * settings the app passes and start() opens PickPhotoActivity, a plain list of the JPEG files in
 * the shared DCIM and Pictures folders, for result with request code 21793. The result carries
 * "intent_img_list_select", an ArrayList<String> of the chosen file paths.
 */
package com.werb.pickphotoview;

import android.app.Activity;
import android.content.Intent;

public class PickPhotoView {

    public static final int PICK_PHOTO_DATA = 21793;

    public static class Builder {

        private final Activity activity;
        private final Intent intent;

        public Builder(Activity activity) {
            this.activity = activity;
            this.intent = new Intent(activity, PickPhotoActivity.class);
        }

        /** Number of photos to pick before the picker returns. */
        public Builder setPickPhotoSize(int size) {
            intent.putExtra(PickPhotoActivity.EXTRA_SIZE, size);
            return this;
        }

        /** The list has no camera entry; accepted for the caller's sake. */
        public Builder setShowCamera(boolean showCamera) {
            return this;
        }

        /** The list has one column; accepted for the caller's sake. */
        public Builder setSpanCount(int spanCount) {
            return this;
        }

        public Builder setLightStatusBar(boolean light) {
            intent.putExtra(PickPhotoActivity.EXTRA_LIGHT_STATUS_BAR, light);
            return this;
        }

        public Builder setStatusBarColor(String color) {
            intent.putExtra(PickPhotoActivity.EXTRA_STATUS_BAR_COLOR, color);
            return this;
        }

        public Builder setToolbarColor(String color) {
            intent.putExtra(PickPhotoActivity.EXTRA_TOOLBAR_COLOR, color);
            return this;
        }

        public Builder setToolbarIconColor(String color) {
            intent.putExtra(PickPhotoActivity.EXTRA_TOOLBAR_ICON_COLOR, color);
            return this;
        }

        /** Background of the rows picked so far. */
        public Builder setSelectIconColor(String color) {
            intent.putExtra(PickPhotoActivity.EXTRA_SELECT_COLOR, color);
            return this;
        }

        /** A tap on a row picks it; that is the only way to pick here, so this is accepted only. */
        public Builder setClickSelectable(boolean clickSelectable) {
            return this;
        }

        public void start() {
            activity.startActivityForResult(intent, PICK_PHOTO_DATA);
        }
    }
}

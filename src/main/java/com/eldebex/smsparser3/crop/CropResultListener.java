/*
 * Receives the saved crop path from ImageTask on the main thread, hides the progress shown when
 * cropping began, and passes the path to the fragment's listener, which onAction checked was set.
 */
package com.eldebex.smsparser3.crop;

final class CropResultListener implements CropFragment.ImageCallback{
    private final CropFragment outerListener;
    CropResultListener(CropFragment f){
        outerListener=f;
    }
    @Override
    public final void onImageReady(String file){
        outerListener.hideProgress();
        outerListener.listener.onImageSelected(file);
    }
}

/*
 * Lets the user pick an image, rotate it and crop it, with optional fixed aspect ratio and minimum
 * size taken from the arguments. The open button launches a gallery chooser, and onActivityResult
 * loads the chosen image into the crop view. Done starts an async crop, and its bitmap goes to
 * ImageTask, which scales it toward screen size off the main thread and saves it.
 * CropResultListener then hands the file path to Listener.onImageSelected. Home ends the screen
 * through Listener.onDone without cropping.
 */
package com.eldebex.smsparser3.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.fragments.BaseFragment;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.util.BitmapCache;
import com.eldebex.smsparser3.util.FileStorage;
import com.eldebex.smsparser3.views.MenuButtonView;
import com.eldebex.smsparser3.views.BottomToolbar.State;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CropFragment extends BaseFragment {
    /**
     * Must be set before done is pressed, since the crop result is delivered to it.
     */
    public Listener listener;
    private CropImageView cropView;
    /**
     * Zero or negative values in these four fields turn off the matching constraint in
     * onCreateView.
     */
    private int aspectX;
    private int aspectY;
    private int minWidth;
    private int minHeight;
    /**
     * All four values go into the arguments so that onCreate can restore them after recreation.
     */
    public static CropFragment newInstance(int aspectX,int aspectY,int minW,int minH){
        CropFragment f=new CropFragment();
        Bundle args=new Bundle();
        args.putInt("com.eldebex.smsparser3.extra.ASPECT_X",aspectX);
        args.putInt("com.eldebex.smsparser3.extra.ASPECT_Y",aspectY);
        args.putInt("com.eldebex.smsparser3.extra.MIN_WIDTH",minW);
        args.putInt("com.eldebex.smsparser3.extra.MIN_HEIGHT",minH);
        f.setArguments(args);
        return f;
    }
    @Override
    public final String getScreenTitle(){
        return getActivity().getResources().getString(R.string.title_crop);
    }

    @Override
    public final void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // 200 is the request code the open-image chooser uses.
        if(requestCode==200&&resultCode==Activity.RESULT_OK){
            try{
                Context context=getActivity();
                Uri imageUri=null;
                // without returned data, or for a capture action, the image is in the cache file
                boolean fromCamera=true;
                if(data!=null&&data.getData()!=null){
                    String action=data.getAction();
                    fromCamera=action!=null&&action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
                if(fromCamera||data.getData()==null){
                    File cacheDir=context.getExternalCacheDir();
                    // Without an external cache dir imageUri stays null and is passed to the crop
                    // view as it is.
                    if(cacheDir!=null){
                        imageUri=Uri.fromFile(new File(cacheDir.getPath(),"pickImageResult.jpeg"));
                    }
                }else{
                    imageUri=data.getData();
                }
                cropView.setImageUriAsync(imageUri);
            }catch(Exception e){
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        aspectX=getArguments().getInt("com.eldebex.smsparser3.extra.ASPECT_X");
        aspectY=getArguments().getInt("com.eldebex.smsparser3.extra.ASPECT_Y");
        minWidth=getArguments().getInt("com.eldebex.smsparser3.extra.MIN_WIDTH");
        minHeight=getArguments().getInt("com.eldebex.smsparser3.extra.MIN_HEIGHT");
    }
    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){
        View v=createContentView(inflater,container,R.layout.fragment_crop,
                new State(false,false,true, null),0,0);
        cropView=v.findViewById(R.id.cropView);
        final MenuButtonView openImageButton=v.findViewById(R.id.buttonOpenImage);
        openImageButton.setActionListener(openImageAction);
        final MenuButtonView rotateButton=v.findViewById(R.id.buttonRotateImage);
        rotateButton.setActionListener(rotateImageAction);
        // The ratio is fixed only when both parts are positive, so newInstance(0,0,…) leaves the
        // crop frame free.
        if(aspectX>0&&aspectY>0){
            cropView.setAspectRatio(aspectX,aspectY);
            cropView.setFixedAspectRatio(true);
            cropView.setFixedAspectRatio(true);
        }
        if(minWidth>0&&minHeight>0){
            cropView.setMinimumWidth(minWidth);
            cropView.setMinimumHeight(minHeight);
        }
        cropView.setOnCropImageCompleteListener(cropCompleteListener);
        return v;
    }
    @Override
    public final void onAction(EditorAction action,String value){
        switch(action){
            case DONE:
                // Cropping starts only when a listener can receive the file; the bitmap arrives in
                // cropCompleteListener, which leaves the progress showing until the save ends.
                if(listener!=null){
                    showProgress();
                    cropView.getCroppedImageAsync();
                }
                break;
        }
    }
    @Override
    protected final void onHomePressed(){
        if(listener!=null){
            listener.onDone();
        }
    }
    /**
     * Builds the chooser from gallery GET_CONTENT intents, falling back to ACTION_PICK when there
     * are none. The last intent becomes the chooser's main target and the rest go in
     * EXTRA_INITIAL_INTENTS; with three intents the third is the target and the first two are
     * extras, and with none a blank Intent is used.
     */
    private MenuButtonView.OnActionListener openImageAction=new MenuButtonView.OnActionListener(){
        @Override
        public final void onAction(){
            Intent chooseAction;
            List<Intent> chooseTakeActions;
            Context context=getActivity();
            List<Intent> allTakeActions=new ArrayList<Intent>();
            PackageManager packageManager=context.getPackageManager();
            if(Build.VERSION.SDK_INT>=23&&CropImage.hasPermissionInManifest(context,"android.permission.CAMERA")){
                context.checkSelfPermission("android.permission.CAMERA");
            }
            List<Intent> takeActions=CropImage.getGalleryIntents(packageManager,"android.intent.action.GET_CONTENT");
            if(takeActions.size()==0){
                takeActions=CropImage.getGalleryIntents(packageManager,Intent.ACTION_PICK);
            }
            allTakeActions.addAll(takeActions);
            chooseTakeActions=allTakeActions;
            if(chooseTakeActions.isEmpty()){
                chooseAction=new Intent();
            }else{
                chooseAction=chooseTakeActions.get(chooseTakeActions.size()-1);
                chooseTakeActions.remove(chooseTakeActions.size()-1);
            }
            Intent takePickChooserIntent=Intent.createChooser(chooseAction,getResources().
                    getString(R.string.open_image));
            takePickChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    chooseTakeActions.toArray(new Parcelable[chooseTakeActions.size()]));
            // The same request code 200 is matched in onActivityResult.
            startActivityForResult(takePickChooserIntent,200);
        }
    };
    private MenuButtonView.OnActionListener rotateImageAction=new MenuButtonView.OnActionListener(){
        @Override
        public final void onAction(){
            // Each tap turns the image a further 90 degrees.
            cropView.rotateImage(90);
        }
    };
    private CropImageView.OnCropImageCompleteListener cropCompleteListener=new CropImageView.OnCropImageCompleteListener(){
        @Override
        public final void onCropImageComplete(CropImageView view,CropImageView.CropResult result){
            Bitmap b=result.getBitmap();
            new ImageTask(new CropResultListener(CropFragment.this)).execute(b);
        }
    };
    /**
     * Shrinks a cropped bitmap so its longer side is about 10% above the screen's longer side,
     * saves it, and returns the file path to the callback on the main thread.
     */
    private static final class ImageTask extends AsyncTask{
        private ImageCallback callback;
        ImageTask(ImageCallback c){
            callback=c;
        }
        @Override
        protected final Object doInBackground(Object[] bitmaps){
            Bitmap b=(Bitmap)bitmaps[0];
            final BitmapCache bitmapCache=BitmapCache.getInstance();
            // The screen size is the larger of the display's width and height, so the limit does
            // not depend on orientation.
            int screenSize=Math.max(bitmapCache.getContext().getResources().getDisplayMetrics().widthPixels,
                    bitmapCache.getContext().getResources().getDisplayMetrics().heightPixels);
            int maxSize=Math.max(b.getWidth(),b.getHeight());
            if(maxSize>screenSize){
                // Example: a 4000x3000 crop on a 1920x1080 display gives k = 4000/1920 ≈ 2.083,
                // and the bitmap is scaled to round(1920*1.1) = 2112 by round(1440*1.1) = 1584.
                // Bitmaps no larger than the screen are saved unchanged.
                double k=((double)maxSize)/screenSize;
                if(k!=1.0){
                    Bitmap temp=BitmapCache.scaleBitmap(b,(int)Math.round((b.getWidth()/k)*1.1),
                            (int)Math.round((b.getHeight()/k)*1.1));
                    // The full-size original is recycled once the scaled copy exists, and only the
                    // copy is saved.
                    b.recycle();
                    b=temp;
                }
            }
            return FileStorage.saveImage(b);
        }

        @Override
        protected final void onPostExecute(Object result){
            String filePath=(String)result;
            super.onPostExecute(filePath);
            if(callback!=null){
                callback.onImageReady(filePath);
            }
        }
    }
    /**
     * Implemented by the host: onImageSelected gets the saved file path after a crop, and onDone
     * ends the screen.
     */
    public interface Listener{
        void onImageSelected(String result);
        void onDone();
    }
    /**
     * Receives the saved file path from ImageTask.
     */
    public interface ImageCallback{
        void onImageReady(String file);
    }
}

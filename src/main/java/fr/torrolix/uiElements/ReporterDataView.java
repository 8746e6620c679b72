/*
 * Shows a ReporterData thumbnail cropped to fill the view, with a centred play icon for videos.
 * setReporterData decodes the thumbnail file on a new thread and hands the bitmap back on the UI
 * thread, where it is shown only if that data is still the one last set; a failed decode goes to
 * the listener instead.
 */
package fr.torrolix.uiElements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fr.torrolix.R;
import fr.torrolix.beans.ReporterData;
import fr.torrolix.helpers.Helper;

public class ReporterDataView extends FrameLayout {

    private ImageView iv;
    private ImageView ivPlay;
    private ReporterDataListener listener;
    /**
     * Last data passed to setReporterData; compared by identity with each finished decode.
     */
    private ReporterData shownData;

    public ReporterDataView(Context context) {
        super(context);
        init();
    }

    public ReporterDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReporterDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public ReporterDataView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        iv = new ImageView(getContext());
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ivPlay = new ImageView(getContext());
        int imageSize = (int) Helper.getValueInPX(40, getContext());
        ivPlay.setLayoutParams(new FrameLayout.LayoutParams(imageSize, imageSize, Gravity.CENTER));
        ivPlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Helper.setImageResource(getContext(), ivPlay, R.drawable.ic_player);
        ivPlay.setVisibility(INVISIBLE);

        addView(iv);
        // Added after iv so it draws on top; it stays hidden until video data is set.
        addView(ivPlay);
    }

    public void setReporterData(ReporterData data){
        shownData = data;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When the context is not an Activity there is nothing to post the result to, so
                // nothing is decoded, the image stays as it was and the listener is not called.
                if(getContext() instanceof Activity) {
                    final Bitmap bm = BitmapFactory.decodeFile(data.thumbnail);
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bm != null) {
                                // A decode for data the view no longer shows (its row was
                                // recycled) does not replace the image.
                                if (data == shownData) {
                                    iv.setImageBitmap(bm);
                                }
                            } else {
                                // Failures are reported for any data, even data no longer shown,
                                // since the shownData check guards only a successful decode.
                                if (listener != null) {
                                    listener.onDecodeFailed(data);
                                }
                            }
                        }
                    });
                }
            }
        }).start();

        // Set at once rather than after the decode, so the icon already matches the new data while
        // the previous image is still shown.
        ivPlay.setVisibility(data.mediaType == ReporterData.MediaType.VIDEO ? VISIBLE : INVISIBLE);
    }

    public void setListener(ReporterDataListener listener) {
        this.listener = listener;
    }

    public interface ReporterDataListener{
        void onDecodeFailed(ReporterData reporterData);
    }
}
